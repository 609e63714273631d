/*
 * Starts FsGame with CLEAR_TOP and SINGLE_TOP, so activities above a running FsGame are removed
 * and that instance receives the intent. It then finishes, so Back never lands on this screen.
 */
package than.chi.mong.vn.game.mobo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the game and finishes. A game already running in the task is brought back
 * to the top instead of a second one being started.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, FsGame.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
