/*
 * Supplies a fixed two-row language list: Vietnamese and English names, their icons and a selected
 * flag for each, with index 0 selected at first. getView inflates a fresh row on every call and
 * ignores the recycled view. A selected row shows its check image and green text, and other rows
 * hide the image and use grey. setSelected changes one flag without clearing the others, so the
 * caller keeps the selection exclusive and refreshes the list.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;

public class LanguageAdapter extends BaseAdapter {
	Context context;
	/**
	 * Field initializers run before the constructor body, so MoboSDK's activity must already be
	 * set when this adapter is created. The names come from that activity, not from the context
	 * passed in.
	 */
	String[] languageNames = new String[] { 
			MoboSDK.getInstance().getActivity().getString(R.string.layeraccount_account_setting_language_vn), 
			MoboSDK.getInstance().getActivity().getString(R.string.layeraccount_account_setting_language_eng)
	};
	
	int[] languageIcons = new int[] {
			R.drawable.sdk_mobo_ico_account_lang_1_vi,
			R.drawable.sdk_mobo_ico_account_lang_2_en
	};
	
	/**
	 * The entries are boxed, and getView unboxes them, so a null stored through setSelected would
	 * fail when that row is drawn.
	 */
	Boolean[] selectedStates = new Boolean[] { true, false };
	
	public LanguageAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Only the upper bound is checked: an index of 2 or more is ignored, and a negative index
	 * throws.
	 */
	public void setSelected(int index, Boolean value) {
		if (index < selectedStates.length)
			selectedStates[index] = value;
	}
	
	/**
	 * Returns null for an index of 2 or more.
	 */
	public String getLanguageName(int index) {
		if (index < languageNames.length)
			return languageNames[index];
		
		return null;
	}

	@Override
	public int getCount() {
		return languageNames.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the icon's drawable resource id as an Integer, not the language name.
		return languageIcons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View gridCountry = inflater.inflate(
				R.layout.sdk_mobo_list_country_item, null);

		ImageView imgCountryAvatarItem = (ImageView) gridCountry
				.findViewById(R.id.img_country_avatar_item);
		TextView tvCountryName = (TextView) gridCountry
				.findViewById(R.id.well_come_text_header);
		ImageView imgSelectState = (ImageView) gridCountry
				.findViewById(R.id.img_select_status);
		imgCountryAvatarItem.setImageResource(languageIcons[position]);
		tvCountryName.setText(languageNames[position]);
		// Selected rows show the check image with text #47890B; all other rows hide it (GONE) and
		// use #505050.
		if (selectedStates[position]) {
			imgSelectState.setVisibility(View.VISIBLE);
			tvCountryName.setTextColor(Color.parseColor("#47890B"));
		} else {
			imgSelectState.setVisibility(View.GONE);
			tvCountryName.setTextColor(Color.parseColor("#505050"));
		}
		return gridCountry;
	}

}
