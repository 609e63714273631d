/*
 * Feeds game rows to a list view. Each row shows an icon loaded from baseUrl, the game name,
 * rating and friend info bound by GameListUtils, and one of three status icons chosen by install
 * state. The same install state also sets what a tap on the row does: state 1 launches the
 * installed app by package name, and every other state opens the game's URL. updateData and
 * setBaseUrl only swap the fields, so the owning list must be notified of the change before rows
 * are redrawn with the new data.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.GameInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;

public class GameListAdapter extends BaseAdapter implements OnClickListener {
	private List<GameInfo> games;
	private Context context;
	/**
	 * Holds the holder of the row most recently bound. It is reassigned at the start of every
	 * getView call.
	 */
	private ViewHolder holder;
	private String baseUrl;
	private List<PackageInfo> installedPackages;
	private static class ViewHolder {
		ViewFeedImage avatarImage;
		TextView nameText;
		ImageView statusImage1;
		ImageView statusImage2;
		ImageView statusImage3;
		LinearLayout gameLayout;
		TextView friendsText;
		ImageView friendImage1;
		ImageView friendImage2;
		ImageView friendImage3;
		ImageView friendImage4;
		ImageView friendImage5;
	}

	public GameListAdapter(Context context, List<GameInfo> games,
			String baseUrl, List<PackageInfo> installedPackages) {
		this.context = context;
		this.games = games;
		this.baseUrl = baseUrl;
		this.installedPackages = installedPackages;
	}

	public void updateData(List<GameInfo> games,
			String baseUrl, List<PackageInfo> installedPackages){
		this.games = games;
		this.baseUrl = baseUrl;
		this.installedPackages = installedPackages;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public int getCount() {
		// games must not be null, since the row count comes straight from it.
		return games.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
		// inflated.
		if (v == null || v.getTag() == null) {
			LayoutInflater mInflater = (LayoutInflater) LayoutInflater.from(context);

			v = mInflater.inflate(
					R.layout.sdk_mobo_gamelist_list_items_portrait, parent, false);
			// The font is loaded again from assets for each newly inflated row. Recycled rows keep
			// the font already applied.
			final Typeface typeface = Typeface.createFromAsset(MoboSDK
					.getInstance().getActivity().getAssets(), SdkUtils.fontPath);
			holder = new ViewHolder();
			holder.avatarImage = (ViewFeedImage) v
					.findViewById(R.id.iv_avartar_info);
			holder.nameText = (TextView) v.findViewById(R.id.textView1);
			holder.nameText.setTypeface(typeface);

			holder.statusImage1 = (ImageView) v.findViewById(R.id.imageView1);
			holder.statusImage2 = (ImageView) v.findViewById(R.id.imageView2);
			holder.statusImage3 = (ImageView) v.findViewById(R.id.imageView3);

			holder.gameLayout = (LinearLayout) v
					.findViewById(R.id.game_list_layout);

			holder.friendsText = (TextView) v
					.findViewById(R.id.textView_friends);
			holder.friendImage1 = (ImageView) v
					.findViewById(R.id.imageView4_1);
			holder.friendImage2 = (ImageView) v
					.findViewById(R.id.imageView5_1);
			holder.friendImage3 = (ImageView) v
					.findViewById(R.id.imageView6_1);
			holder.friendImage4 = (ImageView) v
					.findViewById(R.id.imageView7_1);
			holder.friendImage5 = (ImageView) v
					.findViewById(R.id.imageView8_1);
			// Storing the holder as the tag lets the reuse branch skip every findViewById lookup.
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.avatarImage.setCornerRadius(40);
		// Example: with baseUrl B and icon "a.png", the URL is B followed by
		// "/images/games/icon_image/hdpi/a.png".
		String temp1 = baseUrl + "/images/games/icon_image/hdpi/"
				+ games.get(position).getIconImage();

		holder.avatarImage.setImageUrl(temp1);
		
		holder.nameText.setText(games.get(position).getName());
		// All three status icons are hidden first, because a recycled row may still show the icon
		// of the game it held before.
		holder.statusImage1.setVisibility(View.GONE);
		holder.statusImage3.setVisibility(View.GONE);
		holder.statusImage2.setVisibility(View.GONE);
		// Friend text is shown only when bindRating reports true and the text is non-null.
		// Otherwise it is cleared, so recycled rows keep no stale text.
		if (Boolean.valueOf(GameListUtils.getInstance().bindRating(
				games.get(position), holder.friendImage1, holder.friendImage2,
				holder.friendImage3, holder.friendImage4, holder.friendImage5))) {
			String friendText = GameListUtils.getInstance().getFriendText(
					games.get(position));
			if (friendText != null)
				holder.friendsText.setText(friendText);
			else
				holder.friendsText.setText("");
		} else
			holder.friendsText.setText("");
		// Declared final so the click listener below captures the state computed for this exact
		// row.
		final int status = GameListUtils.getInstance().getInstallState(
				games.get(position), installedPackages);

		// State 0 shows the first icon, 1 the second and 2 the third. Any other value leaves all
		// three hidden.
		switch (status) {
		case 0:
			holder.statusImage1.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.statusImage2.setVisibility(View.VISIBLE);
			break;
		case 2:
			holder.statusImage3.setVisibility(View.VISIBLE);
			break;
		}
		// A new listener replaces the previous one on every bind, so a recycled row always acts on
		// its current position.
		holder.gameLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (status) {
				case 0: {
					GameListUtils.getInstance().openUrl(
							games.get(position).getUrl());
					break;
				}
				case 1: {
					// Mo game
					try {
						// getLaunchIntentForPackage returns null when the package has no launch
						// activity. The resulting exception from startActivity is caught, and the
						// tap then does nothing.
						Intent launchIntent = context
								.getPackageManager()
								.getLaunchIntentForPackage(
										games.get(position).getPackageName());
						context.startActivity(launchIntent);
					} catch (Exception e) {

					}
					break;
				}
				case 2: {
					GameListUtils.getInstance().openUrl(
							games.get(position).getUrl());
					break;
				}
				default:
					GameListUtils.getInstance().openUrl(
							games.get(position).getUrl());
					break;
				}
			}
		});

		return v;
	}

	@Override
	public void onClick(View v) {

	}

}
