/*
 * Adapter that fills a list of admin messages, showing the newest id first. The constructor sorts
 * the caller's list in place and reads the list width from SessionManagement, which sets every
 * message bubble's width. getView chooses a layout by activity type: "1" renders the message as
 * HTML with links made clickable, and any other value shows a fixed text resource instead of the
 * message. A new row is inflated on every call. A link tap stores its URL and title in
 * SessionManagement and then opens the admin web view through DialogManager.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboMessage;
import vn.lanbevan.mobo.sdk.chat.management.SessionManagement;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.view.uis.ViewCircleImageView;

public class AdapterMenuChatAdminMobo extends BaseAdapter {
	
	private final static String TAG = "AdapterAdminMobo";
	
	private Context mContext;
	private List<DBModelMoboMessage> mListAdminMess;
	/**
	 * Replaced with a new Holder on every getView call and only read within that call, so it never
	 * carries state between rows.
	 */
	private Holder holder;
	private int nListViewWidth;
	private int nMinusWidth;
	
	public static boolean isShowCheckViewOK = false;
	
	public AdapterMenuChatAdminMobo(Context mContext, List<DBModelMoboMessage> mListAdminMess) {
		super();
		this.mContext = mContext;
		this.mListAdminMess = mListAdminMess;
		// Sorts the same list object the caller passed in, so the caller sees the new order too.
		this.sortListByTime(mListAdminMess);
		this.nListViewWidth = SessionManagement.getInstance().getListViewMoboAdminWidth();
		// Integer division happens before rounding, so Math.round only sees a whole number. For
		// example, a width of 1083 gives 216, and bubbles become 1083 - 216 = 867 wide.
		this.nMinusWidth = Math.round(nListViewWidth / 5);
	}

	private static class Holder {
		ViewCircleImageView ivAdminAvatar;
		ViewCircleImageView ivOtherAvatar;
		
		TextView tvAdminNotice;
		TextView tvAdminOtherNotice;
		
		TextView tvAdminTime;
		TextView tvAdminDate;
		
		TextView tvAdminOtherTime;
		TextView tvAdminOtherDate;
		
		LinearLayout llSystemMess;
		LinearLayout llOtherMess;		
	}
	
	private View getViewHTML(View convertView, ViewGroup parent, DBModelMoboMessage item) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		convertView = mInflater.inflate(R.layout.sdk_mobo_menu_chat_admin_mobo_friend_request_ok_item, parent, false);
		
		holder = new Holder();
		holder.ivAdminAvatar = (ViewCircleImageView) convertView.findViewById(R.id.sdk_mobo_chat_admin_mobo_friend_request_ok_iv_avatar);
		
		holder.tvAdminNotice = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_admin_mobo_friend_request_ok_tv_notice);
		
		holder.tvAdminTime = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_admin_mobo_friend_request_ok_tv_time);
		holder.tvAdminDate = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_admin_mobo_friend_request_ok_tv_date);
		
		holder.llSystemMess = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_admin_mobo_friend_request_ok_ll_notice);
		// Caps the bubble at about four fifths of the list width so the avatar has room beside it.
		holder.llSystemMess.getLayoutParams().width = nListViewWidth - nMinusWidth;
		
		String urlAvatar = ChatUtils.getRightImageURL(item.getAvatar());
		holder.ivAdminAvatar.setImageUrl(urlAvatar);
		
		// With a null message the notice view keeps whatever text the layout inflated with.
		if (item.getMessage() != null) {
			final Spanned sText = Html.fromHtml(item.getMessage());
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(sText);
			// Collects every URLSpan the HTML produced so each can be replaced by a span that
			// routes taps into the SDK's own web view.
			URLSpan[] currentSpans = strBuilder.getSpans(0, sText.length(), URLSpan.class);
			for (URLSpan span : currentSpans) {
				makeLinkClickable(strBuilder, span);
			}
			// LinkMovementMethod is what passes touches on to the ClickableSpans. Without it the
			// links render but do nothing when tapped.
			holder.tvAdminNotice.setMovementMethod(LinkMovementMethod.getInstance());
			holder.tvAdminNotice.setText(strBuilder);
		}
		holder.tvAdminTime.setText(String.valueOf(ChatUtils.timeConvert(Long.valueOf(item.getTime()))));
		holder.tvAdminDate.setText(String.valueOf(ChatUtils.dateConvert(Long.valueOf(item.getTime()))));
		
		// The date line is shown only for messages not sent today. Today's messages show just the
		// time.
		boolean isToday = DateUtils.isToday(Long.valueOf(item.getTime()));
		if (isToday == false) {
			holder.tvAdminDate.setVisibility(View.VISIBLE);
		}else {
			holder.tvAdminDate.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	private View getViewWithoutHTML(View rowView, ViewGroup parent, DBModelMoboMessage item) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		rowView = mInflater.inflate(R.layout.sdk_mobo_menu_chat_admin_mobo_other_item, parent, false);
		holder = new Holder();
		holder.ivOtherAvatar = (ViewCircleImageView) rowView.findViewById(R.id.sdk_mobo_menu_chat_admin_mobo_other_iv_avatar_info);
		holder.tvAdminOtherNotice = (TextView) rowView.findViewById(R.id.sdk_mobo_menu_chat_admin_mobo_other_tv_message);
		holder.tvAdminOtherTime = (TextView) rowView.findViewById(R.id.sdk_mobo_menu_chat_admin_mobo_other_tv_time);
		holder.tvAdminOtherDate = (TextView) rowView.findViewById(R.id.sdk_mobo_menu_chat_admin_mobo_other_tv_date);
		holder.llOtherMess = (LinearLayout) rowView.findViewById(R.id.sdk_mobo_menu_chat_admin_mobo_other_ll_message);
		holder.llOtherMess.getLayoutParams().width = nListViewWidth - nMinusWidth;
		// Needs MoboSDK to hold a non-null activity. The item's own message is never displayed in
		// this layout.
		String textOther = MoboSDK.getInstance().getActivity().getResources().getString(R.string.menu_chat_compose_chat_other_media_message);

		String urlAvatar = ChatUtils.getRightImageURL(item.getAvatar());
		holder.ivOtherAvatar.setImageUrl(urlAvatar);
		holder.tvAdminOtherNotice.setText(Html.fromHtml(textOther));
		holder.tvAdminOtherTime.setText(ChatUtils.timeConvert(Long.valueOf(item.getTime())));
		holder.tvAdminOtherDate.setText(ChatUtils.dateConvert(Long.valueOf(item.getTime())));
		
		boolean isToday = DateUtils.isToday(Long.valueOf(item.getTime()));
		if (isToday == false) {
			holder.tvAdminOtherDate.setVisibility(View.VISIBLE);
		}else {
			holder.tvAdminOtherDate.setVisibility(View.GONE);
		}
		return rowView;
	}
	
	/**
	 * Copies the span's start, end and flags onto a new ClickableSpan and then removes the
	 * URLSpan. This way a tap runs this onClick and not the URLSpan's default handling. The link's
	 * visible text becomes the web view title.
	 */
	private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    final String title = strBuilder.subSequence(start, end).toString();
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        @Override
	        public void onClick(View view) {
	        	// A link with a null or empty URL does nothing when tapped.
	        	if (span.getURL() != null && !span.getURL().isEmpty()) {
        			// URL and title are stored in SessionManagement before showAdminWebView is
        			// called, so they are in place when the dialog opens.
        			SessionManagement.getInstance().setAdminMoboVisible(false);
        			SessionManagement.getInstance().setWebViewURL(span.getURL());
        			SessionManagement.getInstance().setWebViewTitle(title);
        			DialogManager.getInstance().showAdminWebView();
				}
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}
	
	/**
	 * Exchange sort, descending by id, O(n²) with remove/add swaps, so the list must be mutable.
	 * For ids [3, 7] with i=0, j=1: remove(0) and add(0, 7) give [7, 7]; then remove(1) and add(1,
	 * 3) give [7, 3]. The list size stays the same throughout, so index j still points at the
	 * right element.
	 */
	private void sortListByTime(List<DBModelMoboMessage> listMoboAdmin) {
		for (int i = 0; i < listMoboAdmin.size()-1; i++) {
			for (int j = i+1; j < listMoboAdmin.size(); j++) {
				DBModelMoboMessage modelAdminTempI = listMoboAdmin.get(i);
				DBModelMoboMessage modelAdminTempJ = listMoboAdmin.get(j);
				if (modelAdminTempI.getId() < modelAdminTempJ.getId()) {
					listMoboAdmin.remove(i);
					listMoboAdmin.add(i, modelAdminTempJ);
					
					listMoboAdmin.remove(j);
					listMoboAdmin.add(j, modelAdminTempI);
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		int size = mListAdminMess == null ? 0 : mListAdminMess.size();
		return size;
	}

	@Override
	public Object getItem(int nPosition) {
		return mListAdminMess.get(nPosition);
	}

	@Override
	public long getItemId(int nPosition) {
		// indexOf returns the first element equal to this one. It matches nPosition unless an
		// earlier element compares equal.
		int nId = mListAdminMess.indexOf(mListAdminMess.get(nPosition));
		return nId;
	}
	
	@Override
    public int getViewTypeCount() {
        // One count for the HTML row layout and one for the other-media row layout.
        return 2;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String activityType = mListAdminMess.get(position).getActivityType();
		DBModelMoboMessage modelDBMessage = mListAdminMess.get(position);
		if (modelDBMessage != null) {
			// Only the exact string "1" picks the HTML layout. Null or any other value falls
			// through to the fixed-text layout.
			if ("1".equals(activityType)) {
				convertView = getViewHTML(convertView, parent, modelDBMessage);
			}else {
				convertView = getViewWithoutHTML(convertView, parent, modelDBMessage);
			}
		}
		return convertView;
	}
}
