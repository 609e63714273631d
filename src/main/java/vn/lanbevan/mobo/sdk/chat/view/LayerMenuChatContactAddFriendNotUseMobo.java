/*
 * Shows both contact groups in one scrolling list. The registered accounts render as a
 * LayerMenuChatContactAddFriendUsingMobo header, and the remaining phone contacts fill the rows
 * through AdapterMenuChatFriedListNoUseMobo. The constructor stores both lists by reference,
 * inflates the layout and only then builds the list, so the fields are set before initView reads
 * them.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatFriedListNoUseMobo;
import vn.lanbevan.mobo.sdk.chat.model.ModelPhoneContact;
import vn.lanbevan.mobo.sdk.chat.model.ModelUploadContact;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerMenuChatContactAddFriendNotUseMobo extends RelativeLayout {


    private Context context;
    private List<ModelUploadContact> listModelUploadContact;
    private List<ModelPhoneContact> listModel;
    private ListView list;
    private AdapterMenuChatFriedListNoUseMobo adapter;

    /**
     * Handed to the adapter, which calls onSuccess to ask for a redraw. This relies on adapter
     * having been assigned in initView; failures are ignored.
     */
    private ResultListener<Integer> listennerForReloadlist = new ResultListener<Integer>() {
        @Override
        public void onSuccess(Integer responseBody) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFail(String responseError) {
        }
    };


    public LayerMenuChatContactAddFriendNotUseMobo(Context context, List<ModelPhoneContact> listModel, List<ModelUploadContact> listMobo) {
        super(context);
        Log.d("new","LMQ LayerMenuChatContactAddFriendNotUseMobo");
        this.context = context;
        this.listModelUploadContact = listMobo;
        this.listModel = listModel;

        LayoutInflater.from(context).inflate(R.layout.sdk_mobo_chat_near_friend_contact_list_no_use_mobo, this);

        initView();
    }

    private void initView() {
        list = (ListView) findViewById(R.id.content_layout);
        LayerMenuChatContactAddFriendUsingMobo layerMenuChatContactAddFriendUsingMobo =
                new LayerMenuChatContactAddFriendUsingMobo(
                MoboSDK.getInstance().getActivity(), listModelUploadContact);

        // The header is added before setAdapter, which older ListView implementations require for
        // header views.
        list.addHeaderView(layerMenuChatContactAddFriendUsingMobo);

        // A null or empty contact list still gets an adapter over a fresh empty list. The header
        // of registered accounts therefore still shows, and the listener always has an adapter to
        // refresh.
        if(listModel != null && listModel.size() > 0){
            adapter = new AdapterMenuChatFriedListNoUseMobo(context, listModel,listennerForReloadlist);
            list.setAdapter(adapter);
        } else {
            adapter = new AdapterMenuChatFriedListNoUseMobo(context, new ArrayList<ModelPhoneContact>(), listennerForReloadlist);
            list.setAdapter(adapter);
        }

    }
}
