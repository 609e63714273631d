/*
 * Keeps one shared manager that owns a single KeyboardDialog, the full-screen dialog that hosts
 * every SDK layer along with a custom on-screen keyboard and an emoticon panel. It also builds
 * stand-alone message dialogs and sends command intents to METouchService. getInstance must run
 * after MoboSDK has an activity, because the constructor builds the dialog and loads the keyboards
 * from it. Layers are shown through showLayer, which records currentLayer; the chat show methods
 * create each layer once and refresh it on later calls, and resetLayers drops those caches.
 * authorize calls MoboAPI and hands the outcome to a static Handler as a message code, and the
 * Handler picks the next layer.
 */
package vn.lanbevan.mobo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ChannelInfo;
import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.mobo.model.ModelAuthorizeDevice;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.sdk.R;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonFactory;
import vn.lanbevan.mobo.sdk.chat.adapter.EmoticonsAdapter;
import vn.lanbevan.mobo.sdk.chat.adapter.EmotionListener;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatAdminMobo;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatAdminMoboWebView;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatAssistantMobo;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeChat;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessage;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatComposeMessageListGroup;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatLocationAndContactlistFriend;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSetting;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSettingAddFriend;
import vn.lanbevan.mobo.sdk.chat.view.LayerMenuChatSettingGroup;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.mobo.view.METouchService;
import vn.lanbevan.mobo.view.InputPhoneLayer;
import vn.lanbevan.mobo.view.LayerMenuChatMain;
import vn.lanbevan.mobo.view.WelcomeView;
import vn.lanbevan.mobo.view.uis.KeyboardDialog;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.mobo.view.uis.ViewCustomKeyboard;
import vn.lanbevan.sdk.lib.ResultListener;

public class DialogManager {
    /**
     * Created by getInstance on first use; mHandler case 2 reads this field directly, so that case
     * relies on getInstance having run already.
     */
    private static DialogManager instance;
    /**
     * Cached main layer for showGameList; resetLayers either replaces it with a fresh shown layer
     * or sets it to null.
     */
    public static LayerMenuChatMain gameListLayer;
    /**
     * Most recent dialog built by ShowActionDiaLog, ShowForceActionDiaLog or
     * createChatErrorDialog; each of those calls overwrites it.
     */
    public static Dialog dialog;
    /**
     * Only showMebtn changes this, setting it to true; from then on every showLayer call also
     * calls hideMebtn.
     */
    private static boolean mebtnHidden = false;
    public static boolean layerFlag = false;
    /**
     * Turned off by hideMebtn and hideMebtnOnPause and back on by showMebtn.
     */
    public static boolean mebtnEnabled = true;
    /**
     * Shared intent for METouchService, made once by ensureIntent; each command does putExtras
     * with the key "mebtn", so the latest command value replaces the earlier one on this same
     * intent.
     */
    public static Intent mIntent = null;
    // Handles the result of the device authorization on the main thread
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Activity mActivity = MoboSDK.getInstance().getActivity();
            // arg1 codes come from authorize: 1 means a non-empty device list is in obj, 2 means
            // show phone input, 3 means show the welcome view on first SDK load.
            switch (msg.arg1) {
                case 1:
                    List<ModelAuthorizeDevice> modelKeyboardInputs;
                    modelKeyboardInputs = (List<ModelAuthorizeDevice>) msg.obj;
                    // Only the first entry of the list is used; authorize sends code 1 only when
                    // the list has at least one element, so get(0) has an element to read.
                    ModelMoboUserInfo.getInstance().setUserPhoneNo(modelKeyboardInputs.get(0).getPhone());
                    ModelMoboUserInfo.getInstance().setUserId(modelKeyboardInputs.get(0).getMoboId());
                    ModelMoboUserInfo.getInstance().setUserAccessToken(modelKeyboardInputs.get(0).getAccessToken());
                    ModelMoboUserInfo.getInstance().setUserFullName(modelKeyboardInputs.get(0).getFullName());
                    ModelMoboUserInfo.getInstance().setUserActive(modelKeyboardInputs.get(0).isActive());
                    // Persists the five fields just set on the user singleton.
                    ModelMoboUserInfo.getInstance().syncDB();
                    DialogManager.getInstance().handleLayerEvent(new WelcomeView(mActivity.getApplicationContext()));
                    break;
                case 2:
                    instance.showLayer(new InputPhoneLayer(mActivity, "", ""));
                    break;
                case 3:
                    DialogManager.getInstance().handleLayerEvent(new WelcomeView(mActivity));
                    break;
                default:
                    break;
            }
        }
    };
    private LayerMenuChatAssistantMobo assistantLayer;
    private Dialog errorDialog;
    /**
     * Last layer passed to showLayer; hideKeyboard, hideEmoticons, showEmoticons, resetLayers and
     * showCurrentDialog all act on it.
     */
    private BaseLayer currentLayer;
    private boolean debugMode = false;

    /**
     * Found inside keyboardDialog, so it must be looked up again whenever that dialog is replaced,
     * as rebuildKeyboardDialog does through initKeyboard.
     */
    private ViewCustomKeyboard keyboardView;
    /**
     * toggleCase and toggleCharacterKeyboard compare the shown keyboard to these fields by
     * reference, so any method that creates a new Keyboard stores it back into the matching field
     * before showing it.
     */
    private Keyboard defaultKeyboard;
    private Keyboard lowercaseKeyboard;
    private Keyboard uppercaseKeyboard;
    private Keyboard numberKeyboard;
    private Keyboard characterKeyboard;
    /**
     * Loaded once in initAnimation and reused by switchKeyboard each time the keyboard slides in.
     */
    private Animation slideInAnimation;
    /**
     * Single dialog that hosts all layers; showLayer swaps its content, hideDialog hides it and
     * destroyDialog dismisses it.
     */
    private KeyboardDialog keyboardDialog;
    private LayerMenuChatAdminMobo adminChatLayer;
    private LayerMenuChatComposeChat composeChatLayer;
    private LayerMenuChatComposeMessage composeMessageLayer;
    LayerMenuChatLocationAndContactlistFriend contactListLayer;
    LayerMenuChatSetting chatSettingLayer;
    LayerMenuChatSettingGroup groupSettingLayer;
    LayerMenuChatSettingAddFriend addFriendLayer;
    private LayerMenuChatAdminMoboWebView adminWebViewLayer;
    private LayerMenuChatComposeMessageListGroup groupMessageListLayer;

    /**
     * Receives events from the KeyboardActionHandler attached in initKeyboard and turns special
     * key tags into keyboard changes.
     */
    private ResultListener<MessageEvent> resultListener = new ResultListener<MessageEvent>() {

        @Override
        public void onSuccess(MessageEvent messageEvent) {
            handleEvent(messageEvent);
        }

        public void handleEvent(MessageEvent messageEvent) {
            // Tag 4 hides the keyboard, 5 switches letter case, 6 shows numbers and 7 switches
            // between numbers and symbols; any other tag does nothing.
            switch (messageEvent.getTag()) {
                case 4:
                    hideKeyboard();
                    break;
                case 5:
                    toggleCase();
                    break;
                case 6:
                    showNumberKeyboard();
                    break;
                case 7:
                    toggleCharacterKeyboard();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFail(String message) {
            MoboLogger.getInstance().error("GuiManager","onFail: " +  message);

        }
    };

    /**
     * Set by initEmoticons; showEmoticons reads it for the dp conversion, so it stays null until
     * initEmoticons has run.
     */
    Activity mActivity;
    ViewPager viewPager;
    LinearLayout indicatorLayout;
    LinearLayout emoticonLayout;
    private EmotionListener emotionListener;
    /**
     * Indexed by the same page position as EmoticonFactory.EMOTIONS_SMILE, so entry i pairs a key
     * with its drawable id.
     */
    List<Integer> emoticonResIds;
    EmoticonsAdapter emoticonsAdapter;

    /**
     * Each emoticon view carries its position as an Integer tag; the click sends the matching key
     * and resource id to the listener and is ignored when no listener is set.
     */
    View.OnClickListener emoticonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            if (emotionListener != null) {
                String key = EmoticonFactory.EMOTIONS_SMILE[pos];
                int res = emoticonResIds.get(pos);
                emotionListener.onClick(key, res);
            }
        }
    };

    /**
     * Multiplies by screen density and truncates toward zero; for example 12 dp at density 1.5
     * gives 18 px, and 162 dp at density 2.75 gives 445 px (445.5 truncated).
     */
    public static int dpToPx(Context context, float dp)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }


    /**
     * Stored under "mobo_language"; getLanguage and initDefaultLanguage read the same key.
     */
    private void saveLanguage(int lang) {
        PreferenceStore.getInstance().updateIntPreference("mobo_language", lang);
    }


    /**
     * The dialog has to exist before initKeyboard runs, because initKeyboard finds keyboard_view
     * inside it; both steps use MoboSDK's current activity.
     */
    private DialogManager() {
        keyboardDialog = new KeyboardDialog(MoboSDK.getInstance().getActivity());
        initKeyboard(MoboSDK.getInstance().getActivity());
    }

    /**
     * Loads all five layouts and starts on defaultKeyboard; key actions go to
     * KeyboardActionHandler, which reports special keys through resultListener.
     */
    private void initKeyboard(Activity activity) {
        defaultKeyboard = new Keyboard(activity, R.xml.sdk_mobo_keyboard);
        lowercaseKeyboard = new Keyboard(activity, R.xml.sdk_mobo_keyboard_lowercase);
        uppercaseKeyboard = new Keyboard(activity, R.xml.sdk_mobo_keyboard_uppercase);
        numberKeyboard = new Keyboard(activity, R.xml.sdk_mobo_keyboard_number);
        characterKeyboard = new Keyboard(activity, R.xml.sdk_mobo_keyboard_character);
        keyboardView = (ViewCustomKeyboard) keyboardDialog.findViewById(R.id.keyboard_view);
        keyboardView.setKeyboard(defaultKeyboard);
        keyboardView.setOnKeyboardActionListener(new KeyboardActionHandler(keyboardDialog, resultListener));
        initAnimation(activity);
    }

    private void initAnimation(Activity activity) {
        slideInAnimation = AnimationUtils.loadAnimation(activity, R.anim.sdk_mobo_slide_in_bottom);
    }

    /**
     * Later calls return the same object, so the dialog and keyboards stay bound to the activity
     * that was current on the first call until rebuildKeyboardDialog replaces them.
     */
    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Creates the intent only once, so later calls keep the activity that was current when it was
     * first built.
     */
    public static void ensureIntent(){
        if(mIntent == null){
            mIntent = new Intent(MoboSDK.getInstance().getActivity(), METouchService.class);
        }
    }

    /**
     * With a connection it authorizes with isFirstLoadSDK false, so an empty result shows phone
     * input. Without one it shows a report dialog whose button calls this method again, so the
     * prompt repeats until the connection check passes.
     */
    public void loadWithRetry(final boolean inGame) {
        if (SdkUtils.checkConn(MoboSDK.getInstance().getActivity())) {
            authorize(inGame, false);
        } else {
            Activity mActivity = MoboSDK.getInstance().getActivity();
            String title = mActivity.getResources().getString(R.string.common_title_report);
            String TryAgain = mActivity.getResources().getString(R.string.error_dialog_button_try_again);
            String mesg = mActivity.getResources().getString(R.string.error_dialog_network_fail);
            new MessageDialog(MoboSDK.getInstance().getActivity(), title, mesg, TryAgain, new MessageDialog.ButtonListener() {
                @Override
                public void onDialogResult(MessageDialog messageDialog, int i, int i1) {
                    loadWithRetry(inGame);

                }
            }).show();
        }
    }
    /**
     * Cancelable full-screen translucent dialog with two buttons; nothing here dismisses it on
     * click, so the caller's listeners must do that, for example through the returned dialog or
     * the static field.
     */
    public Dialog ShowActionDiaLog(String title, String message, String button1, String button2, View.OnClickListener button1Listener, View.OnClickListener button2Listener) {
        Activity mActivity = MoboSDK.getInstance().getActivity();
        dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        dialog.setContentView(R.layout.sdk_mobo_dialog_action);
        dialog.setCancelable(true);

        TextView tvTitle = ((TextView) dialog.findViewById(R.id.tvMoboDialogTitle));
        TextView tvMessage = ((TextView) dialog.findViewById(R.id.tvDialogMessage));

        TextView tvClose = ((TextView) dialog.findViewById(R.id.btnMoboDialog1));

        TextView tvAction = ((TextView) dialog.findViewById(R.id.btnMoboDialog2));

        tvTitle.setText(title);
        tvMessage.setText(message);
        tvClose.setText(button1);
        tvAction.setText(button2);
        tvClose.setOnClickListener(button1Listener);
        tvAction.setOnClickListener(button2Listener);
        dialog.show();
        return dialog;
    }
    /**
     * Not cancelable, so the back key cannot close it; only the single button's listener can act
     * on it.
     */
    public Dialog ShowForceActionDiaLog(String title, String message, String button1,View.OnClickListener button1Listener) {
        Activity mActivity = MoboSDK.getInstance().getActivity();
        dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        dialog.setContentView(R.layout.sdk_mobo_dialog_action_force_update);
        dialog.setCancelable(false);

        TextView tvTitle = ((TextView) dialog.findViewById(R.id.tvMoboDialogTitleForeUpdate));
        TextView tvMessage = ((TextView) dialog.findViewById(R.id.tvDialogMessageForceUpdate));

        TextView tvClose = ((TextView) dialog.findViewById(R.id.btnMoboDialog1ForceUpdate));

        tvTitle.setText(title);
        tvMessage.setText(message);
        tvClose.setText(button1);

        tvClose.setOnClickListener(button1Listener);
        dialog.show();
        return dialog;
    }

    /**
     * Three-option menu for a chat item; as with the action dialog, the listeners are responsible
     * for closing it.
     */
    public Dialog createChatErrorDialog(View.OnClickListener retryListener, View.OnClickListener deleteListener, View.OnClickListener destroyListener) {
        Activity mActivity = MoboSDK.getInstance().getActivity();
        dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.sdk_mobo_dialog_chat_error_menu);
        dialog.setCancelable(true);
        TextView tvRetry = ((TextView) dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_retry));
        TextView tvDelete = ((TextView) dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_delete));
        TextView tvDestroy = ((TextView) dialog.findViewById(R.id.sdk_mobo_dialog_chat_error_tv_destroy));
        tvRetry.setOnClickListener(retryListener);
        tvDelete.setOnClickListener(deleteListener);
        tvDestroy.setOnClickListener(destroyListener);
        dialog.show();
        return dialog;
    }

    /**
     * Receives both emoticon clicks and the delete button from the panel set up in initEmoticons;
     * null turns both off.
     */
    public void setEmotionListener(EmotionListener emotionListener) {
        this.emotionListener = emotionListener;
    }

    /**
     * Does nothing while SdkUtils.useCache is true. The keyboard is hidden before currentLayer
     * changes, so the reset in hideKeyboard applies to the outgoing layer. The flag set at the end
     * is what canShowLayer checks.
     */
    public void showLayer(BaseLayer layer) {
        if (!SdkUtils.useCache) {
            hideKeyboard();
            if (mebtnHidden)
                hideMebtn();
            this.currentLayer = layer;
            keyboardDialog.setContentLayer(layer);
            keyboardDialog.show();
            BaseLayer.showLayerFlag = true;
        }
    }

    /**
     * In game, the device is checked through MoboAPI with the stored access token, using an empty
     * string when none is stored; outside the game the phone input layer is shown right away on
     * the calling thread.
     */
    public void authorize(final boolean inGame, final boolean isFirstLoadSDK) {
        final Activity mActivity;

        mActivity = MoboSDK.getInstance().getActivity();
        if (inGame) {
            String amoboId = ModelMoboUserInfo.getInstance().getUserAccessToken();
            if (amoboId == null)
                amoboId = "";
            MoboAPI.getInstance().authorizeDevice(amoboId, new ResultListener<String>() {

                @Override
                public void onSuccess(String data) {
                    // Uses the SDK library Message type, written out in full because
                    // android.os.Message is imported for the handler.
                    vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message.fromJson(data, vn.lanbevan.sdk.lib.Message.class);
                    List<ModelAuthorizeDevice> modelKeyboardInputs = null;
                    if (message != null) {
                        // A list is extracted only when the code is "500010" and data is present;
                        // a null message, any other code, missing data or an empty list all end in
                        // the fallback branch.
                        if ("500010".equals(message.getCode())) {
                            if (message.getData() != null) {
                                modelKeyboardInputs = (List<ModelAuthorizeDevice>) message.getDataObject(new TypeToken<List<ModelAuthorizeDevice>>() {
                                }.getType());
                            }
                        }
                    }
                    // Results are handed to mHandler instead of touching views here, so the layer
                    // changes run on the handler's thread rather than the callback's.
                    Message msg = new Message();
                    if (modelKeyboardInputs != null && modelKeyboardInputs.size() > 0) {
                        // Update user info in DB
                        msg.arg1 = 1;
                        msg.obj = modelKeyboardInputs;
                        mHandler.sendMessage(msg);
                    } else {
                        // Show the welcome view on first load, else the input phone layer
                        if (isFirstLoadSDK) {
                            msg.arg1 = 3;
                        } else {
                            msg.arg1 = 2;
                        }
                        mHandler.sendMessage(msg);

                    }
                }

                @Override
                public void onFail(String s) {
                    // On failure no layer is shown; the keyboard and the mebtn are both hidden
                    // instead.
                    MoboLogger.getInstance().error("GuiManager", "Authorize device onFail: " + s);
                    DialogManager.getInstance().hideKeyboard();
                    DialogManager.getInstance().hideMebtn();
                }
            });
        } else {
            DialogManager.getInstance().showLayer(new InputPhoneLayer(mActivity, "", ""));
        }
    }


    /**
     * Returned without being shown, so the caller calls show; showGetHttpFail keeps the result and
     * shows it again later. The button cancels the dialog.
     */
    public Dialog createOkDialog(String messageBody, String title, String button) {

        Activity mActivity = MoboSDK.getInstance().getActivity();
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        dialog.setContentView(R.layout.sdk_mobo_dialog_ok);
        dialog.setCancelable(true);

        TextView tvTitle = ((TextView) dialog.findViewById(R.id.tvMoboDialogTitle));
        TextView tvMessage = ((TextView) dialog.findViewById(R.id.tvDialogMessage));

        TextView tvClose = ((TextView) dialog.findViewById(R.id.well_come_text_header));

        tvTitle.setText(title);
        tvMessage.setText(messageBody);
        tvClose.setText(button);
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        return dialog;
    }

    /**
     * _type -1 creates or refreshes the layer and opens GM support without calling showLayer; any
     * other value selects that tab and shows it. An existing layer is reset only for type 1, and
     * every call refreshes its data.
     */
    public void showGameList(int _type) {
        if (gameListLayer == null) {
            gameListLayer = new LayerMenuChatMain(MoboSDK.getInstance().getActivity(), 1);
        } else if (_type == 1) {
            gameListLayer.resetView();
        }
        gameListLayer.refreshData();
        if (_type == -1)
            gameListLayer.goToGMSupport();
        else {
            gameListLayer.selectTab(_type);
            DialogManager.getInstance().showLayer(gameListLayer);
        }
    }

    /**
     * type matters only when the layer is first created; later calls ignore it and just reload the
     * data.
     */
    public void showContactList(int type) {
        if (contactListLayer == null) {
            contactListLayer = new LayerMenuChatLocationAndContactlistFriend(MoboSDK.getInstance().getActivity(), type);
        } else {
            contactListLayer.initData();
        }
        DialogManager.getInstance().showLayer(contactListLayer);
    }

    /**
     * 0 selects the default layout and any other value the lowercase one; a new Keyboard is stored
     * each time, and the slide-in runs only when the view is GONE.
     */
    public void switchKeyboard(int type) {
        if (type == 0) {
            defaultKeyboard = new Keyboard(MoboSDK.getInstance().getActivity(), R.xml.sdk_mobo_keyboard);
            keyboardView.setKeyboard(defaultKeyboard);
        } else {
            lowercaseKeyboard = new Keyboard(MoboSDK.getInstance().getActivity(), R.xml.sdk_mobo_keyboard_lowercase);//cài dat bang phim nhap text chu cai nho
            keyboardView.setKeyboard(lowercaseKeyboard);
        }
        if (keyboardView.getVisibility() == View.GONE) {
            keyboardView.showWithAnimation(slideInAnimation);//thuc hien hieu ung chuyen bang phim
        }
    }

    /**
     * 0 sets Vietnamese and 1 English on the device info, ChannelInfo and the resource locale; any
     * other id changes none of these but is still saved and the remaining steps still run. The
     * cached layers are then reset, so they are built again on their next show.
     */
    public void changeLanguage(int languageId) {
        Bundle bDeviceInfo = PhoneInformation.getInstance().getDeviceInfo();
        if (languageId == 0) {
            bDeviceInfo.putString("lang", "vi");
            ChannelInfo.getInstance().setLanguage("vi");
            Configuration conf = new Configuration();
            conf.locale = new Locale("vi");
            MoboSDK.getInstance().getActivity().getBaseContext().getResources().updateConfiguration(conf,
                    MoboSDK.getInstance().getActivity().getBaseContext().getResources().getDisplayMetrics());
        } else if (languageId == 1) {
            bDeviceInfo.putString("lang", "en");
            ChannelInfo.getInstance().setLanguage("en");
            Configuration conf = new Configuration();
            conf.locale = new Locale("en");
            MoboSDK.getInstance().getActivity().getBaseContext().getResources().updateConfiguration(conf,
                    MoboSDK.getInstance().getActivity().getBaseContext().getResources().getDisplayMetrics());
        }
        saveLanguage(languageId);
        MoboAPI.getInstance().setParams(bDeviceInfo);
        String userAccessToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
        String userId = ModelMoboUserInfo.getInstance().getUserId();
        MoboSDK.getInstance().setJsonForPaymentCallback(userAccessToken, userId);
        resetLayers();
    }


    /**
     * Stops METouchService with a fresh explicit intent, which stops it by component whatever
     * intent started it, then dismisses the dialog; the field keeps the dismissed dialog.
     */
    public void destroyDialog() {
        if (keyboardDialog != null) {
            MoboSDK.getInstance().getActivity().stopService(new Intent(MoboSDK.getInstance().getActivity(), METouchService.class));
            keyboardDialog.dismiss();
        }
    }

    /**
     * Country data is persisted through PreferenceStore under fixed keys, and the paired getters
     * read the same keys.
     */
    public void setCountryFlag(String flag) {
        PreferenceStore.getInstance().updateStringPreference("country_flag", flag);
    }

    public void setCountry(String country) {
        PreferenceStore.getInstance().updateStringPreference("country", country);
    }

    public void setCountryCode(String code) {
        PreferenceStore.getInstance().updateStringPreference("country_code", code);
    }

    public String getCountryCode() {
        return PreferenceStore.getInstance().getStringPreference("country_code");
    }

    /**
     * The mebtn comes back before the dialog hides; hide runs on the UI thread and keeps the
     * dialog so showCurrentDialog can bring it back.
     */
    public void hideDialog() {
        showMebtn();
        if (keyboardDialog != null) {
            MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    keyboardDialog.hide();
                }
            });
        }
    }

    public String getCountryFlag() {
        return PreferenceStore.getInstance().getStringPreference("country_flag");
    }

    /**
     * Runs only when a dialog exists; the old one is dismissed and a new one is built with fresh
     * keyboards, but the emoticon views stay bound to the old dialog until initEmoticons runs
     * again.
     */
    public void rebuildKeyboardDialog() {
        if (keyboardDialog != null) {
            keyboardDialog.dismiss();
            keyboardDialog = new KeyboardDialog(MoboSDK.getInstance().getActivity());
            initKeyboard(MoboSDK.getInstance().getActivity());
        }
    }

    public void resetLayers() {
        // When the game list is the visible current layer it is closed and replaced at once with a
        // new TYPE_GAME_LIST layer that is shown; otherwise the cache is just cleared.
        if(getInstance().getCurrentLayer() !=null && getInstance().getCurrentLayer().name.equals("layerGameList") && getInstance().getCurrentLayer().isShown()){
            getInstance().getCurrentLayer().closeButtonPressed();
            gameListLayer = new LayerMenuChatMain(MoboSDK.getInstance().getActivity(), LayerMenuChatMain.TYPE_GAME_LIST);
            getInstance().showLayer(gameListLayer);
        }else
            gameListLayer = null;
        // Clearing these makes the next show call for each layer build it again instead of calling
        // initData.
        composeMessageLayer = null;
        composeChatLayer = null;
        adminChatLayer = null;
        assistantLayer = null;
        contactListLayer = null;
        chatSettingLayer = null;
        groupSettingLayer = null;
        addFriendLayer = null;
        groupMessageListLayer = null;
    }

    public BaseLayer getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Same pattern as the following show methods: build the layer on first use, call initData on
     * later uses to reload it, then show it.
     */
    public void showComposeMessage() {
        if (composeMessageLayer == null) {
            composeMessageLayer = new LayerMenuChatComposeMessage(MoboSDK.getInstance().getActivity());
        } else {
            composeMessageLayer.initData();
        }
        DialogManager.getInstance().showLayer(composeMessageLayer);
    }

    public void showComposeChat() {
        if (composeChatLayer == null) {
            composeChatLayer = new LayerMenuChatComposeChat(MoboSDK.getInstance().getActivity());
        } else {
            composeChatLayer.initData();

        }
        DialogManager.getInstance().showLayer(composeChatLayer);
    }

    public void showAdminChat() {
        if (adminChatLayer == null) {
            adminChatLayer = new LayerMenuChatAdminMobo(MoboSDK.getInstance().getActivity());
        } else {
            adminChatLayer.initData();
        }
        DialogManager.getInstance().showLayer(adminChatLayer);
    }

    public void showAssistantChat() {
        if (assistantLayer == null) {
            assistantLayer = new LayerMenuChatAssistantMobo(MoboSDK.getInstance().getActivity());
        } else {
            assistantLayer.initData();
        }
        DialogManager.getInstance().showLayer(assistantLayer);
    }

    public void showChatSetting() {

        if (chatSettingLayer == null) {
            chatSettingLayer = new LayerMenuChatSetting(MoboSDK.getInstance().getActivity());
        } else {
            chatSettingLayer.initData();
        }

        DialogManager.getInstance().showLayer(chatSettingLayer);
    }

    public void showGroupSetting() {
        if (groupSettingLayer == null) {
            groupSettingLayer = new LayerMenuChatSettingGroup(MoboSDK.getInstance().getActivity());
        } else {
            groupSettingLayer.initData();
        }

        DialogManager.getInstance().showLayer(groupSettingLayer);
    }

    public void showAddFriend() {
        if (addFriendLayer == null) {
            addFriendLayer = new LayerMenuChatSettingAddFriend(MoboSDK.getInstance().getActivity());
        } else {
            addFriendLayer.initData();
        }

        DialogManager.getInstance().showLayer(addFriendLayer);
    }

    /**
     * adminWebViewLayer is not cleared by resetLayers, so it is reused after a language change.
     */
    public void showAdminWebView() {
        if (adminWebViewLayer == null) {
            adminWebViewLayer = new LayerMenuChatAdminMoboWebView(MoboSDK.getInstance().getActivity());
        } else {
            adminWebViewLayer.initData();
        }

        DialogManager.getInstance().showLayer(adminWebViewLayer);
    }

    public void showGroupMessageList() {
        if (groupMessageListLayer == null) {
            groupMessageListLayer = new LayerMenuChatComposeMessageListGroup(MoboSDK.getInstance().getActivity());
        } else {
            groupMessageListLayer.initData();
        }

        DialogManager.getInstance().showLayer(groupMessageListLayer);
    }

    /**
     * Compared by reference; from lowercase it goes to uppercase and from any other layout to
     * lowercase, so default, then lowercase, then uppercase, then lowercase again.
     */
    public void toggleCase() {
        if (keyboardView.getKeyboard() == lowercaseKeyboard) {
            keyboardView.setKeyboard(uppercaseKeyboard);
        } else {
            keyboardView.setKeyboard(lowercaseKeyboard);
        }
    }

    /**
     * Stores the new instance in numberKeyboard so the reference check in toggleCharacterKeyboard
     * still matches what is shown.
     */
    public void showNumberKeyboard() {
        numberKeyboard = new Keyboard(MoboSDK.getInstance().getActivity(), R.xml.sdk_mobo_keyboard_number);
        keyboardView.setKeyboard(numberKeyboard);
    }

    /**
     * Number switches to character; any other layout, including character, goes to number.
     */
    public void toggleCharacterKeyboard() {
        if (keyboardView.getKeyboard() == numberKeyboard) {
            keyboardView.setKeyboard(characterKeyboard);
        } else {
            keyboardView.setKeyboard(numberKeyboard);
        }
    }

    /**
     * The slide-out plays only if the view is visible, but the current layer is always reset with
     * moveViewUp(-1), even when the keyboard was already hidden.
     */
    public void hideKeyboard() {
        if (keyboardView.getVisibility() == View.VISIBLE) {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(MoboSDK.getInstance().getActivity(), R.anim.sdk_mobo_slide_out_bottom);
            keyboardView.hideWithAnimation(slideOutAnimation);
        }
        BaseLayer layer = DialogManager.getInstance().getCurrentLayer();
        if(layer != null){
            layer.moveViewUp(-1);
        }
    }

    public KeyboardDialog getKeyboardDialog() {
        return this.keyboardDialog;
    }

    /**
     * True only when no layer has been flagged as shown and the cache mode is off.
     */
    public boolean canShowLayer() {
        return !(BaseLayer.showLayerFlag) && !SdkUtils.useCache;
    }


    /**
     * Sets the service's static display mode to 2 and then delivers a "hideMebtn" command through
     * startService, which passes the intent to the running service. This method does not check for
     * a null activity, unlike startRecord and showMebtn.
     */
    public void hideMebtn() {
        mebtnEnabled = false;
        METouchService.displayMode = 2;
        Bundle bundle = new Bundle();
        bundle.putString("mebtn", "hideMebtn");


        ensureIntent();
        mIntent.putExtras(bundle);
        MoboSDK.getInstance().getActivity().startService(mIntent);
    }
    /**
     * Same as hideMebtn except for the command string sent.
     */
    public void hideMebtnOnPause() {
        mebtnEnabled = false;
        METouchService.displayMode = 2;
        Bundle bundle = new Bundle();
        bundle.putString("mebtn", "hideMebtnonPause");
        ensureIntent();
        mIntent.putExtras(bundle);
        MoboSDK.getInstance().getActivity().startService(mIntent);
    }
    public void stopMebtnService(){
        ensureIntent();
        MoboSDK.getInstance().getActivity().stopService(mIntent);
    }

    /**
     * Skipped silently when no activity is available; otherwise a "start_record" command goes to
     * the service.
     */
    public void startRecord() {

        if (MoboSDK.getInstance().getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("mebtn", "start_record");


            ensureIntent();
            mIntent.putExtras(bundle);
            MoboSDK.getInstance().getActivity().startService(mIntent);
        }
    }

    /**
     * Skipped silently when no activity is available; otherwise a "stop_record" command goes to
     * the service.
     */
    public void stopRecord() {

        if (MoboSDK.getInstance().getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("mebtn", "stop_record");


            ensureIntent();
            mIntent.putExtras(bundle);
            MoboSDK.getInstance().getActivity().startService(mIntent);
        }
    }

    /**
     * The flags and display mode 1 are set even when there is no activity; only the intent is
     * skipped in that case.
     */
    public void showMebtn() {
        mebtnHidden = true;
        mebtnEnabled = true;
        METouchService.displayMode = 1;
        if (MoboSDK.getInstance().getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("mebtn", "showMebtn");


            ensureIntent();
            mIntent.putExtras(bundle);
            MoboSDK.getInstance().getActivity().startService(mIntent);
        }
    }
    /**
     * Must run after keyboardDialog exists and before showEmoticons, which depends on
     * emoticonLayout and mActivity being set here.
     */
    public void initEmoticons() {
        mActivity = MoboSDK.getInstance().getActivity();
        emoticonLayout = (LinearLayout) keyboardDialog.findViewById(R.id.emoticon_layout);
        viewPager = (ViewPager) keyboardDialog.findViewById(R.id.chat_footer_viewpager_emotion);
        emoticonResIds = EmoticonFactory.getListEmotionsResId();
        emoticonsAdapter = new EmoticonsAdapter(mActivity, emoticonResIds, viewPager, emoticonClickListener);
        viewPager.setAdapter(emoticonsAdapter);

        indicatorLayout = (LinearLayout) keyboardDialog.findViewById(R.id.chat_footer_layout_indicator);
        // Clearing first keeps repeated calls from adding a second row of dots.
        indicatorLayout.removeAllViews();
        // One 12 dp square dot per adapter page, with 5 px side margins because setMargins takes
        // pixels; dot 0 starts highlighted.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                DialogManager.dpToPx(mActivity, 12), DialogManager.dpToPx(mActivity, 12));
        layoutParams.setMargins(5, 0, 5, 0);
        for (int i = 0; i < emoticonsAdapter.getCount(); i++) {
            View view = new View(mActivity);
            view.setLayoutParams(layoutParams);
            view.setBackgroundResource(i == 0 ? R.drawable.sdk_mobo_ico_chat_slider_down : R.drawable.sdk_mobo_ico_chat_slider_up);
            indicatorLayout.addView(view);
        }
        // On each page change, only the dot whose index equals the new page uses the highlighted
        // drawable.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pos) {
                for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                    indicatorLayout.getChildAt(i).setBackgroundResource(pos == i ? R.drawable.sdk_mobo_ico_chat_slider_down : R.drawable.sdk_mobo_ico_chat_slider_up);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // The delete button only notifies the listener; removing text is left to that listener.
        keyboardDialog.findViewById(R.id.chat_footer_icon_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (emotionListener != null) {
                    emotionListener.onDelClick();
                }
            }
        });
    }

    /**
     * Raises the current layer by 162 dp to make room for the panel; both initEmoticons and a
     * current layer are required first.
     */
    public void showEmoticons() {
        emoticonLayout.setVisibility(View.VISIBLE);
        getCurrentLayer().moveViewUp(dpToPx(mActivity, 162));
    }

    public void hideEmoticons() {

        // The view is set to GONE before the slide-out animation starts.
        if (emoticonLayout != null && emoticonLayout.getVisibility() == View.VISIBLE) {
            Animation slideOutAnimation = AnimationUtils.loadAnimation(MoboSDK.getInstance().getActivity(), R.anim.sdk_mobo_slide_out_bottom);
            emoticonLayout.setVisibility(View.GONE);
            emoticonLayout.startAnimation(slideOutAnimation);
        }
        BaseLayer layer = DialogManager.getInstance().getCurrentLayer();
        if(layer != null){
            layer.moveViewUp(-1);
        }
    }

    /**
     * Returns the id saved by saveLanguage, where changeLanguage maps 0 to Vietnamese and 1 to
     * English.
     */
    public int getLanguage() {
        return PreferenceStore.getInstance().getIntPreferenceOrZero("mobo_language");
    }

    /**
     * A stored -1 counts as no choice yet; the mobosdk_lang resource then picks the language,
     * where "vi" gives 0 and any other value gives 1, and the method returns true.
     */
    public Boolean initDefaultLanguage() {
        if(PreferenceStore.getInstance().getIntPreference("mobo_language") == -1){
            String default_lang = MoboSDK.getInstance().getActivity().getString(R.string.mobosdk_lang);
            DialogManager.getInstance().changeLanguage("vi".equals(default_lang)?0:1);
            return true;
        }
        return false;
    }

    public boolean isPrefixCountryCodeOn() {
        boolean isOn = false;
        String prefixIsOn = MoboSDK.getInstance().getActivity().getString(R.string.mobosdk_prefix_contry_code_on_or_off);
        try {
            // parseBoolean gives true only when the resource reads "true", ignoring case; any
            // other text gives false.
            isOn = Boolean.parseBoolean(prefixIsOn);
        } catch (Exception e) {
            MoboLogger.getInstance().error("GuiManager","getOnOffPrefixCountryCode Error: " + e.getMessage());

        }
        return isOn;
    }

    public void resizeLayer(float widthMenu, float heightMenu, float posLeftMenu, float posTopMenu) {
        keyboardDialog.resizeWithRatio(widthMenu, heightMenu, posLeftMenu, posTopMenu);
    }

    /**
     * Shows the last layer again, for example after hideDialog; any exception is logged instead of
     * thrown.
     */
    public void showCurrentDialog() {
        if (currentLayer != null) {
            try {
                showLayer(currentLayer);
            } catch (Exception e) {
                MoboLogger.getInstance().error("GuiManager","showCurrentDialog Error: " + e.getMessage());
            }
        }
    }

    /**
     * Runs on the UI thread and reuses one error dialog, creating it on the first failure and
     * showing it again only when it is not already on screen.
     */
    public void showGetHttpFail() {
        MoboSDK.getInstance().getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (errorDialog == null) {
                    Resources resources = MoboSDK.getInstance().getActivity().getResources();
                    errorDialog = DialogManager.getInstance().createOkDialog(resources.getString(R.string.error_dialog_network_fail), resources.getString(R.string.common_title_report), resources.getString(R.string.common_title_ok));
                    errorDialog.show();
                } else if (!errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }
        });
    }

    /**
     * Same layout and close behavior as createOkDialog, but it is shown immediately and not
     * returned, so the caller cannot dismiss it.
     */
    public void showOKDialog(String message, String title, String ok) {
        Activity mActivity = MoboSDK.getInstance().getActivity();
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        dialog.setContentView(R.layout.sdk_mobo_dialog_ok);
        dialog.setCancelable(true);

        TextView tvTitle = ((TextView) dialog.findViewById(R.id.tvMoboDialogTitle));
        TextView tvMessage = ((TextView) dialog.findViewById(R.id.tvDialogMessage));
        TextView tvClose = ((TextView) dialog.findViewById(R.id.well_come_text_header));
        tvTitle.setText(title);
        tvMessage.setText(message);
        tvClose.setText(ok);
        tvClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }


    public void handleLayerEvent(WelcomeView welcomeView) {
    }

    /**
     * Flips the debug mode flag.
     */
    public void toggleDebug() {
        debugMode = !debugMode;
    }
}
