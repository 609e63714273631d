/*
 * Runs FacebookHelper login and logout on StandInLogin under Robolectric. Each test sets or clears
 * the StandInLogin user, calls login with a callback that records every onSuccess value in
 * answers, and drains the main looper. It then checks answers, isLoggedIn and the state of the
 * active Session. setUp gives MoboSDK the activity before each test, and tearDown signs out so a
 * user from one test does not carry into the next.
 */
package vn.lanbevan.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.StandInLogin;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import vn.lanbevan.mobo.facebook.FacebookHelper;
import vn.lanbevan.mobo.sdk.MoboSDK;

/** Views job 22: the SDK's Facebook login on the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

    private Activity activity;
    /**
     * Holds each value passed to onSuccess in call order, so index 0 is the login result and index
     * 1 the logout result.
     */
    private final List<Object> answers = new ArrayList<Object>();
    private final FacebookHelper.LoginCallback callback = new FacebookHelper.LoginCallback() {
        @Override
        public void onSuccess(Object object) {
            answers.add(object);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MoboSDK.getInstance().onCreate(activity);
    }

    @After
    public void tearDown() {
        StandInLogin.signOut();
    }

    @Test
    public void loginWithoutUserEndsCancelled() {
        StandInLogin.signOut();
        FacebookHelper.login(activity, callback);
        // The login outcome is posted to the main looper, so it is drained before anything is
        // asserted.
        ShadowLooper.idleMainLooper();

        assertTrue(answers.isEmpty());
        assertFalse(FacebookHelper.isLoggedIn());
        // With no user, onSuccess is never called and the active session ends in
        // CLOSED_LOGIN_FAILED rather than staying open.
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
    }

    @Test
    public void loginWithUserOpensSessionAndLogoutClosesIt() {
        StandInLogin.signIn("fb-100", "Lan", "fb-token-100");
        FacebookHelper.login(activity, callback);
        ShadowLooper.idleMainLooper();

        assertEquals(1, answers.size());
        assertEquals("fb-token-100", answers.get(0));
        assertTrue(FacebookHelper.isLoggedIn());

        FacebookHelper.logout(callback);
        // No looper is drained after logout, so its null must already be at index 1; get(1) throws
        // if logout did not call onSuccess at once.
        assertEquals(null, answers.get(1));
        assertFalse(FacebookHelper.isLoggedIn());
    }
}
