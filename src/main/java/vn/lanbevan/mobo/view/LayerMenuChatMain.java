/*
 * Builds the menu hub once per instance: the constructor inflates the layout, wires the four tabs
 * and the close and GM buttons, sizes the dialog container and selects the opening tab. selectTab
 * swaps the content frame on each call. It keeps the game list and recent chat views cached
 * between switches, builds the others fresh, and tells SessionManagement which chat screens are
 * visible. The static methods let chat and network code on any thread update the most recently
 * built hub through the activity's UI thread; they do nothing before a hub exists.
 */
package vn.lanbevan.mobo.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.chatmenu.AccountView;
import vn.lanbevan.mobo.view.chatmenu.ChatRecentView;
import vn.lanbevan.mobo.view.chatmenu.GameListView;
import vn.lanbevan.mobo.view.chatmenu.GameUnsupportView;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * The menu hub shown by DialogManager.showGameList: tabs 0 games, 1 chat, 2 event, 3 account. A tab
 * the server turned off (or put in maintenance) shows GameUnsupportView instead of its content.
 */
public class LayerMenuChatMain extends BaseLayer {
	/**
	 * The constructor maps this type to the games tab; any other type is used as the tab index
	 * itself, so 3 opens the account tab.
	 */
	public static int TYPE_GAME_LIST = 1;
	/**
	 * The tab the GM support chat goes back to; -1 means the chat was not opened from the hub.
	 */
	public static int previousLayerId = -1;

	/**
	 * The last hub built; the static updates act on it.
	 */
	private static LayerMenuChatMain current;

	private Activity activity;
	/**
	 * -1 before any tab is chosen and after resetView, so at those times no tab counts as already
	 * showing.
	 */
	private int currentTab = -1;
	private FrameLayout contentLayout;
	private View[] tabs;
	private LinearLayout closeButton;
	private LinearLayout gmSupportButton;
	private TextView gmNumberText;
	private RelativeLayout connectionLayout;
	private TextView connectionText;

	private GameListView gameListView;
	private ChatRecentView chatRecentView;

	/**
	 * The game list reports maintenance (code -1000) here; the games tab then shows the unsupported
	 * view.
	 */
	private ResultListener<Boolean> gameListListener = new ResultListener<Boolean>() {

		@Override
		public void onSuccess(Boolean maintain) {
			// The cached list is dropped and, if the games tab is on screen, rebuilt; selectTab
			// decides from the settings and ModelMoboChat's maintenance flag, not from the value
			// passed in.
			gameListView = null;
			if (currentTab == 0) {
				selectTab(0);
			}
		}

		@Override
		public void onFail(String error) {
		}
	};

	public LayerMenuChatMain(Activity activity, int type) {
		super(activity);
		this.activity = activity;
		name = "layerGameList";
		// Each new hub replaces the static reference, so only the newest one receives refresh and
		// status updates.
		current = this;
		parentView = LayoutInflater.from(activity).inflate(R.layout.sdk_mobo_menu_main, null);
		addView(parentView);

		contentLayout = (FrameLayout) parentView.findViewById(R.id.sdk_mobo_menu_main_fl_content);
		tabs = new View[] { parentView.findViewById(R.id.sdk_mobo_menu_main_tab_game),
				parentView.findViewById(R.id.sdk_mobo_menu_main_tab_chat),
				parentView.findViewById(R.id.sdk_mobo_menu_main_tab_event),
				parentView.findViewById(R.id.sdk_mobo_menu_main_tab_account) };
		closeButton = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_header_menu_back_arrow_ll_close);
		gmSupportButton = (LinearLayout) parentView.findViewById(R.id.sdk_mobo_menu_main_ll_gm_support);
		gmNumberText = (TextView) parentView.findViewById(R.id.sdk_mobo_menu_main_tv_gm_number);
		connectionLayout = (RelativeLayout) parentView.findViewById(R.id.sdk_mobo_menu_main_rl_connection);
		connectionText = (TextView) parentView.findViewById(R.id.sdk_mobo_menu_main_tv_connection);

		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}
		closeButton.setOnClickListener(this);
		gmSupportButton.setOnClickListener(this);
		SdkUtils.applyFontToTree(parentView);
		resize();
		if (type == TYPE_GAME_LIST) {
			selectTab(0);
		} else {
			selectTab(type);
		}
	}

	private void resize() {
		DisplayMetrics metrics = new DisplayMetrics();
		MoboSDK.getInstance().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Unlike BaseLayer's square, each side is 90% of its own length: 1080 x 1920 gives 972 x
		// 1728, at left 54 and top 96.
		int width = (int) (metrics.widthPixels * 0.9);
		int height = (int) (metrics.heightPixels * 0.9);
		int left = metrics.widthPixels / 2 - width / 2;
		int top = metrics.heightPixels / 2 - height / 2;
		DialogManager.getInstance().resizeLayer(left, top, width, height);
	}

	/**
	 * Drops the cached tab contents, so the next selectTab builds them again.
	 */
	public void resetView() {
		// Views are only detached; nothing shows until selectTab runs again.
		contentLayout.removeAllViews();
		gameListView = null;
		chatRecentView = null;
		currentTab = -1;
	}

	/**
	 * Reloads what the hub shows from the chat model: the GM counter, the connection banner and the
	 * recent list.
	 */
	public void refreshData() {
		resize();
		// A count that is missing or not a number reads as 0 and hides the badge.
		showGMChatNumber(parseNumber(ModelMoboChat.getInstance().getNumberOfGMChat()));
		showConnectionStatus(ModelMoboChat.getInstance().getConnectionStatus(), connectionLayout, connectionText);
		if (chatRecentView != null) {
			chatRecentView.reload();
		}
		if (gameListView != null) {
			gameListView.refreshApps();
		}
	}

	public void selectTab(int tab) {
		// Recorded first, so the game list listener and onClick compare against the tab being
		// shown.
		currentTab = tab;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == tab);
		}
		contentLayout.removeAllViews();
		// Chat main is marked visible and recent chat hidden for every tab; only the chat tab,
		// when it is available, turns recent chat back on.
		SessionManagement.getInstance().setChatMainVisible(true);
		SessionManagement.getInstance().setRecentChatVisible(false);
		switch (tab) {
		case 0:
			// The games tab needs the setting on and no maintenance; otherwise a fresh unsupported
			// view is shown and the cached list is kept.
			if (!ModelNotificationSettings.getInstance().isGame() || ModelMoboChat.getInstance().isGameMaintain()) {
				contentLayout.addView(new GameUnsupportView(activity, 0));
			} else {
				if (gameListView == null) {
					gameListView = new GameListView(activity, gameListListener);
				}
				contentLayout.addView(gameListView);
			}
			break;
		case 1:
			// The chat tab follows the same rule, using isAlwaysAvailable and the chat maintenance
			// flag.
			if (!ModelNotificationSettings.getInstance().isAlwaysAvailable() || ModelMoboChat.getInstance().isChatMaintain()) {
				contentLayout.addView(new GameUnsupportView(activity, 1));
			} else {
				if (chatRecentView == null) {
					chatRecentView = new ChatRecentView(activity);
				}
				contentLayout.addView(chatRecentView);
				SessionManagement.getInstance().setRecentChatVisible(true);
			}
			break;
		case 2:
			// With events on, the frame is left empty and the event screen opens over the hub
			// instead.
			if (!ModelNotificationSettings.getInstance().isEvent()) {
				contentLayout.addView(new GameUnsupportView(activity, 2));
			} else {
				// The event screen is its own dialog: it opens once the hub is up, above it.
				post(new Runnable() {
					@Override
					public void run() {
						MTSDK.getInstance().show(activity, MTSDK.gameData, MoboSDK.getInstance());
					}
				});
			}
			break;
		case 3:
			// Built each time, so the rows follow the user's current state.
			contentLayout.addView(new AccountView(activity));
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the GM support chat. A user who cannot chat (not active, or chat in maintenance) gets
	 * the chat tab instead.
	 */
	public void goToGMSupport() {
		// The tab is remembered only when this hub is both shown and DialogManager's current
		// layer; opening from the chat tab, for example, stores 1.
		previousLayerId = (isShown() && DialogManager.getInstance().getCurrentLayer() == this) ? currentTab : -1;
		if (ModelMoboUserInfo.getInstance().isUserActive() && !ModelMoboChat.getInstance().isChatMaintain()) {
			SessionManagement.getInstance().setChatMainVisible(false);
			SessionManagement.getInstance().setRecentChatVisible(false);
			LayerMenuChatComposeMessage.goToGMSupport();
		} else {
			// The hub is shown on the chat tab, which itself shows the unsupported view when chat
			// is in maintenance.
			selectTab(1);
			DialogManager.getInstance().showLayer(this);
		}
	}

	@Override
	public void closeButtonPressed() {
		// Chat screen flags are reset before the dialog is hidden.
		ChatUtils.resetAllScreenVisibilityState();
		super.closeButtonPressed();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The close and GM buttons are debounced too, so a second tap within half a second is
		// ignored.
		if (SdkUtils.isRapidClick()) {
			return;
		}
		if (v == closeButton) {
			closeButtonPressed();
		} else if (v == gmSupportButton) {
			goToGMSupport();
		} else {
			// The event tab opens a page of its own over the hub, so a tap opens it again after it
			// was closed.
			for (int i = 0; i < tabs.length; i++) {
				if (v == tabs[i] && (i != currentTab || i == 2)) {
					selectTab(i);
				}
			}
		}
	}

	private static int parseNumber(String number) {
		try {
			// Integer.parseInt throws for null or for text such as "3a", and both become 0.
			return Integer.parseInt(number);
		} catch (Exception e) {
			return 0;
		}
	}

	private void showGMChatNumber(int number) {
		// Zero or negative counts hide the badge.
		if (number > 0) {
			gmNumberText.setText(String.valueOf(number));
			gmNumberText.setVisibility(View.VISIBLE);
		} else {
			gmNumberText.setVisibility(View.GONE);
		}
	}

	/**
	 * 0 lost, 1 connected, 2 connecting, 3 hide the banner; also drives ChatRecentView's banner.
	 */
	public static void showConnectionStatus(int status, RelativeLayout connectionLayout, TextView connectionText) {
		switch (status) {
		case 0:
			connectionLayout.setVisibility(View.VISIBLE);
			connectionText.setText(connectionText.getResources().getString(R.string.menu_chat_notify_lost_connection));
			break;
		case 1:
			connectionLayout.setVisibility(View.VISIBLE);
			connectionText.setText(connectionText.getResources().getString(R.string.menu_chat_notify_connected));
			break;
		case 2:
			connectionLayout.setVisibility(View.VISIBLE);
			connectionText.setText(connectionText.getResources().getString(R.string.menu_chat_notify_connecting));
			break;
		default:
			connectionLayout.setVisibility(View.GONE);
			break;
		}
	}

	public static void refresh() {
		// Queued on the UI thread so background callers can use it; getActivity must not be null.
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (current != null) {
					current.refreshData();
				}
			}
		});
	}

	public static void updateConnectionStatus(final int connectionStatus) {
		// Users who are not active get no banner update.
		if (ModelMoboUserInfo.getInstance().isUserActive()) {
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (current != null) {
						showConnectionStatus(connectionStatus, current.connectionLayout, current.connectionText);
					}
				}
			});
		}
	}

	public static void updateGMChatNumber(final int number) {
		// Queued in the same way as refresh; a call made before any hub is built is dropped.
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (current != null) {
					current.showGMChatNumber(number);
				}
			}
		});
	}
}
