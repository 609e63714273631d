/*
 * Requires two back presses within two seconds to quit. The first press shows a toast and sets
 * canExist, which a delayed runnable clears. A second press while it is set finishes the hosting
 * activity and kills the process. All other key events go to the parent view.
 */
package org.cocos2dx.platform;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
    /**
     * Used when setExitMsg received null or empty; PlatformActivity passes getExitMsg(), which
     * returns null by default.
     */
    static final String DEFAULT_EXIT_MSG = "再按一次返回键离开游戏";

    private boolean canExist = false;
    private String exitMsg;

    public LuaGLSurfaceView(Context context) {
        super(context);
    }

    public void setExitMsg(String exitMsg) {
        this.exitMsg = exitMsg;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK){
            if (!canExist){
                canExist = true;
                String msg = PlatformActivity.isEmpty(exitMsg)?DEFAULT_EXIT_MSG:exitMsg;
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                // Posted on this view's handler; after 2 * 1000L = 2000 ms the flag resets, so the
                // next press starts over.
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        canExist = false;
                    }
                }, 2 * 1000L);
            }else{
                if (getContext() instanceof Cocos2dxActivity) {
                    ((Cocos2dxActivity) getContext()).finish();
                }

                // Ends the process right after finish is requested, whether or not the context was
                // a Cocos2dxActivity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Back presses are always reported as handled, so the parent view never receives them.
            ret = true;
        }else{
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

}
