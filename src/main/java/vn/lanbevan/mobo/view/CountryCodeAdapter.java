/*
 * Binds a list of ModelCountryCode entries to list rows showing a flag image loaded from a URL,
 * the country name and the dialing code. Rows are recycled: a new row is inflated only when the
 * list passes no convertView, and the child views found then are kept in a ViewHolder set as the
 * row's tag. setCountries only swaps the list reference, so the list view shows the new data after
 * the adapter is refreshed.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.ModelCountryCode;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;

public class CountryCodeAdapter extends BaseAdapter {
	// Object Context
	private Context context;

	// Model
	private List<ModelCountryCode> countries;

	/**
	 * This constructor has 2 parameters
	 * @param context.
	 * @param countries.
	 */
	public CountryCodeAdapter(Context context, List<ModelCountryCode> countries) {
		this.countries = countries;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		// countries must be non-null, both here and in getItem and getView.
		return countries.size();
	}

	@Override
	public Object getItem(int index) {
		return countries.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent with attachToRoot false applies the parent's layout
			// params without adding the row, which the list adds itself.
			convertView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_select_country_code_list_item, arg2, false);
			holder = new ViewHolder();
			holder.flagImage = (ViewFeedImage) convertView.findViewById(R.id.img_contry_avatar_me);
			holder.codeText = (TextView) convertView.findViewById(R.id.tv_select_country_item_code);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_select_country_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Get country
		ModelCountryCode country = countries.get(index);

		holder.flagImage.setImageUrl(country.getCountryFlag());
		holder.nameText.setText(country.getCountryName());
		// For a country code of 84, this shows "(+84)".
		holder.codeText.setText("("+"+" + country.getCountryCode() + ")");

		return convertView;
	}

	/**
	 * This class for process all widget
	 *
	 */
	private class ViewHolder {

		/**
		 * Filled once per inflated row and read back from the view's tag, so recycled rows skip
		 * the findViewById lookups.
		 */
		ViewFeedImage flagImage;
		TextView codeText;
		TextView nameText;
	}

	/**
	 * This function for set countries
	 *
	 * @param countries
	 */
	public void setCountries(List<ModelCountryCode> countries) {
		// Does not notify observers; the visible rows change only when the adapter is refreshed.
		this.countries = countries;
	}
}
