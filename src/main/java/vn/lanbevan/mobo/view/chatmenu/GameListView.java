/*
 * Shows a paged list of games from the chat API, as a list in portrait or a grid in landscape, and
 * tells the caller when game data is under maintenance. The constructor inflates the layout, picks
 * one adapter by the orientation read at that time, and requests page 0. Pulling to load more
 * bumps the page and fetches again on a new thread. Each successful reply is Base64-decoded JSON
 * whose games array is appended to the shared list and pushed, with the media base URL and the
 * installed packages, into the active adapter. The fields page, lastPage, loadingMore and loaded
 * carry the paging state between these calls.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ApiResponse;
import vn.lanbevan.mobo.model.GameInfo;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.utils.XListView;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.ResultListener;

public class GameListView extends RelativeLayout implements XListView.IXListViewListener {

	private static Logger mLogger = new Logger(SdkUtils.getSdkVersion());

	/**
	 * Message code that makes mHandler reset paging back to the first page with an empty game
	 * list.
	 */
	private final int resetWhat = 1000;
	private final String TAG = "GameListView";

	private String baseUrl;

	private Context context;
	private XListView listView;
	private GameGridAdapter gridAdapter;
	private GameListAdapter listAdapter;
	private List<GameInfo> games = new ArrayList<>();
	/**
	 * Guards against overlapping load-more requests; set in onLoadMore and cleared when a request
	 * fails or yields a non-null page.
	 */
	private Boolean loadingMore = false;
	private Boolean lastPage = false;
	private int page = 0;
	private List<PackageInfo> installedPackages = new ArrayList<>();
	private ResultListener<Boolean> resultListener;
	private Boolean loaded = false;
	/**
	 * Read once in setupViews; for the life of this view it decides which adapter is shown and
	 * updated, so a later rotation does not switch it.
	 */
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Only resetWhat changes state; any other message is consumed and ignored.
			switch (msg.what) {
				case resetWhat:
					lastPage = false;
					page = 0;
					loaded = false;
					games = new ArrayList<>();
				default:
					break;
			}
			return true;
		}
	});

	public GameListView(Context context, ResultListener<Boolean> listener) {
		super(context);
		this.resultListener = listener;
		this.context = context;
		mLogger.setDomainURL(ModelDomain.getInstance().getUrlLogSdk());
		setupViews(context);
		// Requests page 0 at once, before any pull from the user.
		getData();
	}


	private void setupViews(Context context) {
		orientation = getResources().getConfiguration().orientation;
		LayoutInflater.from(context).inflate(R.layout.sdk_mobo_gamelist_game_list, this);
		listView = (XListView) findViewById(R.id.rotate_header_grid_view_frame);
		gridAdapter = new GameGridAdapter(context, games, baseUrl, installedPackages);
		listAdapter = new GameListAdapter(context, games, baseUrl, installedPackages);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {//portrait mode
			listView.setAdapter(listAdapter);
		} else {//landscape mode
			listView.setAdapter(gridAdapter);
		}
	}

	private void getData() {
		// When game data is flagged as under maintenance, no request is made and the listener is
		// told true straight away.
		if (!ModelMoboChat.getInstance().isGameMaintain()) {
			MoboLogger.getInstance().warning(TAG, String.valueOf(page));
			ChatAPI.getInstance().gameList(page, 2, "hdpi",
				new ResultListener<String>() {

					@Override
					public void onFail(String errorCode) {
						MoboLogger.getInstance().error(TAG, "Get game list error: " + errorCode);
						listView.stopLoadMore();
						if (!loaded) {
							loaded = true;
						}
						loadingMore = false;
						// Undoes the increment from loadNextPage so the next load-more asks for
						// the same page again: a failed page 2 sets page back to 1, and the next
						// pull makes it 2 again.
						if (page > 0) {
							page--;
						}
					}

					@Override
					public void onSuccess(String theResult) {
						listView.stopLoadMore();
						ApiResponse response = vn.lanbevan.sdk.lib.Message.GSON.fromJson(theResult, ApiResponse.class);
						// Code 1 is success, -12 means the game-list API is not found on the
						// server and -1000 means maintenance; other codes only stop the footer
						// spinner.
						if ("1".equals(response.getCode())) {
							lastPage = response.isLastPage();
							String game = response.getData();
							if (game != null) {
								// The data field is Base64 text; decoded, it is a JSON object
								// whose games key holds the JSON array parsed below.
								String ret = new String(Base64.decode(game, Base64.DEFAULT));
								MoboLogger.getInstance().warning(TAG, ret);
								Type gameType = new TypeToken<List<GameInfo>>() {
								}.getType(); //chat games
								try {
									JSONObject json = new JSONObject(ret);
									String urlMobo = ModelDomain.getInstance().getUrlMoboMedia();
									String gameJson = json.getString("games");
									baseUrl = urlMobo;
									// The installed package list is reread on each page, so the
									// adapters receive a current snapshot along with the games.
									installedPackages = getListApp();
									gridAdapter.setBaseUrl(baseUrl);
									listAdapter.setBaseUrl(baseUrl);
									List<GameInfo> list = vn.lanbevan.sdk.lib.Message.GSON.fromJson(gameJson, gameType);
									if (list != null) {
										// Pages are appended in arrival order onto the list the
										// adapters were built with.
										games.addAll(list);
										if (orientation == Configuration.ORIENTATION_PORTRAIT) {//portrait mode
											listAdapter.updateData(games, baseUrl, installedPackages);
											listAdapter.notifyDataSetChanged();
										} else {//landscape mode
											gridAdapter.updateData(games, baseUrl, installedPackages);
											gridAdapter.notifyDataSetChanged();
										}
										loadingMore = false;
									}
									if (!loaded) {
										loaded = true;
									}
								} catch (Exception e) {
									MoboLogger.getInstance().error(TAG, "gameList Error: " + e.getMessage());
								}
							}
						} else if ("-12".equals(response.getCode())) {
							String error = "Cannot find api G_GAME_LIST_SDK [Code = -12]";
							mLogger.e(TAG, error);

							String btn = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_title);
							String btnText = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_dialog_button);
							String msg = MoboSDK.getInstance().getActivity().getResources().getString(R.string.error_server_not_found_api);

							DialogManager.getInstance().createOkDialog(msg, btn, btnText).show();
						} else if ("-1000".equals(response.getCode())) {
							String error = "Server maintain [Code = -1000]";
							mLogger.e(TAG, error);
							// Records maintenance state globally so later getData calls skip the
							// network, then tells the listener.
							ModelMoboChat.getInstance().setIsGameMaintain(true);
							ModelMoboChat.getInstance().setGameMaintainMessage(response.getMessage());
							resultListener.onSuccess(true);
						}
					}
				});
		} else {
			resultListener.onSuccess(true);
		}
	}

	private List<PackageInfo> getListApp() {
		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		return packages;
	}


	private void loadNextPage() {
		// Once the last page is known, the footer is stopped and pull-to-load is turned off.
		if (!lastPage) {
			page++;
			// The request runs on a new thread; page is incremented before the thread starts, so
			// getData reads the new value.
			Thread loadingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					getData();
				}
			});
			loadingThread.start();
		} else {
			listView.stopLoadMore();
			listView.setPullLoadEnable(false);
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// A pull while a request is in flight just closes the footer instead of starting a second
		// request.
		if (!loadingMore) {
			loadingMore = true;
			loadNextPage();
		} else {
			listView.stopLoadMore();
		}
	}
	/**
	 * Rereads installed packages and redraws the active adapter with the games already loaded,
	 * without fetching anything.
	 */
	public void refreshApps(){
		installedPackages = getListApp();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {//portrait mode
			listAdapter.updateData(games, baseUrl, installedPackages);
			listAdapter.notifyDataSetChanged();
		} else {//landscape mode
			gridAdapter.updateData(games, baseUrl, installedPackages);
			gridAdapter.notifyDataSetChanged();
		}
	}
}
