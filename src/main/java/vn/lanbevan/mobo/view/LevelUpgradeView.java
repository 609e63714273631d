/*
 * Shows the upgrade prompt with a greeting chosen by mode, then sends the user to the next step
 * the account lacks. The constructor stores itself in the static current. The photo picker answers
 * the host activity rather than this view, so that result can only reach this instance through
 * show. Pick opens the system picker, next checks the phone and then activation, and later or
 * close ends the layer.
 */
package vn.lanbevan.mobo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;

/**
 * Asks a user whose account level is below 2 to upgrade it. Mode 0 follows a Facebook login, mode 1
 * another login, mode 2 the account menu, an activation or a payment. The photo picked here comes
 * back through MoboSDK.onActivityResult (requests 31 and 32), which sets imagePath and calls show.
 */
public class LevelUpgradeView extends BaseLayer {

	/** Path of the picked photo; empty when the pick was cancelled. */
	public static String imagePath = "";
	/** The view the picker returns to. */
	private static LevelUpgradeView current;

	private int mode;
	private ImageView photoImage;
	private Button pickButton;
	private Button nextButton;
	private TextView laterText;
	private ImageView closeButton;

	public LevelUpgradeView(Context context, int mode) {
		super(context);
		this.mode = mode;
		// Set before anything else so that show reaches this instance. Building another view
		// replaces it, and nothing here clears it.
		current = this;
		parentView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_level_upgrade, null);
		addView(parentView);
		photoImage = (ImageView) findViewById(R.id.level_upgrade_image);
		pickButton = (Button) findViewById(R.id.level_upgrade_pick);
		nextButton = (Button) findViewById(R.id.well_come_bt_next);
		laterText = (TextView) findViewById(R.id.well_come_back);
		closeButton = (ImageView) findViewById(R.id.header_close_imageview);
		int[] contents = { R.string.LevelUpgradeView_content_facebook, R.string.LevelUpgradeView_content_login,
				R.string.LevelUpgradeView_content_account };
		TextView contentText = (TextView) findViewById(R.id.well_come_text_header2);
		String userName = ModelMoboUserInfo.getInstance().getSayHelloUser();
		// An out-of-range mode falls back to the account text, so mode 5 or -1 gives index 2. The
		// first placeholder takes the greeting name and the second the current level as a string.
		contentText.setText(String.format(getResources().getString(contents[mode < 0 || mode > 2 ? 2 : mode]),
				userName, String.valueOf(LevelManager.getInstance().getLevel())));
		// Runs after setText, once the formatted text already contains the name it is given.
		bold(contentText, userName);
		pickButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		laterText.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	/**
	 * Shows the last built view again, with the picked photo when there is one.
	 */
	public static void show() {
		if (current == null)
			return;
		if (imagePath != null && !imagePath.isEmpty()) {
			// A path that cannot be decoded leaves the earlier image in place. The layer is shown
			// either way.
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
			if (bitmap != null)
				current.photoImage.setImageBitmap(bitmap);
		}
		DialogManager.getInstance().showLayer(current);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == pickButton) {
			Activity activity = MoboSDK.getInstance().getActivity();
			Intent intent;
			// Below API 19 the older content picker is used. The two request codes let the result
			// handler tell which picker answered.
			if (Build.VERSION.SDK_INT < 19) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				activity.startActivityForResult(intent, 31);
			} else {
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				activity.startActivityForResult(intent, 32);
			}
		} else if (v == nextButton) {
			// The level rises with a phone and then its activation; the view leads to the step
			// the account lacks.
			ModelMoboUserInfo user = ModelMoboUserInfo.getInstance();
			// Null and empty both count as no phone, so a user without one goes to phone entry
			// even when active. With a phone but inactive, the user goes to activation; with both,
			// the prompt just closes.
			if (user.getUserPhoneNo() == null || "".equals(user.getUserPhoneNo())) {
				DialogManager.getInstance().showLayer(new GuestInputPhoneLayer(getContext(), "", ""));
			} else if (!user.isUserActive()) {
				DialogManager.getInstance().showLayer(new ActiveAccountView(getContext()));
			} else {
				closeButtonPressed();
			}
		} else if (v == laterText || v == closeButton) {
			closeButtonPressed();
		}
	}
}
