/*
 * Lists the contacts who already have accounts, using AdapterMenuChatFriendUsingMobo over the list
 * it is given. Because it is embedded as a header of another ListView, it fixes its own list
 * height to fit every row instead of scrolling. When the list is null or empty, no adapter is set
 * and the height stays as inflated.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.adapter.AdapterMenuChatFriendUsingMobo;
import vn.lanbevan.mobo.sdk.chat.model.ModelUploadContact;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.sdk.lib.ResultListener;

public class LayerMenuChatContactAddFriendUsingMobo extends RelativeLayout {

    private Context context;
    private List<ModelUploadContact> listModel;
    private ListView list;
    private AdapterMenuChatFriendUsingMobo adapter;

    /**
     * Passed to the adapter, which calls onSuccess to redraw its rows; failures are ignored.
     */
    private ResultListener<Integer> listennerReloadListUsingMobo = new ResultListener<Integer>() {
        @Override
        public void onSuccess(Integer responseBody) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFail(String responseError) {
        }
    };


    public LayerMenuChatContactAddFriendUsingMobo(Context context, List<ModelUploadContact> listModel) {
        super(context);
        Log.d("new","LMQ LayerMenuChatContactAddFriendUsingMobo");
        this.context = context;
        this.listModel = listModel;
        LayoutInflater.from(context).inflate(R.layout.sdk_mobo_chat_near_friend_contact_list_using_mobo,this);

        initView();
    }

    private void initView() {
        list = (ListView) findViewById(R.id.content_layout);

        if(listModel != null && listModel.size() > 0){
            adapter = new AdapterMenuChatFriendUsingMobo(context, listModel,listennerReloadListUsingMobo);
            list.setAdapter(adapter);

            // Each row is taken as 70 dp tall. With 4 rows, the height becomes four times the
            // pixel value of 70 dp on the current screen. It is set once here, from the row count
            // at construction.
            int paddingDp = 70;

            // Size the list to show every row, since it sits inside another list's header
            int pixel = DialogManager.getInstance().dpToPx(context, paddingDp) * adapter.getCount();

            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = pixel;
            list.setLayoutParams(params);
        }

    }
}
