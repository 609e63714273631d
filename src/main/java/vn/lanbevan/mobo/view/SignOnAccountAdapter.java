/*
 * Shows a list of ModelAuthorizeDevice entries. Each row has the phone number, the text "MoboID: "
 * followed by the id, and one of two status layouts chosen by isActive. getView inflates a new row
 * on every call and leaves the recycled view unused.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.sdk.R;

public class SignOnAccountAdapter extends BaseAdapter{
	// Model
	private List<ModelAuthorizeDevice> accounts;

	// Object Context
	private Context context;

	/**
	 * Constructor with 2 argument
	 * @param context
	 * @param accounts
	 */
	public SignOnAccountAdapter(Context context, List<ModelAuthorizeDevice> accounts) {
		this.context = context;
		this.accounts = accounts;
	}

	@Override
	public int getCount() {
		// accounts must be non-null; the list is held by reference, so changes to it show after
		// the adapter is refreshed.
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parents) {
		LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root every time, so rows are never reused and the layout's root
		// params are not applied from the parent.
		View mView = mLayoutInflater.inflate(R.layout.sdk_mobo_sign_on_list_item, null);
		TextView tvPhoneNum = (TextView) mView.findViewById(R.id.well_come_text_header);
		tvPhoneNum.setText(accounts.get(position).getPhone());
		
		TextView tvMoboId = (TextView) mView.findViewById(R.id.wellcome_message_name);
		// An id of 123 is shown as "MoboID: 123".
		tvMoboId.setText("MoboID: " + accounts.get(position).getMoboId());

		boolean isActive = accounts.get(position).isActive();
		LinearLayout layoutActive = (LinearLayout) mView.findViewById(R.id.layout_active);
		LinearLayout layoutUnActive = (LinearLayout) mView.findViewById(R.id.layout_unactive);
		// Exactly one of the two layouts is visible, and the other is GONE so it takes no space.
		if (isActive) {
			layoutActive.setVisibility(View.VISIBLE);
			layoutUnActive.setVisibility(View.GONE);
		} else {
			layoutUnActive.setVisibility(View.VISIBLE);
			layoutActive.setVisibility(View.GONE);
		}

		return mView;
	}
}
