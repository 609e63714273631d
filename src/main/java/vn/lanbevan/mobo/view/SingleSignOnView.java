/*
 * Lists the ModelAuthorizeDevice accounts passed to the constructor and lets the user continue as
 * one of them or enter a phone number instead. Tapping a row copies that account's phone, id,
 * token, name and active flag into ModelMoboUserInfo, saves them with syncDB and opens
 * WelcomeView. The next button opens phone entry with no country preset.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.SdkUtils;

public class SingleSignOnView extends BaseLayer {
	
	private ListView listView;
	/**
	 * Static, so each new instance replaces the context for all instances. It is used only to
	 * inflate the layout and to build the adapter.
	 */
	private static Context mContext;

	public SingleSignOnView(Context context, List<ModelAuthorizeDevice> list) {
        super(context);
        mContext = context;
		parentView = LayoutInflater.from(mContext).inflate(R.layout.sdk_mobo_single_sign_on, null);
        addView(parentView);
        // find views
        listView = (ListView) parentView.findViewById(R.id.listView1);
        
        SignOnAccountAdapter adapter = new SignOnAccountAdapter(mContext, list);
        listView.setAdapter(adapter);
        // Font
        SdkUtils.applyFontToTree(parentView);
        ((Button)findViewById(R.id.well_come_bt_next)).setOnClickListener(this);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The row object comes from the adapter through the parent view, so it is an entry
				// of the list given to SignOnAccountAdapter.
				ModelAuthorizeDevice model =  (ModelAuthorizeDevice)parent.getItemAtPosition(position);
				ModelMoboUserInfo.getInstance().setUserPhoneNo(model.getPhone());
				ModelMoboUserInfo.getInstance().setUserId(model.getMoboId());
				ModelMoboUserInfo.getInstance().setUserAccessToken(model.getAccessToken());
				ModelMoboUserInfo.getInstance().setUserFullName(model.getFullName());
				ModelMoboUserInfo.getInstance().setUserActive(model.isActive());
				ModelMoboUserInfo.getInstance().syncDB();
				
				//redirect to mo login
				new WelcomeView(getContext());
			}
		});
    }
	
	@Override
	public void handleMessage(MessageEvent event) {
		// Adds nothing to BaseLayer's handling; no message tags are acted on here.
		super.handleMessage(event);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		// The button is matched by id rather than by reference, because no field keeps it.
		if (view.getId() == R.id.well_come_bt_next) {
			//go to Next
			DialogManager.getInstance().showLayer(new InputPhoneLayer(getContext(), "", ""));
		}
	}

}
