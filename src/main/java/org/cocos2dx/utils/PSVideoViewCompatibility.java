/*
 * Wraps VideoView so its play state can be queried. The class keeps a current state and a target
 * state of its own. It updates them from its own media-player listeners and from start, pause,
 * stopPlayback, suspend and resume. Listeners set by callers are stored and called from inside
 * those internal listeners, so the state is already updated when the caller hears of an event.
 * Asset videos are copied to the cache directory and then played by path.
 */
package org.cocos2dx.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Video surface for PSVideoView: plays a file path or a file from the APK assets and reports
 * its play state as -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused,
 * 5 completed.
 */
public class PSVideoViewCompatibility extends VideoView {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * What the player is doing now, as far as this class has seen. getCurrentPlayState returns it.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * What the caller last asked for. A start before preparation ends sets it, so onPrepared can
     * move straight to playing.
     */
    private int mTargetState = STATE_IDLE;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public PSVideoViewCompatibility(Context context) {
        super(context);
        // The view's own listeners are registered only here. The overridden setters below just
        // swap the forwarded-to callbacks, so callers can't remove the state tracking.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Example: start() called while preparing leaves the state at 1 but sets the
                // target to 3, so here the state becomes 3, not 2.
                mCurrentState = mTargetState == STATE_PLAYING ? STATE_PLAYING : STATE_PREPARED;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mCurrentState = STATE_PLAYBACK_COMPLETED;
                mTargetState = STATE_PLAYBACK_COMPLETED;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mCurrentState = STATE_ERROR;
                mTargetState = STATE_ERROR;
                // Returns false when no caller listener is set, which leaves VideoView's default
                // error handling in place.
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            }
        });
    }

    /**
     * Stores the listener instead of passing it to VideoView, which would replace the tracking
     * listener set in the constructor.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    @Override
    public void setVideoPath(String path) {
        // The state moves to preparing before the superclass opens the file. setVideoAssetsFile
        // also ends up here.
        mCurrentState = STATE_PREPARING;
        super.setVideoPath(path);
    }

    /**
     * Plays a file of the APK assets. The media player reads files, so the asset is copied to
     * the cache first; a missing asset throws.
     */
    public void setVideoAssetsFile(String assetName) throws IOException {
        // The cache file takes only the last name part of the asset, so assets with the same name
        // in different folders write the same file. An existing file is overwritten.
        File file = new File(getContext().getCacheDir(), new File(assetName).getName());
        InputStream in = getContext().getAssets().open(assetName);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
        setVideoPath(file.getAbsolutePath());
    }

    @Override
    public void start() {
        super.start();
        // Only states from prepared up become playing at once. Completed (5) counts too, so a
        // replay after the end shows 3. Idle, preparing and error wait for onPrepared to apply the
        // target.
        if (mCurrentState >= STATE_PREPARED) {
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        super.pause();
        // A pause in any other state keeps the current state but still records paused as the
        // target, so a later onPrepared lands on prepared, not playing.
        if (mCurrentState == STATE_PLAYING) {
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    @Override
    public void suspend() {
        super.suspend();
        // The target is kept so that resume can tell whether playback had been asked for.
        mCurrentState = STATE_IDLE;
    }

    @Override
    public void resume() {
        super.resume();
        // After stopPlayback or an error, the target is idle or error and the state stays put.
        // Otherwise the view reopens its video and the state goes back to preparing.
        if (mTargetState != STATE_IDLE && mTargetState != STATE_ERROR) {
            mCurrentState = STATE_PREPARING;
        }
    }

    public int getCurrentPlayState() {
        return mCurrentState;
    }
}
