/*
 * Places a native video view (PSVideoViewCompatibility) over the Cocos2d-x GL view. All instances
 * share one static FrameLayout added to the activity's content, and each instance owns at most one
 * video view, created by init. Most methods post their work to the UI thread. Playback completion
 * is passed to the GL thread and reported to native code with the tagId given to the constructor.
 * Until init's runnable has run, every other method does nothing because mVideoView is still null.
 * isFullscreen and getPlayState read state on the calling thread without waiting for pending UI
 * runnables.
 */
package org.cocos2dx.utils;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class PSVideoView {
    private static final String TAG = PSVideoView.class.getSimpleName();

    private static final String ASSETS_PATH = "assets/";
    private final Cocos2dxActivity mContext;
    private PSVideoViewCompatibility mVideoView;
    /**
     * Changed only inside setFullscreen's UI runnable, so isFullscreen returns the old value until
     * that runnable has run.
     */
    private boolean fullscreen;
    /**
     * Static so that every instance and the static onPause and onResume act on the same container.
     */
    private static FrameLayout frameLayout;
    /**
     * Holds the last windowed frame, so leaving fullscreen restores it and setFrame can update it
     * while fullscreen.
     */
    private FrameLayout.LayoutParams originLayout;

    private final MediaPlayer.OnCompletionListener mCompletionListener;

    private final MediaPlayer.OnErrorListener mErrorListener;

    private final MediaPlayer.OnPreparedListener mPreparedListener;

    public PSVideoView(final Cocos2dxActivity context, final long tagId) {
        mContext = context;
        fullscreen = false;

        // Hops to the GL thread so that onVideoComplete runs there and not on the UI thread.
        mCompletionListener = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onCompletion");
                        onVideoComplete(tagId);
                    }
                });
            }
        };

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener; no completion callback reaches native code after an error.
        mErrorListener = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mVideoView != null) {
                    mVideoView.stopPlayback();
                }
                return true;
            }
        };

        // play sets a black background; it is made transparent once the player is prepared, so the
        // video frames can show.
        mPreparedListener = new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared");
                mVideoView.setBackgroundColor(Color.TRANSPARENT);
            }
        };

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the shared layout belongs to a different activity, it is emptied and dropped,
                // and a new one is made for this activity.
                if (frameLayout != null && frameLayout.getContext() != context) {
                    frameLayout.removeAllViews();
                    frameLayout.destroyDrawingCache();
                    frameLayout = null;
                }

                if (frameLayout == null) {
                    frameLayout = new FrameLayout(context);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    context.addContentView(frameLayout, layoutParams);
                }
            }
        });

    }

    /**
     * Suspends every video view in the shared layout; onResume resumes them. Both affect all
     * instances, not just one.
     */
    public static void onPause() {
        if (frameLayout != null) {
            int l = frameLayout.getChildCount();
            for (int i = 0; i < l; i++) {
                View child = frameLayout.getChildAt(i);
                if (child instanceof PSVideoViewCompatibility) {
                    ((PSVideoViewCompatibility) child).suspend();
                }
            }
        }
    }

    public static void onResume() {
        if (frameLayout != null) {
            int l = frameLayout.getChildCount();
            for (int i = 0; i < l; i++) {
                View child = frameLayout.getChildAt(i);
                if (child instanceof PSVideoViewCompatibility) {
                    ((PSVideoViewCompatibility) child).resume();
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init(final int x, final int y, final int width, final int height) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call creates the view. Later calls, even with other coordinates,
                // are ignored; use setFrame to move it.
                if (mVideoView == null) {

                    mVideoView = new PSVideoViewCompatibility(mContext) {
                        @Override
                        public boolean onKeyDown(int keyCode, KeyEvent event) {
                            boolean ret = true;
                            // The Back key goes to the GL view and is always reported as handled;
                            // other keys get the default handling.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Forward the back key to the GL view
                                Cocos2dxGLSurfaceView.getInstance().onKeyDown(keyCode, event);
                            }
                            else {
                                ret = super.onKeyDown(keyCode, event);
                            }
                            return ret;
                        }
                    };

                    // Draws the video surface above the GL surface.
                    mVideoView.setZOrderOnTop(true);
                    mVideoView.setOnCompletionListener(mCompletionListener);
                    mVideoView.setOnErrorListener(mErrorListener);
                    mVideoView.setOnPreparedListener(mPreparedListener);

                    FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(width, height);
                    lParams.leftMargin = x;
                    lParams.topMargin = y;
                    lParams.gravity = Gravity.TOP | Gravity.LEFT;

                    mVideoView.setLayoutParams(lParams);

                    // Saves the windowed frame without gravity; setFullscreen adds top-left
                    // gravity again when restoring it.
                    originLayout = new FrameLayout.LayoutParams(width, height);
                    originLayout.leftMargin = x;
                    originLayout.topMargin = y;
                }
            }
        });
    }

    /**
     * The parent checks make repeated adds or removes no-ops instead of errors.
     */
    public void addToView(final boolean add) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    if (add) {
                        if (mVideoView.getParent() == null) {
                            frameLayout.addView(mVideoView);
                        }
                    }
                    else {
                        if (mVideoView.getParent() != null) {
                            frameLayout.removeView(mVideoView);
                        }
                    }
                }
            }
        });
    }

    public void setVisible(final boolean visible) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    mVideoView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });
    }

    public void setFrame(final int x, final int y, final int width, final int height) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    // While fullscreen, only the saved frame changes; it is applied when
                    // setFullscreen(false) is called.
                    if (!fullscreen) {
                        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(width, height);
                        lParams.leftMargin = x;
                        lParams.topMargin = y;
                        lParams.gravity = Gravity.TOP | Gravity.LEFT;

                        mVideoView.setLayoutParams(lParams);
                    }
                    originLayout.width = width;
                    originLayout.height = height;
                    originLayout.leftMargin = x;
                    originLayout.topMargin = y;
                }
            }
        });
    }

    /**
     * Stops playback, detaches the view and drops it, so later calls on this instance do nothing.
     * The shared layout stays in place.
     */
    public void destroy() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    mVideoView.stopPlayback();
                    if (mVideoView.getParent() != null) {
                        frameLayout.removeView(mVideoView);
                    }
                    mVideoView.destroyDrawingCache();
                    mVideoView = null;
                }
            }
        });
    }

    public void play(final String path) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    // Paths starting with "/" are treated as file-system paths. Anything else is
                    // an asset name with any leading "assets/" removed, so
                    // "assets/video/intro.mp4" becomes "video/intro.mp4".
                    if (path.startsWith("/")) {
                        mVideoView.setVideoPath(path);
                        mVideoView.setBackgroundColor(Color.BLACK);
                        mVideoView.start();
                    }
                    else {
                        try {
                            String videoPath = path;
                            if (videoPath.startsWith(ASSETS_PATH)) {
                                videoPath = videoPath.substring(ASSETS_PATH.length());
                            }
                            mVideoView.setVideoAssetsFile(videoPath);
                            mVideoView.setBackgroundColor(Color.BLACK);
                            mVideoView.start();
                        }
                        catch (Exception e) {
                            // If opening the asset fails, the trace is printed and playback does
                            // not start.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public void stop() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    mVideoView.stopPlayback();
                }
            }
        });
    }

    public void pause() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    mVideoView.pause();
                }
            }
        });
    }

    /**
     * Continues from the paused position by calling start again.
     */
    public void resume() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoView != null) {
                    mVideoView.start();
                }
            }
        });
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Acts only when the view exists and the requested state differs from the current one.
     * Fullscreen uses the display's pixel size at the top-left corner.
     */
    public void setFullscreen(final boolean fullscreen) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The parameter shadows the field, so the field is reached through
                // PSVideoView.this.
                if (mVideoView != null && PSVideoView.this.fullscreen != fullscreen) {
                    PSVideoView.this.fullscreen = fullscreen;
                    if (fullscreen) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels);
                        lParams.leftMargin = 0;
                        lParams.topMargin = 0;
                        lParams.gravity = Gravity.TOP | Gravity.LEFT;

                        mVideoView.setLayoutParams(lParams);
                    }
                    else {
                        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(originLayout.width, originLayout.height);
                        lParams.leftMargin = originLayout.leftMargin;
                        lParams.topMargin = originLayout.topMargin;
                        lParams.gravity = Gravity.TOP | Gravity.LEFT;

                        mVideoView.setLayoutParams(lParams);
                    }
                }
            }
        });
    }

    /**
     * Get current play state.
     * @return Return play state where 0 means standby, 1 means play, 2 means pause, 3 means error.
     **/
    public int getPlayState() {
        // Stays -1 when there is no view or the compat view reports a code not listed below.
        int playState = -1;
        if (mVideoView != null) {
            int videoState = mVideoView.getCurrentPlayState();
            // Codes 0 and 5 map to 0, 3 to 1, 4 to 2 and -1 to 3; any other code, such as 1 or 2,
            // leaves -1.
            switch (videoState) {
                case 0:
                case 5: {
                    playState = 0;
                }
                break;
                case 3: {
                    playState = 1;
                }
                break;
                case 4: {
                    playState = 2;
                }
                break;
                case -1: {
                    playState = 3;
                }
                break;
            }
        }
        return playState;
    }

    /**
     * Implemented in native code; called on the GL thread from the completion listener with the
     * constructor's tagId.
     */
    public static native void onVideoComplete(long tagId);
}
