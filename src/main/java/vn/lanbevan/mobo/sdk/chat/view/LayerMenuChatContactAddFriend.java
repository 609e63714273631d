/*
 * Builds the contacts tab of the add-friend chat menu: it reads the device address book, uploads
 * the user's contact numbers, and splits the result into contacts that already have accounts and
 * contacts that do not. The constructor inflates the layout and finds three status containers. It
 * then uses a worker thread to fill listModelphoneContact from the address book and call the
 * upload API. The success callback decrypts and parses the registered accounts into
 * listModelUploadContact. fillData pairs each account with a local contact name and removes that
 * contact from the local list. loadDatatoView then picks a status layout and embeds a
 * LayerMenuChatContactAddFriendNotUseMobo view holding both lists. Each outcome of the upload call
 * ends by hiding the shared waiting dialog.
 */
package vn.lanbevan.mobo.sdk.chat.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import vn.lanbevan.mobo.model.ApiResponse;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.ChatAPI;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.model.ModelPhoneContact;
import vn.lanbevan.mobo.sdk.chat.model.ModelUploadContact;
import vn.lanbevan.mobo.sdk.chat.utils.ChatUtils;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

public class LayerMenuChatContactAddFriend extends RelativeLayout {

    private final String TAG = "LayerMenuChatContactAddFriend";

    /**
     * Exactly one of these three containers is visible at a time, switched by setViewStatus.
     */
    private LinearLayout mainLayout, emptyDataLayout,contactDeny;
    /**
     * Local address-book entries with normalised numbers. fillData removes each entry that matches
     * a registered account, so after matching it holds only contacts not found among the upload
     * results.
     */
    private List<ModelPhoneContact> listModelphoneContact;
    /**
     * Registered accounts from the upload call. It stays null until a response with non-empty data
     * has been decrypted and parsed.
     */
    private List<ModelUploadContact> listModelUploadContact;

    /**
     * Codes accepted by setViewStatus; any other value leaves visibility unchanged.
     */
    private final int
            STATUS_NORMAL = 0,
            STATUS_EMPTY = 1,
            STATUS_DENY = 2;

    public LayerMenuChatContactAddFriend(Context context) {
        super(context);
        Log.d("new","LMQ LayerMenuChatContactAddFriend");
        LayoutInflater
                .from(context)
                .inflate(R.layout.sdk_mobo_menu_chat_friends_contact, this);

        initViews();
        initAction();



        // The address-book read and the upload request both run off the calling thread, so the
        // constructor returns before anything is shown. The contact list is assigned before the
        // API call starts, so it is already set when the response is matched against it.
        new Thread( new Runnable() {
            @Override
            public void run() {
                listModelphoneContact = getContactList();
                callAPIToGetInfomation();
            }
        }).start();


    }

    private void callAPIToGetInfomation() {
        // The numbers sent come from ChatUtils.getContact, a read separate from getContactList,
        // and are serialised as a JSON array.
        List<String> listContacts = ChatUtils.getContact(MoboSDK.getInstance().getActivity());

        try {
            ChatAPI.getInstance().uploadContact(Message.toJson(listContacts.toArray())
                    , new ResultListener<String>() {
                @Override
                public void onFail(String responseError) {
                    SdkUtils.hideWatingDialog();
                }

                @Override
                public void onSuccess(String responseBody) {
                    try {
                        Log.d(TAG, "uploadContact: " + responseBody);

                        // The envelope's data field carries the encrypted payload. A missing or
                        // empty payload ends the flow with only the dialog hidden, leaving the
                        // status layouts as inflated.
                        ApiResponse response = Message.GSON.fromJson(responseBody, ApiResponse.class);

                        String data = response.getData();

                        if(data == null || data.isEmpty()){
                            SdkUtils.hideWatingDialog();
                            return;

                        }

                        // The payload is RC4-decrypted with the private key held by ModelMoboChat.
                        // It is then parsed through a Gson TypeToken, because a generic List type
                        // cannot be passed as a plain class.
                        String decryptData = SecurityUtils.decryptRC4
                                (ModelMoboChat.getInstance().getPrivateKey(), data);

                        Log.d(TAG, "uploadContact: " + decryptData);

                        Type listType = new TypeToken<List<ModelUploadContact>>() {
                        }.getType();

                        List<ModelUploadContact> list = Message.GSON.fromJson
                                (decryptData, listType);

                        listModelUploadContact = list;

                        // Any exception while parsing or matching is caught below, logged, and
                        // only hides the dialog without changing the views.
                        fillData();

                    } catch (Exception e) {
                        Log.e(TAG, "uploadContact Error: " + e.getMessage());
                        SdkUtils.hideWatingDialog();
                    }
                }
            });
        } catch (Exception e) {
            // Failures thrown while serialising or sending the request also only hide the dialog.
            e.printStackTrace();
            SdkUtils.hideWatingDialog();
        }
    }

    private void fillData() {
        Log.d("LMQ","fillData start");
        // Either list being null means one source produced nothing usable, so no matching or
        // drawing happens.
        if(listModelphoneContact == null || listModelUploadContact == null){
            SdkUtils.hideWatingDialog();
        }
        else {

            // Match each uploaded username (without its 2-digit country prefix) to a local phone contact
            for (int j = 0; j < listModelUploadContact.size(); j++) {

                for (int i = 0; i < listModelphoneContact.size(); i++) {

                    // The username is brought to the same local form as getContactList produces.
                    // For example, "84912345678" loses its first two characters to give
                    // "912345678", then gains a leading zero to become "0912345678".
                    String number = ChatUtils.removeAllSpaces
                            (listModelUploadContact.get(j).getUsername().trim().substring(2));

                    number = "0" + number;

                    if (number.equals(listModelphoneContact.get(i).getPhoneNumber())) {

                        listModelUploadContact.get(j).setContactName(listModelphoneContact.get(i).getName());
                        // Removing the matched contact keeps it out of the not-registered list and
                        // stops a later account from matching it again. The break right after
                        // stops the index loop over the now shifted list.
                        listModelphoneContact.remove(i);
                        break;

                    }

                }


            }

            loadDatatoView();
        }


        Log.d("LMQ","fillData end");
    }

    /**
     * Reads every address-book contact that has a phone number and returns one ModelPhoneContact
     * per number, normalised to start with a zero. A contact with several numbers yields several
     * entries. Numbers starting with anything other than "0", "+84" or "84" are skipped.
     */
    private List<ModelPhoneContact> getContactList() {
        Log.d("LMQ","getContactList start");
        List<ModelPhoneContact> listPhoneContact = new ArrayList<>();
        ContentResolver cr = MoboSDK.getInstance().getActivity().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as a string and parsed. Only contacts with a positive
                // value get the second query, which fetches their phone rows by contact id.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // Normalize numbers to the local "0..." form
                        if (phoneNo.startsWith("0")) {

                            phoneNo = ChatUtils.removeAllSpaces(phoneNo.trim());
                            listPhoneContact.add(new ModelPhoneContact(phoneNo, name));

                        } else if (phoneNo.startsWith("+84")) {

                            // For example, "+84912345678" drops three characters to give
                            // "912345678" and becomes "0912345678". The "84" branch below does the
                            // same after dropping two characters.
                            phoneNo = ChatUtils.removeAllSpaces(phoneNo.trim().substring(3));
                            phoneNo = "0" + phoneNo;
                            listPhoneContact.add(new ModelPhoneContact(phoneNo, name));
                        } else if (phoneNo.startsWith("84")) {
                            phoneNo = ChatUtils.removeAllSpaces(phoneNo.trim().substring(2));
                            phoneNo = "0" + phoneNo;
                            listPhoneContact.add(new ModelPhoneContact(phoneNo, name));
                        }
                    }
                    pCur.close();
                }
            }
        }

        Log.d("LMQ","getContactList end");
        return listPhoneContact;
    }

    private void initAction() {

    }

    private void initViews() {
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        emptyDataLayout = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_contact_empty_view);
        contactDeny = (LinearLayout) findViewById(R.id.sdk_mobo_menu_chat_friends_contact_deny);


    }

    /**
     * Chooses the status layout from the two lists and embeds the list view that shows them.
     */
    private void loadDatatoView() {

        Log.d("LMQ","loadDatatoView start");

        if (listModelphoneContact == null || listModelUploadContact == null) {
            setViewStatus(STATUS_DENY);
        } else {

            // The empty state needs both lists empty; if either has rows, the normal layout is
            // shown.
            if (listModelphoneContact.size() <= 0 && listModelUploadContact.size() <= 0) {
                setViewStatus(STATUS_EMPTY);
            } else {
                setViewStatus(STATUS_NORMAL);
            }
            // The list view is built and added even in the empty state, where mainLayout is
            // hidden. Each call adds another child to mainLayout.
            LayerMenuChatContactAddFriendNotUseMobo
                    view = new LayerMenuChatContactAddFriendNotUseMobo(
                    MoboSDK.getInstance().getActivity(),
                    listModelphoneContact,
                    listModelUploadContact);

            mainLayout.addView(view);


        }


        // Reached on every branch, including the deny state.
        SdkUtils.hideWatingDialog();

        Log.d("LMQ","loadDatatoView end");

    }

    private void setViewStatus(int status) {
        switch (status) {
            case STATUS_NORMAL:
                mainLayout.setVisibility(VISIBLE);
                emptyDataLayout.setVisibility(GONE);
                contactDeny.setVisibility(GONE);
                break;
            case STATUS_EMPTY:
                mainLayout.setVisibility(GONE);
                emptyDataLayout.setVisibility(VISIBLE);
                contactDeny.setVisibility(GONE);
                break;
            case STATUS_DENY:
                mainLayout.setVisibility(GONE);
                emptyDataLayout.setVisibility(GONE);
                contactDeny.setVisibility(VISIBLE);
                break;
        }
    }

}
