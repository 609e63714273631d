/*
 * Keeps one list of recent conversations that the adapter displays. Every change edits that list
 * in place, then calls updateListRecent and showEmptyState so the rows and the empty panel agree.
 * The static entry points post to the UI thread and act on current when the runnable runs, so they
 * do nothing while current is null. Taps clear the two session visibility flags before another
 * layer opens.
 */
package vn.lanbevan.mobo.view.chatmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelChatRecent;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelGroupMember;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeChat;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.LayerMenuChatMain;

/**
 * The chat tab of the menu hub: the new chat and add friend entries over the recent conversations
 * from ModelManagement. The static updates come from the Smartfox handler thread and act on the
 * last view built.
 */
public class ChatRecentView extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * The newest view built. Older instances stop getting static updates, and nothing here resets
	 * it.
	 */
	private static ChatRecentView current;

	/**
	 * Handed to the adapter in the constructor and never replaced. reload, addRecent and
	 * removeAdmins all change this same object.
	 */
	private List<DBModelChatRecent> listRecent = new ArrayList<DBModelChatRecent>();
	private AdapterMenuChatRecent adapter;
	private ListView listView;
	private LinearLayout noMessageLayout;
	private TextView noMessageText;
	private RelativeLayout connectionLayout;
	private TextView connectionText;
	private LinearLayout entriesLayout;
	private Button newChatButton;
	private Button addFriendButton;

	public ChatRecentView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.sdk_mobo_menu_chat_recent, this);
		listView = (ListView) findViewById(R.id.sdk_mobo_menu_chat_recent_lv);
		noMessageLayout = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_recent_ll_no_message);
		noMessageText = (TextView) findViewById(R.id.sdk_mobo_menu_chat_recent_tv_no_message);
		connectionLayout = (RelativeLayout) findViewById(R.id.sdk_mobo_menu_chat_recent_rl_connection);
		connectionText = (TextView) findViewById(R.id.sdk_mobo_menu_chat_recent_tv_connection);
		entriesLayout = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_recent_ll_entries);
		newChatButton = (Button) findViewById(R.id.sdk_mobo_menu_chat_recent_btn_new_chat);
		addFriendButton = (Button) findViewById(R.id.sdk_mobo_menu_chat_recent_btn_add_friend);
		newChatButton.setOnClickListener(this);
		addFriendButton.setOnClickListener(this);
		// Registered before the list loads, so static updates that run later reach this view.
		current = this;

		ModelManagement.getInstance().getListChatRecent(listRecent);
		adapter = new AdapterMenuChatRecent(context, listRecent);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		showEmptyState();
	}

	/**
	 * Refills the list from ModelManagement.
	 */
	public void reload() {
		ModelManagement.getInstance().getListChatRecent(listRecent);
		adapter.updateListRecent();
		showEmptyState();
	}

	/**
	 * An inactive user cannot chat, so the tab says so instead of listing and offers no entries;
	 * otherwise an empty list shows the no-message text.
	 */
	private void showEmptyState() {
		// The entries row depends on activation alone, even when the list has rows.
		entriesLayout.setVisibility(ModelMoboUserInfo.getInstance().isUserActive() ? View.VISIBLE : View.GONE);
		// The inactive case wins over a non-empty list. An inactive user with three recent chats
		// still sees the not-active text with the user id, and the list is hidden.
		if (!ModelMoboUserInfo.getInstance().isUserActive()) {
			noMessageText.setText(String.format(getResources().getString(R.string.menu_chat_account_not_active),
					ModelMoboUserInfo.getInstance().getUserId()));
			noMessageLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else if (listRecent.isEmpty()) {
			noMessageText.setText(getResources().getString(R.string.menu_chat_no_message_title));
			noMessageLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			noMessageLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// When SdkUtils.isRapidClick reports a rapid click, the tap is ignored entirely, before
		// any flag changes.
		if (SdkUtils.isRapidClick()) {
			return;
		}
		// Cleared before the next layer opens; onItemClick does the same.
		SessionManagement.getInstance().setRecentChatVisible(false);
		SessionManagement.getInstance().setChatMainVisible(false);
		if (v == newChatButton) {
			// a new chat, not the chat settings' "add person"
			LayerMenuChatComposeMessage.isFromSetting = false;
			DialogManager.getInstance().showComposeMessage();
		} else if (v == addFriendButton) {
			DialogManager.getInstance().showContactList(0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes listRecent directly, the list the adapter was built on.
		DBModelChatRecent recent = listRecent.get(position);
		SessionManagement.getInstance().setRecentChatVisible(false);
		SessionManagement.getInstance().setChatMainVisible(false);
		// Admin rows open their own chat layers and skip the session setup and group lookup below.
		if (recent.getIsAdmin() == 1) {
			// admin id "1" is the assistant, the others the Mobo admin
			if ("1".equals(recent.getGroupId())) {
				DialogManager.getInstance().showAssistantChat();
			} else {
				DialogManager.getInstance().showAdminChat();
			}
			return;
		}
		// These are set ahead of showComposeChat, the last step of this method.
		SessionManagement.getInstance().setCurGroupId(recent.getGroupId());
		SessionManagement.getInstance().setCurChatSingleUserId(recent.getUserId());
		DBModelGroupMember member = ModelManagement.getInstance().getGroupMember(recent.getGroupId());
		// Without a stored member, the previous name and avatar stay in the session, since they
		// are only written when a member is found.
		if (member != null) {
			SessionManagement.getInstance().setCurGroupName(member.getName());
			SessionManagement.getInstance().setCurAvatar(member.getAvatar());
		}
		// Static flag on LayerMenuChatComposeChat, overwritten on every non-admin tap.
		LayerMenuChatComposeChat.isGroup = ChatUtils.checkIsGroupFromDB(recent.getGroupId());
		// back from the support chat returns to this tab
		LayerMenuChatMain.previousLayerId = 1;
		DialogManager.getInstance().showComposeChat();
	}

	private void addRecent(DBModelChatRecent recent) {
		// Every entry with the same group id is dropped before the new one goes to the top, so a
		// group appears once: [A, B, C] with a new B becomes [B', A, C]. The iterator's remove
		// avoids the exception a list remove would raise mid-loop.
		Iterator<DBModelChatRecent> it = listRecent.iterator();
		while (it.hasNext()) {
			if (it.next().getGroupId().equals(recent.getGroupId())) {
				it.remove();
			}
		}
		listRecent.add(0, recent);
		adapter.updateListRecent();
		showEmptyState();
	}

	private void removeAdmins(boolean removeAll) {
		// With false nothing leaves the list; the adapter only redraws the admin rows' changed
		// last message.
		if (removeAll) {
			Iterator<DBModelChatRecent> it = listRecent.iterator();
			while (it.hasNext()) {
				if (it.next().getIsAdmin() == 1) {
					it.remove();
				}
			}
		}
		adapter.updateListRecent();
		showEmptyState();
	}

	public static void addRecentChat(final DBModelChatRecent recent) {
		// A null entry is dropped before anything is posted.
		if (recent == null) {
			return;
		}
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// current is read when the runnable runs, not when it was posted.
				if (current != null) {
					current.addRecent(recent);
				}
			}
		});
	}

	/**
	 * The friend's online flag is already stored by the caller; the rows only need redrawing.
	 */
	public static void updateOnlineStatus(String userId, int status) {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (current != null) {
					// notifyDataSetChanged redraws every row from the data it already has.
					current.adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public static void updateConnectionStatus(final int connectionStatus) {
		// Checked on the calling thread before posting, so an inactive user's tab shows no
		// connection banner at all.
		if (ModelMoboUserInfo.getInstance().isUserActive()) {
			MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (current != null) {
						// The banner drawing is shared with LayerMenuChatMain, which is given this
						// view's own layout and text.
						LayerMenuChatMain.showConnectionStatus(connectionStatus, current.connectionLayout, current.connectionText);
					}
				}
			});
		}
	}

	/**
	 * true: every admin conversation was emptied and leaves the list; false: only their last
	 * message changed.
	 */
	public static void removeAdminChats(final boolean removeAll) {
		MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (current != null) {
					current.removeAdmins(removeAll);
				}
			}
		});
	}
}
