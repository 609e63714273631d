/*
 * Builds the log window's widget tree: a layout is inflated, wrapped in a FrameLayout and exposed
 * as mParentView, which ShowLogService adds to the window manager. The clear and close buttons are
 * wired to this object's onClick. appendMessage adds each new message as its own TextView row, and
 * close asks LogWindowManager to stop the service.
 */
package vn.lanbevan.mobo.showlogwindown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;

public class LogWindowView extends View implements View.OnClickListener {



	/**
	 * This wrapper, not this View, is what the service attaches to the window and drags.
	 */
	public final ViewGroup mParentView;
	private final ViewGroup rootView;
	private Button clearButton;
	private Button closeButton;
	private LinearLayout contentLayout;

	public LogWindowView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (LinearLayout) inflater.inflate(R.layout.sdk_mobo_show_log_windown, null);
		mParentView = new FrameLayout(context);
		mParentView.addView(rootView);
		// initView must run first, or initAction would set listeners on null buttons.
		initView();
		initAction();
	}

	private void initAction() {
		this.clearButton.setOnClickListener(this);
		this.closeButton.setOnClickListener(this);
	}
	
	private void initView(){
		this.clearButton = (Button) rootView.findViewById(R.id.btn_show_log_clear);
		this.closeButton = (Button) rootView.findViewById(R.id.btn_show_log_close);
		this.contentLayout = (LinearLayout) rootView.findViewById(R.id.layout_content_message);
	}


	public void appendMessage(String message) {
		TextView tv = new TextView(MoboSDK.getInstance().getActivity());
		tv.setText("***  " + message);
		// Index 0 inserts each row at the top, so the newest message is shown first.
		contentLayout.addView(tv, 0);
	}

	@Override
	public void onClick(View v) {
		if (v == this.clearButton) {
			this.contentLayout.removeAllViews();
		} else if (v == this.closeButton) {
			// Stopping the service leads to its onDestroy, which removes mParentView from the
			// window manager.
			LogWindowManager.getInstance().stopLogService();
		}
	}
}
