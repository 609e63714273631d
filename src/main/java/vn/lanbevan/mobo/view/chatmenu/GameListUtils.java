/*
 * Holds the per-game logic shared by both halves of each grid row: install state from the device's
 * installed packages and a dotted version compare, the friends line under a game, half-step star
 * ratings drawn into five image views, and opening a game's web URL. One lazily created shared
 * instance is used everywhere. Strings and activity starts go through the SDK activity returned by
 * MoboSDK.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.GameInfo;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelFriend;

/**
 * Helpers for the game list: install state, friend text, rating stars and links.
 */
public class GameListUtils {
    /**
     * Log tag for warnings and errors written by these helpers.
     */
    private final String TAG = "GameListUtils";

    private static GameListUtils instance;

    /**
     * Creates the shared instance on first call and returns that same one afterwards.
     */
    public static GameListUtils getInstance() {
        if (instance == null) instance = new GameListUtils();
        return instance;
    }

    // Returns 0 if not installed, 1 if installed and up to date, 2 if a newer version is available
    public int getInstallState(GameInfo itemGame, List<PackageInfo> appList) {
        // The returned state drives both the badge and the tap action in the grid adapter.
        Boolean isPackageInstalled = Boolean.valueOf(false);
        Boolean isNewVersionAvailable = Boolean.valueOf(false);

        String versionName = null;
        // Scans the installed packages in order and stops at the first one whose package name
        // matches; with an empty list the game counts as not installed.
        for (int i = 0; i < appList.size(); i++) {
            PackageInfo app = appList.get(i);
            if (app.packageName.equals(itemGame.getPackageName())) {
                isPackageInstalled = Boolean.valueOf(true);
                versionName = app.versionName;
                // The version check only runs for a matching package; a null installed versionName
                // makes isNewerVersion return false, so the game counts as up to date.
                isNewVersionAvailable =
                        getInstance().isNewerVersion(versionName, itemGame.getVersion());
                break;
            }
        }

        if (!isPackageInstalled) {
            return 0;
        } else {
            if (isNewVersionAvailable) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    /**
     * Builds the one-line friends text: friend names for an active user, a download count
     * otherwise, or a no-friends message when the game has no mutual friends data.
     */
    public String getFriendText(GameInfo itemGame) {
        String friendText;
        if (itemGame.getMutualFriends() != null) {
            String downloadString = itemGame.getMutualFriends().getTotal();
            // The raw total is logged at warning level before it is parsed.
            MoboLogger.getInstance().warning(TAG, downloadString);

            // A total that is not a plain integer throws NumberFormatException out of this method.
            int downloadInt = Integer.parseInt(downloadString);

            if (ModelMoboUserInfo.getInstance().isUserActive()) {
                if (downloadInt > 0) { // co ban
                    // With a positive total the first listed friend's name leads the text, so the
                    // items list must hold at least one entry.
                    String friendName = ((ModelFriend) itemGame.getMutualFriends().getItems().get(0)).getFullName();

                    // For total 3 the text is the first name, the "and" string, "2", the friend
                    // string and then the play-with-you string; for total 1 it is just the name
                    // and the play-with-you string.
                    if (downloadInt >= 2) {
                        String str1 = MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_friend_play_with_you_and);
                        friendName += str1 + String.valueOf(downloadInt - 1) + MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_friend_play_with_you_friend);
                    }

                    friendName += MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_friend_play_with_you);
                    friendText = friendName;
                } else { // khong co ban
                    friendText = MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_friend_play_with_you_no_friend);
                }
            } else {
                // A user who is not active sees the game's download value with the same friend and
                // play-with-you strings appended.
                friendText = itemGame.getDownload()
                        + MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_friend_play_with_you_friend)
                        + MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_friend_play_with_you);
            }

            // Line breaks in the resource strings are removed so the text fits on one line.
            if (friendText.contains("\n")) {
                friendText = friendText.replace("\n", "");
            }
        } else {
            friendText = MoboSDK.getInstance().getActivity().getString(R.string.sdk_mobo_gamelist_friend_play_with_you_no_friend);
            if (friendText.contains("\n")) {
                friendText = friendText.replace("\n", "");
            }
        }

        return friendText;
    }

    /**
     * Sets five star images from the game's numeric rate and returns whether there was a rate at
     * all; the views are never made visible here, so callers must do that.
     */
    public boolean bindRating(GameInfo itemGame, ImageView leftRating1, ImageView leftRating2,
                              ImageView leftRating3, ImageView leftRating4, ImageView leftRating5) {
        boolean result = true;
        final String ratingStar = itemGame.getRate();
        if (ratingStar != null && !"".equals(ratingStar)) {
            try {
                Float ratingFloat = Float.parseFloat(ratingStar);

                // Three star images are used: full, empty and half.
                int starLv1Active = R.drawable.m_2_main_3_chat_ico_group_rating_2_active;
                int starLv1Nor = R.drawable.m_2_main_3_chat_ico_group_rating_2_nor;
                int starLv1HalfActive = R.drawable.m_2_main_3_chat_ico_group_rating_2_active1_2;
                // Star k is full when the rate is at least k, half when it is at least k - 0.5,
                // and empty otherwise, so 3.7 gives three full stars, a half fourth star (3.7 >=
                // 3.5) and an empty fifth.
                if (ratingFloat >= 1) {
                    leftRating1.setImageResource(starLv1Active);
                } else {
                    if (ratingFloat >= 0.5) {
                        leftRating1.setImageResource(starLv1HalfActive);
                    } else {
                        leftRating1.setImageResource(starLv1Nor);
                    }
                }

                if (ratingFloat >= 2) {
                    leftRating2.setImageResource(starLv1Active);
                } else {
                    if (ratingFloat >= 1.5) {
                        leftRating2.setImageResource(starLv1HalfActive);
                    } else {
                        leftRating2.setImageResource(starLv1Nor);
                    }
                }

                if (ratingFloat >= 3) {
                    leftRating3.setImageResource(starLv1Active);
                } else {
                    if (ratingFloat >= 2.5) {
                        leftRating3.setImageResource(starLv1HalfActive);
                    } else {
                        leftRating3.setImageResource(starLv1Nor);
                    }
                }

                if (ratingFloat >= 4) {
                    leftRating4.setImageResource(starLv1Active);
                } else {
                    if (ratingFloat >= 3.5) {
                        leftRating4.setImageResource(starLv1HalfActive);
                    } else {
                        leftRating4.setImageResource(starLv1Nor);
                    }
                }

                if (ratingFloat >= 5) {
                    leftRating5.setImageResource(starLv1Active);
                } else {
                    if (ratingFloat >= 4.5) {
                        leftRating5.setImageResource(starLv1HalfActive);
                    } else {
                        leftRating5.setImageResource(starLv1Nor);
                    }
                }
            } catch (Exception ex) {

            }
        } else {
            // A null or empty rate hides all five stars and makes the method return false.
            leftRating1.setVisibility(View.GONE);
            leftRating2.setVisibility(View.GONE);
            leftRating3.setVisibility(View.GONE);
            leftRating4.setVisibility(View.GONE);
            leftRating5.setVisibility(View.GONE);
            result = false;
        }
        return result;
    }

    /**
     * Opens a URL with a view intent from the SDK activity; null or empty URLs are ignored.
     */
    public void openUrl(String url) {
        if (url == null || url.equals("")) {
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The new-task flag lets the start go through even when the activity context cannot
            // host the new activity in its own task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MoboSDK.getInstance().getActivity().startActivity(i);
        } catch (Exception e) {
            // Failures such as no app able to handle the URL are logged, not thrown.
            MoboLogger.getInstance().error(TAG, "gotoWebView Error: " + e.getMessage());
        }
    }

    // * Return: - true if installed version is older than itemGame version
    public Boolean isNewerVersion(String installedVersionName, String itemGameVersionName) {
        // Returns true only when the catalogue version is ahead of the installed one; a null or
        // empty value on either side gives false.
        if (installedVersionName != null && itemGameVersionName != null &&
                !installedVersionName.equals("") && !itemGameVersionName.equals("")) {
            // Splits on a literal dot, so "1.2.10" becomes three numeric parts.
            String[] installedVersion = installedVersionName.split("\\.");
            String[] itemGameVersion = itemGameVersionName.split("\\.");
            int installedLength = installedVersion.length;
            int itemGameLength = itemGameVersion.length;
            int range;
            // only compare the parts both versions have
            if (installedLength < itemGameLength) {
                range = installedLength;
            } else {
                range = itemGameLength;
            }

            try {
                // Compares part by part as integers over the parts both have, and the first
                // unequal part decides, e.g. "1.10" installed against "1.9" in the catalogue
                // returns false at the second part.
                for (int i = 0; i < range; i++) {
                    if (Integer.parseInt(itemGameVersion[i]) > Integer.parseInt(installedVersion[i])) {
                        return true;
                    } else {
                        if (Integer.parseInt(itemGameVersion[i]) < Integer.parseInt(installedVersion[i])) {
                            return false;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                return false;
            }

            // When the shared parts are equal, the longer catalogue version wins, e.g. "1.2"
            // installed against "1.2.1" returns true, while equal lengths return false.
            if (installedLength < itemGameLength) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
