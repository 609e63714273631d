/*
 * Stand-in for the cocos2d-x engine's game activity (org.cocos2dx.lib.Cocos2dxActivity).
 * The real engine loads its native library and runs a GL thread; this stand-in loads no
 * native code: it shows the view that onCreateView() gives and runs runOnGLThread work on
 * the main thread, so the Java side of the game can run without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        mGLSurfaceView = onCreateView();
        // The view is the whole content, while the engine's activity sets it inside a layout
        // together with its text-edit field.
        setContentView(mGLSurfaceView);
        mGLSurfaceView.requestFocus();
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /** Work the engine would run on its GL thread; here it runs on the main thread. */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
