/*
 * Checks the video and web overlays. Each test builds FsGame and drives PSVideoView or PSWebView
 * through their public calls. It then drains the main looper so the work they post runs, and finds
 * the resulting views in the activity's decor view. Video play states are read from getPlayState
 * after each simulated player callback.
 */
package org.cocos2dx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import than.chi.mong.vn.game.mobo.FsGame;

/** The video and web overlays that Lua puts over the game view. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    /**
     * Depth-first search in child order. A matching child is returned before its own children are
     * searched, and null means no view of that type exists anywhere below.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void videoReportsItsPlayStates() {
        FsGame game = Robolectric.buildActivity(FsGame.class).create().get();
        PSVideoView video = new PSVideoView(game, 1L);
        video.init(0, 0, 320, 240);
        video.addToView(true);
        video.play("/sdcard/intro.mp4");
        // Overlay calls are posted to the main thread, so the looper is drained before the view is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();

        PSVideoViewCompatibility view = find((ViewGroup) game.getWindow().getDecorView(), PSVideoViewCompatibility.class);
        assertNotNull(view);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals("/sdcard/intro.mp4", shadow.getVideoPath());
        assertEquals(-1, video.getPlayState()); // preparing

        // The prepared listener is invoked directly with a null player; state 1 means playing.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(1, video.getPlayState());
        video.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing also runs on the main thread; state 2 means paused.
        assertEquals(2, video.getPlayState());

        // an error stops the video: it is idle again, ready for the next play
        shadow.getOnErrorListener().onError(null, 1, 0);
        assertEquals(0, video.getPlayState());
    }

    @Test
    public void missingAssetVideoDoesNotPlay() {
        FsGame game = Robolectric.buildActivity(FsGame.class).create().get();
        PSVideoView video = new PSVideoView(game, 2L);
        video.init(0, 0, 320, 240);
        // No addToView here. A path under assets/ that names no asset must leave the state at 0.
        video.play("assets/none.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, video.getPlayState());
    }

    @Test
    public void webViewLoadsTheUrlOverTheGame() {
        FsGame game = Robolectric.buildActivity(FsGame.class).create().get();
        PSWebView web = new PSWebView(game);
        // The second argument ends up as the view's top margin, which is checked below.
        web.init(10, 20, 300, 200);
        web.addToView(true);
        web.loadUrl("http://127.0.0.1:18080/media/news.html");
        shadowOf(Looper.getMainLooper()).idle();

        WebView view = find((ViewGroup) game.getWindow().getDecorView(), WebView.class);
        assertNotNull(view);
        assertEquals("http://127.0.0.1:18080/media/news.html", shadowOf(view).getLastLoadedUrl());
        assertEquals(20, ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin);
        // JavaScript must be enabled for the loaded page.
        assertEquals(true, view.getSettings().getJavaScriptEnabled());
    }
}
