/*
 * Lists phone contacts as rows with a name and number; each row is either marked as already
 * invited or offers an invite button. Tapping the invite icon opens an SMS app addressed to that
 * number, marks the contact as sent in the shared list and reports 0 to the listener. Rows reuse
 * views through a Holder kept in the view tag.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.model.ModelPhoneContact;
import vn.lanbevan.sdk.lib.ResultListener;

public class AdapterMenuChatFriedListNoUseMobo extends BaseAdapter{
	private static final String TAG = "AdapterMenuChatFriedListNoUseMobo";
	private Context context;
	private List<ModelPhoneContact> listPhoneContact;
	private ResultListener<Integer> listenner;
	public AdapterMenuChatFriedListNoUseMobo(Context context,List<ModelPhoneContact> listPhoneContact, ResultListener<Integer> listenner) {
		this.context = context;
		this.listenner = listenner;
		this.listPhoneContact = listPhoneContact;
	}

	@Override
	public int getCount() {
		// The list must be non-null. It is kept by reference, so changes the caller makes appear
		// on the next redraw.
		return listPhoneContact.size();
	}

	@Override
	public Object getItem(int position) {
		return listPhoneContact.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A recycled view without a tag is treated like no view, and a new row is inflated.
		if(convertView == null || convertView.getTag() == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.sdk_mobo_menu_chat_friends_contact_not_mobo_item, parent, false);
			holder = new Holder();
			holder.tvName = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_not_mobo_tv_name);
			holder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_not_mobo_tv_phone_no);
			holder.imgSend = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_not_mobo_iv_send_add);
			holder.imgDontSend = (ImageView) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_not_mobo_iv_request_add);
			holder.sent = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_not_mobo_ll_content_check);
			holder.dontSend = (LinearLayout) convertView.findViewById(R.id.sdk_mobo_chat_friends_contact_not_mobo_ll_main_content);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}
		
		
		final ModelPhoneContact model = listPhoneContact.get(position);
		
		// A null isSend counts as not sent. Both cases set visibility, since row views are reused.
		if(model.getIsSend() !=null && model.getIsSend() == true) {
			holder.imgSend.setVisibility(View.VISIBLE);
			holder.sent.setVisibility(View.VISIBLE);
			holder.dontSend.setVisibility(View.GONE);
		} else {
			holder.sent.setVisibility(View.GONE);
			holder.dontSend.setVisibility(View.VISIBLE);
		}
		
		// A new listener is set on each bind, so it captures this row's contact and position
		// rather than those from an earlier use of the view.
		holder.imgDontSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// If no activity handles the sms URI, startActivity throws and the catch logs
					// it. The contact is then not marked and the listener not called, since those
					// steps come after.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", model.getPhoneNumber(), null));
					context.startActivity(intent);
					// The adapter calls no notifyDataSetChanged, so the row keeps its invite look
					// until it is bound again.
					listPhoneContact.get(position).setIsSend(true);
					listenner.onSuccess(0);
				} catch (Exception e) {
					MoboLogger.getInstance().error(TAG, "getView Error: " + e.getMessage());
				}
				
				
			}
		});
		
		holder.tvName.setText(listPhoneContact.get(position).getName());
		holder.tvPhoneNumber.setText(listPhoneContact.get(position).getPhoneNumber());
		return convertView;
	}
	
	private static class Holder{
		TextView tvName, tvPhoneNumber;
		ImageView imgDontSend, imgSend;
		LinearLayout dontSend, sent;
	}
}
