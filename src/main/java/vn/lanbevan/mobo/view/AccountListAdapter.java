/*
 * Adapter that gives a list view one row per trial account, using the list position as the item
 * id. Each getView call inflates a new row. The row shows the phone number in its header, or the
 * temporary name when the phone is not valid. It also shows a grey bold "MoboID:" line rendered
 * from HTML and switches between the active and inactive layouts.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelAccountTrial;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.SdkUtils;

public class AccountListAdapter extends BaseAdapter {
	private List<ModelAccountTrial> accounts;
	private Context context;

	public AccountListAdapter(Context _context, List<ModelAccountTrial> _accounts) {
		this.context = _context;
		this.accounts = _accounts;
	}

	/**
	 * Each non-empty word is used as a regular expression and replaced by itself wrapped in a grey
	 * bold font tag, and the result is then parsed as HTML. For example, text "MoboID:42" with the
	 * word "MoboID:42" renders the whole line grey and bold; a word containing regex characters
	 * may match differently.
	 */
	public void bold(TextView _view, String... words) {
		String text = _view.getText().toString();
		for (String word : words) {
			if (word != null && !word.isEmpty()) {
				text = text.replaceAll(word, "<font color='#9A9A9A'><b>" + word.toString() + "</b></font>");
			}
		}
		_view.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int index) {
		return accounts.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup parent) {
		LayoutInflater _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The recycled view passed in is ignored, so each call inflates a new row from the layout.
		view = _layoutInflater.inflate(R.layout.sdk_mobo_sign_on_list_item, null);
		TextView wellcomeTextHeader = (TextView) view.findViewById(R.id.well_come_text_header);
		String phone = accounts.get(index).getPhone();
		// When SdkUtils.isValidString rejects the phone, the temporary name is shown instead.
		if (SdkUtils.isValidString(phone)) {
			wellcomeTextHeader.setText(phone);
		} else {
			wellcomeTextHeader.setText(accounts.get(index).getTemporary());
		}

		// Config well come message
		TextView nameText = (TextView) view.findViewById(R.id.wellcome_message_name);
		// Set Mobo ID
		final String moboMessage = "MoboID:" + accounts.get(index).getMoboId();
		nameText.setText(moboMessage);
		// The word given is the whole message just set, so the entire MoboID line is styled.
		bold(nameText, moboMessage);
		LinearLayout layoutActive = (LinearLayout) view.findViewById(R.id.layout_active);
		LinearLayout layoutUnactive = (LinearLayout) view.findViewById(R.id.layout_unactive);
		// Exactly one of the two status layouts is visible for each row; the other is GONE so it
		// takes no space.
		if (accounts.get(index).isActive()) {
			layoutActive.setVisibility(View.VISIBLE);
			layoutUnactive.setVisibility(View.GONE);
		} else {
			layoutActive.setVisibility(View.GONE);
			layoutUnactive.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
