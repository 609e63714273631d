/*
 * Shows a flat list of games as a grid with two games per row, where row r holds game 2r on the
 * left and game 2r+1 on the right. getView inflates or recycles a row, stores its child views in
 * the shared viewHolder field, and then calls bindLeftItem and bindRightItem, which read that
 * field. Each half gets an icon loaded from baseUrl, a name, star rating and friends text from
 * GameListUtils, and one badge chosen by the game's install state against installedPackages.
 * Tapping a half launches the installed game or opens the game's URL, depending on that state.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.model.GameInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.uis.ViewFeedImage;

/**
 * Adapter that shows the game list two games per row.
 */
public class GameGridAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Used to inflate rows and to look up and start a game's launch intent when a tapped game is
     * installed.
     */
    private Context context;
    /**
     * Flat list that rows index in pairs; its size alone decides getCount.
     */
    private List<GameInfo> games;
    private String baseUrl;
    /**
     * Compared against each game on every bind to decide whether it is not installed, installed,
     * or installed but behind the catalogue version.
     */
    private List<PackageInfo> installedPackages;

    /**
     * Holds the views of both halves of one row, so findViewById runs only when a row is first
     * inflated; it is stored as the row's tag.
     */
    private static class ViewHolder {

        // Left
        ViewFeedImage leftIcon;
        TextView leftName;
        ImageView leftBadge1;
        ImageView leftBadge2;
        ImageView leftBadge3;
        TextView leftFriends;

        ImageView leftRating1;
        ImageView leftRating2;
        ImageView leftRating3;
        ImageView leftRating4;
        ImageView leftRating5;

        RelativeLayout leftLayout;

        // Right
        ViewFeedImage rightIcon;
        TextView rightName;
        ImageView rightBadge1;
        ImageView rightBadge2;
        ImageView rightBadge3;
        TextView rightFriends;

        ImageView rightRating1;
        ImageView rightRating2;
        ImageView rightRating3;
        ImageView rightRating4;
        ImageView rightRating5;

        RelativeLayout rightLayout;

    }

    /**
     * Shared hand-off between getView and the two bind methods: getView assigns the holder of the
     * row being built, and the bind methods write into whatever holder it points at, so they must
     * run right after getView sets it.
     */
    private ViewHolder viewHolder;

    public GameGridAdapter(Context context, List<GameInfo> games, String baseUrl, List<PackageInfo> installedPackages) {
        super();
        this.context = context;
        this.games = games;
        this.baseUrl = baseUrl;
        this.installedPackages = installedPackages;
    }

    /**
     * Swaps only the references, and the adapter is not told to refresh here, so visible rows keep
     * their old content until the list redraws.
     */
    public void updateData(List<GameInfo> games, String baseUrl, List<PackageInfo> installedPackages) {
        this.games = games;
        this.baseUrl = baseUrl;
        this.installedPackages = installedPackages;
    }

    /**
     * Changes the prefix of icon URLs for rows bound from now on; rows already on screen keep the
     * icons they loaded.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public int getCount() {
        // Rounds the pair count up so an odd last game still gets a row, e.g. 5 games give 5 / 2 +
        // 1 = 3 rows and 4 games give 2.
        if (games.size() % 2 == 0)
            return games.size() / 2;
        else
            return games.size() / 2 + 1;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no single backing game, and this returns null for every position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the item ID.
        return position;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        // A recycled view is reused only when it carries a holder tag; otherwise a fresh row is
        // inflated and its views are looked up once.
        if (convertView == null || convertView.getTag() == null) {
            result = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_gamelist_list_items, parent, false);

            // The font is loaded from the SDK activity's assets each time a row is inflated and
            // applied to both game names.
            Typeface type = Typeface.createFromAsset(MoboSDK.getInstance().getActivity().getAssets(), SdkUtils.fontPath);

            viewHolder = new ViewHolder();

            // Left
            viewHolder.leftIcon = (ViewFeedImage) result.findViewById(R.id.iv_avartar_info);
            viewHolder.leftName = (TextView) result.findViewById(R.id.textView1);
            viewHolder.leftName.setTypeface(type);
            viewHolder.leftBadge1 = (ImageView) result.findViewById(R.id.imageView1);
            viewHolder.leftBadge2 = (ImageView) result.findViewById(R.id.imageView2);
            viewHolder.leftBadge3 = (ImageView) result.findViewById(R.id.imageView3);
            viewHolder.leftLayout = (RelativeLayout) result.findViewById(R.id.game_list_layout_1);
            viewHolder.leftFriends = (TextView) result.findViewById(R.id.textView_friends);

            viewHolder.leftRating1 = (ImageView) result.findViewById(R.id.imageView4_1);
            viewHolder.leftRating2 = (ImageView) result.findViewById(R.id.imageView5_1);
            viewHolder.leftRating3 = (ImageView) result.findViewById(R.id.imageView6_1);
            viewHolder.leftRating4 = (ImageView) result.findViewById(R.id.imageView7_1);
            viewHolder.leftRating5 = (ImageView) result.findViewById(R.id.imageView8_1);

            // Right
            viewHolder.rightIcon = (ViewFeedImage) result.findViewById(R.id.iv_avartar_info_1);
            viewHolder.rightName = (TextView) result.findViewById(R.id.textView1_1);
            viewHolder.rightName.setTypeface(type);
            viewHolder.rightBadge1 = (ImageView) result.findViewById(R.id.imageView1_1);
            viewHolder.rightBadge2 = (ImageView) result.findViewById(R.id.imageView2_1);
            viewHolder.rightBadge3 = (ImageView) result.findViewById(R.id.imageView3_1);
            viewHolder.rightLayout = (RelativeLayout) result.findViewById(R.id.game_list_layout_2);
            viewHolder.rightFriends = (TextView) result.findViewById(R.id.textView_friends_1);

            viewHolder.rightRating1 = (ImageView) result.findViewById(R.id.imageView4_1_1);
            viewHolder.rightRating2 = (ImageView) result.findViewById(R.id.imageView5_1_1);
            viewHolder.rightRating3 = (ImageView) result.findViewById(R.id.imageView6_1_1);
            viewHolder.rightRating4 = (ImageView) result.findViewById(R.id.imageView7_1_1);
            viewHolder.rightRating5 = (ImageView) result.findViewById(R.id.imageView8_1_1);

            // Storing the holder as the tag is what lets the reuse branch above skip inflation
            // next time.
            result.setTag(viewHolder);

        } else {
            result = convertView;
            viewHolder = (ViewHolder) result.getTag();
        }
        // Row 2, for example, shows game 4 on the left and game 5 on the right.
        int leftPos = position * 2;
        int rightPos = leftPos + 1;

        bindLeftItem(leftPos);

        bindRightItem(rightPos);

        return result;
    }

    /**
     * Binds the left half to the game at the given flat index, or hides its views when the index
     * is past the end of the list.
     */
    private void bindLeftItem(final int position) {

        if (position < games.size()) {
            viewHolder.leftIcon.setCornerRadius(40);
            // The icon URL is baseUrl followed by a fixed image path and the game's icon file
            // name.
            final String gameUrl = baseUrl + "/images/games/icon_image/hdpi/" + games.get(position).getIconImage();
            viewHolder.leftIcon.setImageUrl(gameUrl);

            viewHolder.leftName.setText(games.get(position).getName());

            // All three badges are hidden first because a recycled row may still show a badge from
            // another game; the switch below then turns on just one.
            viewHolder.leftBadge1.setVisibility(View.GONE);
            viewHolder.leftBadge3.setVisibility(View.GONE);
            viewHolder.leftBadge2.setVisibility(View.GONE);

            // Friends text is set only when bindRating found a rating; with no rating the stars
            // are hidden and the friends line is cleared.
            if (Boolean.valueOf(GameListUtils.getInstance()
                    .bindRating(games.get(position), viewHolder.leftRating1, viewHolder.leftRating2,
                            viewHolder.leftRating3, viewHolder.leftRating4, viewHolder.leftRating5))) {
                String friendStr = GameListUtils.getInstance().getFriendText(games.get(position));
                if (friendStr != null) {
                    viewHolder.leftFriends.setText(friendStr);
                } else {
                    viewHolder.leftFriends.setText("");
                }
            } else {
                viewHolder.leftFriends.setText("");
            }

            // 0 shows badge 1 (not installed), 1 shows badge 2 (up to date) and 2 shows badge 3
            // (update available); any other value leaves all badges hidden.
            final int status = GameListUtils.getInstance().getInstallState(games.get(position), installedPackages);
            switch (status) {
                case 1:
                    viewHolder.leftBadge2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    viewHolder.leftBadge3.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    viewHolder.leftBadge1.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // The listener captures this game's index and install state at bind time and replaces
            // whatever listener a recycled row had.
            viewHolder.leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (status) {
                        case 1:
                            // An installed, up to date game is started through its launch intent;
                            // any exception from looking it up or starting it is swallowed, so the
                            // tap then does nothing.
                            try {
                                Intent myLaunchIntent = context.getPackageManager()
                                        .getLaunchIntentForPackage(games.get(position).getPackageName());
                                context.startActivity(myLaunchIntent);
                            } catch (Exception ex) {
                            }
                            break;
                        case 2:
                            // Not-installed and outdated games, and any unknown state, open the
                            // game's URL through GameListUtils.openUrl, which ignores null or
                            // empty URLs.
                            GameListUtils.getInstance().openUrl(games.get(position).getUrl());
                            break;
                        case 0:
                            GameListUtils.getInstance().openUrl(games.get(position).getUrl());
                            break;
                        default:
                            GameListUtils.getInstance().openUrl(games.get(position).getUrl());
                            break;
                    }
                }
            });
        } else {
            viewHolder.leftIcon.setVisibility(View.GONE);
            viewHolder.leftName.setVisibility(View.GONE);
            viewHolder.leftBadge1.setVisibility(View.GONE);
            viewHolder.leftBadge3.setVisibility(View.GONE);
            viewHolder.leftBadge2.setVisibility(View.GONE);

        }
    }

    /**
     * Binds the right half to the game at the given flat index; the index is past the end on the
     * last row when the game count is odd.
     */
    private void bindRightItem(final int position) {

        if (position < games.size()) {

            // Every right-half view is made visible first so a recycled row whose right half was
            // hidden for an odd count shows again.
            viewHolder.rightIcon.setVisibility(View.VISIBLE);
            viewHolder.rightName.setVisibility(View.VISIBLE);
            viewHolder.rightBadge1.setVisibility(View.VISIBLE);
            viewHolder.rightBadge3.setVisibility(View.VISIBLE);
            viewHolder.rightBadge2.setVisibility(View.VISIBLE);

            viewHolder.rightRating1.setVisibility(View.VISIBLE);
            viewHolder.rightRating2.setVisibility(View.VISIBLE);
            viewHolder.rightRating3.setVisibility(View.VISIBLE);
            viewHolder.rightRating4.setVisibility(View.VISIBLE);
            viewHolder.rightRating5.setVisibility(View.VISIBLE);

            viewHolder.rightFriends.setVisibility(View.VISIBLE);

            viewHolder.rightBadge1.setVisibility(View.VISIBLE);
            viewHolder.rightBadge2.setVisibility(View.VISIBLE);
            viewHolder.rightIcon.setCornerRadius(40);
            final String gameUrl = baseUrl + "/images/games/icon_image/hdpi/" + games.get(position).getIconImage();
            viewHolder.rightIcon.setImageUrl(gameUrl);

            viewHolder.rightName.setText(games.get(position).getName());
            // Badges are then hidden again so that only the one matching the install state is
            // turned back on below.
            viewHolder.rightBadge1.setVisibility(View.GONE);
            viewHolder.rightBadge3.setVisibility(View.GONE);
            viewHolder.rightBadge2.setVisibility(View.GONE);

            // A game without a rating gets its five stars hidden here, and the friends line is
            // cleared.
            if (Boolean.valueOf(GameListUtils.getInstance()
                    .bindRating(games.get(position), viewHolder.rightRating1, viewHolder.rightRating2,
                            viewHolder.rightRating3, viewHolder.rightRating4, viewHolder.rightRating5))) {
                String friendStr = GameListUtils.getInstance().getFriendText(games.get(position));
                if (friendStr != null) {
                    viewHolder.rightFriends.setText(friendStr);
                } else {
                    viewHolder.rightFriends.setText("");
                }
            } else {
                viewHolder.rightFriends.setText("");
            }

            // Same mapping as the left half: 0, 1 and 2 show badges 1, 2 and 3 respectively.
            final int installState = GameListUtils.getInstance().getInstallState(games.get(position), installedPackages);
            switch (installState) {
                case 1:
                    viewHolder.rightBadge2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    viewHolder.rightBadge3.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    viewHolder.rightBadge1.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // Captures this half's index and install state; recycled rows get the listener
            // replaced on each bind.
            viewHolder.rightLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    switch (installState) {
                        case 1:
                            // Launch failures, including a package without a launch intent, are
                            // ignored.
                            try {
                                Intent myLaunchIntent = context.getPackageManager()
                                        .getLaunchIntentForPackage(games.get(position).getPackageName());
                                context.startActivity(myLaunchIntent);
                            } catch (Exception ex) {

                            }
                            break;
                        case 2:
                            GameListUtils.getInstance().openUrl(games.get(position).getUrl());
                            break;
                        case 0:
                            GameListUtils.getInstance().openUrl(games.get(position).getUrl());
                            break;
                        default:
                            GameListUtils.getInstance().openUrl(games.get(position).getUrl());
                            break;
                    }
                }
            });

        } else {
            // With 5 games the last row is row 2, whose right index 5 is out of range, so the
            // whole right half, its stars and friends line are hidden.
            viewHolder.rightIcon.setVisibility(View.GONE);
            viewHolder.rightName.setVisibility(View.GONE);
            viewHolder.rightBadge1.setVisibility(View.GONE);
            viewHolder.rightBadge3.setVisibility(View.GONE);
            viewHolder.rightBadge2.setVisibility(View.GONE);

            viewHolder.rightRating1.setVisibility(View.GONE);
            viewHolder.rightRating2.setVisibility(View.GONE);
            viewHolder.rightRating3.setVisibility(View.GONE);
            viewHolder.rightRating4.setVisibility(View.GONE);
            viewHolder.rightRating5.setVisibility(View.GONE);

            viewHolder.rightFriends.setVisibility(View.GONE);

            viewHolder.rightBadge1.setVisibility(View.GONE);
            viewHolder.rightBadge2.setVisibility(View.GONE);

        }

    }

    @Override
    public void onClick(View v) {
    }

}
