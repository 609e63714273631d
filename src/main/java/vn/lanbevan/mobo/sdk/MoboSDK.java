/*
 * Drives a game SDK's start-up chain and forwards the host activity's lifecycle to its dialogs,
 * chat connection and trackers. initMoboSDK (or runMoboSDK) loads the domain URLs and posts code
 * 122 to the static handler. From there the chain runs checkConnectionAndInit, then
 * collectDeviceInformation and the advertising-id callback, then checkNtpTime, then
 * sendDeviceInformation, and finally posts code 116, which runs checkLoginStatus. Each failing
 * step posts its own code (114, 115) so the handler can show a retry dialog. The payment and event
 * libraries report back through onSdkNotify into doAction. State is shared through static fields
 * (mActivity, gameInfo, daoSession), the singleton's deviceInfo Bundle and SdkUtils flags. Because
 * most methods dereference mActivity without a check, an init or lifecycle call that sets it must
 * come first.
 */
package vn.lanbevan.mobo.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.facebook.FacebookHelper;
import vn.lanbevan.mobo.model.AvatarInfo;
import vn.lanbevan.mobo.model.ChannelInfo;
import vn.lanbevan.mobo.model.DeviceIdentity;
import vn.lanbevan.mobo.model.ModelDomain;
import vn.lanbevan.mobo.model.ModelGeoLocation;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.model.ModelNTP;
import vn.lanbevan.mobo.model.ModelNotificationSettings;
import vn.lanbevan.mobo.model.ServerInitData;
import vn.lanbevan.mobo.sdk.chat.db.DAO.DAOMaster;
import vn.lanbevan.mobo.sdk.chat.db.DAO.DAOSession;
import vn.lanbevan.mobo.sdk.chat.management.ModelManagement;
import vn.lanbevan.mobo.sdk.chat.model.ModelMoboChat;
import vn.lanbevan.mobo.sdk.chat.service.ReceiverNetworkConnectStateForConnectSmartFox;
import vn.lanbevan.mobo.sdk.chat.service.SmartfoxService;
import vn.lanbevan.mobo.showlogwindown.LogWindowManager;
import vn.lanbevan.mobo.util.AppUtils;
import vn.lanbevan.mobo.util.ConfigManager;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.PhoneInformation;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.mobo.view.ActiveAccountView;
import vn.lanbevan.mobo.view.BaseLayer;
import vn.lanbevan.mobo.view.GuestInputPhoneLayer;
import vn.lanbevan.mobo.view.InputPhoneLayer;
import vn.lanbevan.mobo.view.LevelUpgradeView;
import vn.lanbevan.mobo.view.METouchService;
import vn.lanbevan.mobo.view.uis.MessageDialog;
import vn.lanbevan.paymentsdk.Payment;
import vn.lanbevan.sdk.event.mtsdk.MTSDK;
import vn.lanbevan.sdk.lib.Logger;
import vn.lanbevan.sdk.lib.OnSdkNotify;
import vn.lanbevan.sdk.lib.Preference;
import vn.lanbevan.sdk.lib.ResultListener;
import vn.lanbevan.sdk.lib.SecurityUtils;

@SuppressLint("NewApi")
@TargetApi(19)
public class MoboSDK implements OnSdkNotify {
    /**
     * Set by setupDatabase, which initMoboSDK calls; getDaoSession returns null until then, and
     * each later init replaces the session.
     */
    private static DAOSession daoSession;
    /**
     * Created lazily by getInstance. The handler and several callbacks read this field directly
     * instead of calling getInstance, so they rely on an earlier getInstance call having created
     * it.
     */
    private static MoboSDK instance = null;

    /**
     * Makes sure the AppsFlyer install tracking succeeds at most once per instance. onCreate and
     * onStart both check it, and it stays false after an exception, so the next of those callbacks
     * tries again.
     */
    private boolean appsFlyerTracked;
    /**
     * Holds the last non-empty game info. It is sent with the push token, passed to the payment
     * dialog and reset to "" by clearData.
     */
    private static String gameInfo = "";
    /**
     * Assigned by initMoboSDK, onCreate and moboTracking; the handler and most methods use it
     * without a null check.
     */
    private static Activity mActivity = null;
    /**
     * Request parameters taken from PhoneInformation. They are extended with device_id, location,
     * channel and lang, and each change is pushed to MoboAPI through setParams.
     */
    private Bundle deviceInfo = null;

    /**
     * loginMoboSDK resets this to true, so a false value set through setIsShowLoginForm affects
     * only the next login call.
     */
    private Boolean isShowLoginForm = true;
    /**
     * Set only by runMoboSDK and cleared the first time checkLoginStatus finds no stored session,
     * so the SSO login is started at most once per run.
     */
    private boolean ssoLoginPending = false;

    /**
     * Becomes "1" when the isFirstTimeInstall preference is missing or empty, otherwise "0".
     * sendDeviceInformation writes that preference as "0" on both success and failure, so only the
     * first request ever reports "1".
     */
    private String firstInstallFlag = "";

    /**
     * Registered in onResume and unregistered in onPause, so it only receives connectivity
     * broadcasts while the activity is in the foreground.
     */
    private ReceiverNetworkConnectStateForConnectSmartFox networkReceiver = new ReceiverNetworkConnectStateForConnectSmartFox();
    /**
     * Counts failed device-id decryptions across retries. Failures one to five raise it from 0 to
     * 5 and each shows the error dialog. On the sixth the check sees 5, falls back to the
     * secondary id and resets it, and the increment that follows leaves it at 1.
     */
    private static int counter = 0;

    // Dispatches the init steps and error dialogs by the message's arg1 code.
    private static Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The activity and the title are read for every code, so the handler needs mActivity
            // set even for codes that show no dialog, such as 116, 119 and 122.
            Activity activity = MoboSDK.getInstance().getActivity();
            String title = activity.getResources().getString(R.string.common_title_report);

            // Code 114 reports a failed information request. arg2 carries the reason set by
            // sendDeviceInformation (4 request failed, 5 bad payload, 7 options not applied, 8
            // device id unusable) and is shown as "[ n ]" in the dialog. The retry button sends
            // the whole request again.
            if (msg.arg1 == 114) {
                String buttonTitle = activity.getResources().getString(
                    R.string.error_dialog_button_try_again);
                String message = "[ " + msg.arg2 + " ] "
                    + activity.getResources().getString(R.string.error_entry);
                MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, message,
                    buttonTitle, new MessageDialog.ButtonListener() {
                        @Override
                        public void onDialogResult(MessageDialog messageDialog, int type, int stage) {
                            MoboSDK.instance.sendDeviceInformation();
                        }
                    });
                dialog.show();

                // These branches only log; the dialog shown above is the same for every reason.
                if (msg.arg2 == 8) {
                    MoboLogger.getInstance().debug("MoboSDK", "Devide id return from Init api return empty or unable decrypt this devide id [code = 8]");
                } else if (msg.arg2 == 5) {
                    MoboLogger.getInstance().debug("MoboSDK", "Init API return invalid data [code = 5]");
                } else if (msg.arg2 == 7) {
                    MoboLogger.getInstance().debug("MoboSDK", "Init Me Menu Button fail");
                } else {
                    MoboLogger.getInstance().debug("MoboSDK", "Init API return fail [code = 4]");
                }
            } else if (msg.arg1 == 115) {
                // Code 115 reports an NTP failure: checkNtpTime sets arg2 to 2 when the request
                // fails and to 3 when the reply is unusable.
                MoboLogger.getInstance().debug("MoboSDK", "call loop ntp " + msg.arg2);

                // Notifying LoginSDK with -4 makes doAction fetch the domain config again and hand
                // the new URLs to the API, event and payment libraries, so the retry below may
                // reach a different server.
                if (msg.arg2 == 3 || msg.arg2 == 2) {
                    MoboSDK.instance.onSdkNotify("LoginSDK", -4, "");
                }

                String buttonTitle = activity.getResources().getString(
                    R.string.error_dialog_button_try_again);
                String message = "[ " + msg.arg2 + " ] "
                    + activity.getResources().getString(R.string.error_entry);
                MessageDialog dialog = new MessageDialog(MoboSDK.getInstance().getActivity(), title, message,
                    buttonTitle, new MessageDialog.ButtonListener() {
                        @Override
                        public void onDialogResult(MessageDialog messageDialog, int type, int stage) {
                            // Retrying runs checkNtpTime again, which continues to
                            // sendDeviceInformation on success.
                            MoboSDK.instance.checkNtpTime();
                        }
                    });
                dialog.show();

                if (msg.arg2 == 3) {
                    MoboLogger.getInstance().debug("MoboSDK", "Ntp API return invalid data [code = 3]");
                } else {
                    MoboLogger.getInstance().debug("MoboSDK", "Ntp API return fail [code = 2]");
                }
            } else if (msg.arg1 == 116) {
                // Code 116 marks the end of the init chain; the login decision depends on the
                // stored session.
                MoboSDK.instance.checkLoginStatus();
            } else if (msg.arg1 == 117) {
                // Code 117 is an optional update (server code 600002 with a link and a message).
                // OK opens the link in an external viewer and leaves the dialog handling to
                // DialogManager; cancel dismisses it and posts 116 so init continues.
                DialogManager.getInstance().hideMebtn();

                ServerInitData server = (ServerInitData) msg.obj;
                final String link = server.getLink();

                String ok = MoboSDK.mActivity.getResources().getString(R.string.UpdateVersion_dialog_button_ok);
                String cancel = MoboSDK.mActivity.getResources().getString(R.string.UpdateVersion_dialog_button_cancel);

                DialogManager.getInstance().ShowActionDiaLog(title, server.getMessage(), ok, cancel,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (link != null) {
                                    // openLinkFlag records that the user left for the link; the
                                    // cancel path and the non-update paths in
                                    // sendDeviceInformation reset it to false.
                                    MoboSDK.mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse(link)));
                                    SdkUtils.openLinkFlag = true;
                                }
                            }
                        }, new View.OnClickListener() {
                            public void onClick(View v) {
                                DialogManager.dialog.dismiss();
                                SdkUtils.openLinkFlag = false;
                                Message message = new Message();
                                message.arg1 = 116;
                                messageHandler.sendMessage(message);
                            }
                        });

            } else if (msg.arg1 == 118) {
                // Code 118 is a forced update (server code 600001). Its only button opens the link
                // and nothing here posts 116, so the chain does not reach the login check from
                // this dialog.
                DialogManager.getInstance().hideMebtn();

                ServerInitData server = (ServerInitData) msg.obj;
                final String link = server.getLink();

                String ok = MoboSDK.mActivity.getResources().getString(R.string.UpdateVersion_dialog_button_ok);

                DialogManager.getInstance().ShowForceActionDiaLog(title, server.getMessage(), ok,
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (link != null) {
                                    MoboSDK.mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                            .parse(link)));
                                    SdkUtils.openLinkFlag = true;
                                }
                            }
                        });

            } else if (msg.arg1 == 119) {
                // Code 119 sends a tracking event of type arg2. The device parameters are
                // refreshed first so the event carries the current channel and language.
                MoboSDK.instance.deviceInfo = PhoneInformation.getInstance().getDeviceInfo();
                MoboAPI.getInstance().setParams(MoboSDK.instance.deviceInfo);
                // When no graph URL is loaded yet, the URLs are loaded and a new 119 message is
                // posted. If loading leaves the URL as "0", the message is posted only after
                // fetchDomain reports it has finished.
                if (!SdkUtils.isValidString(ModelDomain.getInstance().getUrlGraphMobo())) {
                    ModelDomain.getInstance().loadUrls();
                    final Message infoMsg = new Message();
                    infoMsg.arg1 = 119;
                    ConfigManager.getInstance().setExtraParams(MoboSDK.instance.deviceInfo);
                    if ("0".equals(ModelDomain.getInstance().getUrlGraphMobo())) {
                        ConfigManager.getInstance().fetchDomain(new ConfigManager.ConfigCallback() {
                            public void onExhausted() {
                                messageHandler.sendMessage(infoMsg);
                            }
                        });
                    } else {
                        MoboSDK.messageHandler.sendMessage(infoMsg);
                    }
                } else {
                    // The API base URL is set before each tracking call because this path can run
                    // before code 122 has configured it. Both results are ignored.
                    MoboAPI.setUrl(ModelDomain.getInstance().getUrlGraphMobo());
                    MoboAPI.getInstance().sendTracking(msg.arg2,
                            new ResultListener<String>() {
                                @Override
                                public void onSuccess(String data) {
                                }

                                @Override
                                public void onFail(String error) {
                                }
                            });
                }

            } else if (msg.arg1 == 120) {
                // Code 120 shows a dialog whose only button resends the device information
                // request.
                ServerInitData server = (ServerInitData) msg.obj;

                String ok = MoboSDK.mActivity.getResources().getString(R.string.UpdateVersion_dialog_button_ok);

                DialogManager.getInstance().ShowForceActionDiaLog(title, server.getMessage(), ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MoboSDK.instance.sendDeviceInformation();
                            }
                        });
            } else if (msg.arg1 == 122) {
                // Code 122 is the first step after initMoboSDK. It passes the loaded domains to
                // the API client, the SDK log, the event library, the payment library and the
                // logger before any network call is made, then checks connectivity.
                MoboAPI.getInstance().setParams(MoboSDK.instance.deviceInfo);
                MoboAPI.setUrl(ModelDomain.getInstance().getUrlGraphMobo());
                SdkUtils.setLogSdkUrl(ModelDomain.getInstance().getUrlLogSdk());
                MTSDK.getInstance().setEVENT_LIB_DOMAIN_NAME(ModelDomain.getInstance().getUrlServiceMobo(), MoboSDK.instance);
                Payment.getInstance().setDomainName(
                    ModelDomain.getInstance().getUrlPaymentService(),
                    ModelDomain.getInstance().getUrlPaymentMopay(), MoboSDK.instance);
                MoboLogger.getInstance().setDomainURL(ModelDomain.getInstance().getUrlLogSdk());
                MoboLogger.getInstance().debug("MoboSDK", "Channel link = " + MoboSDK.instance.deviceInfo.getString("channel"));
                MoboSDK.instance.checkConnectionAndInit(MoboSDK.mActivity);
            }
            return true;
        }
    });

    /**
     * Private so that instances come only from getInstance.
     */
    private MoboSDK() {
        appsFlyerTracked = false;
    }

    /**
     * Ends the local session. It clears the user and Facebook info and writes them to the
     * database, resets the chat server address and maintenance flags, pauses and closes the chat
     * connection, flushes chat data and empties the game info. Both logout paths call it whether
     * the server call succeeds or fails.
     */
    private void clearData() {
        ModelMoboUserInfo.getInstance().clearUserInfo2();
        ModelMoboUserInfo.getInstance().clearUserFbInfo();
        ModelMoboUserInfo.getInstance().syncDB();
        ModelMoboChat.getInstance().setSmartfoxIp("");
        ModelMoboChat.getInstance().setSmartfoxPort("");
        ModelMoboChat.getInstance().setIsChatMaintain(false);
        ModelMoboChat.getInstance().setIsGameMaintain(false);
        ModelMoboChat.getInstance().setPause(true);
        SmartfoxService.close();
        ModelManagement.getInstance().forceUpdateDB();
        MoboSDK.setGameInfo("");
    }

    /**
     * Copies the server's option flags into ModelNotificationSettings. It returns false for a null
     * or empty string, when GSON yields no Message, or when a required key (event, game, chat,
     * me_button, gm) is missing or not boolean; in those cases sendDeviceInformation posts code 7.
     */
    private Boolean applyActiveCode(String activeCode) {
        Boolean event, game, chat, isRemind, isMebuttonActive, isAlwayActive;
        Boolean ret = true;
        String result = null;
        vn.lanbevan.sdk.lib.Message message;

        if (activeCode == null || activeCode.equals("")) {
            return false;
        }
        result = activeCode;
        message = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result, vn.lanbevan.sdk.lib.Message.class);
        if (message != null) {
            try {
                JSONObject data = new JSONObject(result);
                event = data.getBoolean("event");
                game = data.getBoolean("game");
                chat = data.getBoolean("chat");
                // remind is optional and defaults to true when it is absent or invalid.
                try {
                    isRemind = data.getBoolean("remind");
                } catch (Exception ex) {
                    isRemind = true;
                }
                isMebuttonActive = data.getBoolean("me_button");
                isAlwayActive = data.getBoolean("gm");

                ModelNotificationSettings.getInstance().setGame(game);
                ModelNotificationSettings.getInstance().setEvent(event);
                ModelNotificationSettings.getInstance().setMeButton(isMebuttonActive);

                ModelNotificationSettings.getInstance().setRemind(isRemind);
                ModelNotificationSettings.getInstance().setGm(isAlwayActive);

                // chat is stored only when gm is true. For example, gm=false with chat=true stores
                // chat as false.
                if (!isAlwayActive) {
                    ModelNotificationSettings.getInstance().setChat(isAlwayActive);
                } else {
                    ModelNotificationSettings.getInstance().setChat(chat);
                }

                // The remind flag is mirrored into SdkUtils for code that reads it from there.
                SdkUtils.remindFlag = ModelNotificationSettings.getInstance().isRemind();
            } catch (JSONException e) {
                MoboLogger.getInstance().error("MoboSDK", "setModelActiveCode Error: " + e.getMessage());
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns data.options from the server reply as a JSON string. It returns null if either level
     * is missing or the text is not valid JSON, and applyActiveCode then rejects the null.
     */
    private String extractOptions(String jsonData) {
        String optionValues = null;

        try {
            JSONObject object = new JSONObject(jsonData);
            optionValues = object.getJSONObject("data").getJSONObject("options").toString();
        } catch (JSONException e) {
            MoboLogger.getInstance().error("MoboSDK", "getOptionvalues Error: " + e.getMessage());
        }

        return optionValues;
    }

    /**
     * Returns the same value that setGameInfo and sendGameInfo store.
     */
    public static String getInfoGame() {
        return gameInfo;
    }

    /**
     * Creates the singleton on first call; later calls return the same object.
     */
    public static MoboSDK getInstance() {
        if (instance == null) {
            instance = new MoboSDK();
        }
        return instance;
    }

    /**
     * Gets a GCM registration id. If one is stored, it is saved as the device token right away. If
     * none is stored, it registers with the sender id from the gcm_id string resource and receives
     * the token later through the callback. In both cases the game info is sent once a token
     * exists.
     */
    private void registerPushNotification(Activity mActivity) {
        String regId = null;
        try {
            GCMRegistrar.checkDevice(mActivity);
            GCMRegistrar.checkManifest(mActivity);
            regId = GCMRegistrar.getRegistrationId(mActivity);
            PhoneInformation.getInstance().setDeviceToken(regId);
        } catch (Exception ex) {
            MoboLogger.getInstance().debug("MoboSDK", "PushNotificationRegister error");
        }
        MoboLogger.getInstance().debug("MoboSDK", "registerPushNotification, regId: " + regId);

        if (TextUtils.isEmpty(regId)) {
            try {
                int senderId = mActivity.getResources().getIdentifier("gcm_id", "string",
                    mActivity.getPackageName());
                String senderIds = mActivity.getResources().getString(senderId);
                String[] senderIdArray = {
                    senderIds
                };
                GCMRegistrar.register(mActivity, senderIdArray);

                // The callback is a static field read by GCMIntentService, so each registration
                // replaces the previous listener.
                GCMIntentService.onRegisterCompleted = new IPushNotificationCallback() {
                    @Override
                    public void onFail(Object data) {
                        MoboLogger.getInstance().error("MoboSDK", "onFail, regId: " + data);
                    }

                    @Override
                    public void onOK(String strToken) {
                        PhoneInformation.getInstance().setDeviceToken(strToken);
                        MoboLogger.getInstance().debug("MoboSDK", "registerPushNotification: " + strToken);
                        // A time offset of -2000 is treated as "NTP not done yet". The send is
                        // then deferred through pendingGameInfo, which checkNtpTime clears after
                        // it sets the offset.
                        if (MoboAPI.getTimeOffset() != -2000L) {
                            sendGameInfo(gameInfo);
                        } else {
                            SdkUtils.pendingGameInfo = true;
                        }
                    }
                };
            } catch (Exception ex) {
                MoboLogger.getInstance().error("MoboSDK", "pushNotificationRegister Error: " + ex.getMessage());
            }
        } else {
            if (MoboAPI.getTimeOffset() != -2000L) {
                sendGameInfo(gameInfo);
            } else {
                SdkUtils.pendingGameInfo = true;
            }
        }
    }

    /**
     * With a connection, it starts device collection and push registration, which run in parallel.
     * Without one, it shows a dialog whose retry button calls this method again, so init stays
     * here until the device is online. The check uses mActivity while the dialog text comes from
     * the passed activity.
     */
    private void checkConnectionAndInit(final Activity activity) {
        if (SdkUtils.checkConn(mActivity)) {
            collectDeviceInformation();
            registerPushNotification(activity);

        } else {
            String title = activity.getResources().getString(R.string.common_title_report);
            String buttonTitle = activity.getResources().getString(R.string.error_dialog_button_try_again);
            String message = activity.getResources().getString(R.string.error_dialog_network_fail);

            MessageDialog dialog = new MessageDialog(getInstance().getActivity(), title, message,
                    buttonTitle, new MessageDialog.ButtonListener() {
                @Override
                public void onDialogResult(MessageDialog messageDialog, int type, int stage) {
                    MoboSDK.this.checkConnectionAndInit(activity);
                }
            });
            dialog.show();
        }
    }

    /**
     * Used when the sdk_mobo_logout_without_form_flag resource is true. Local data is cleared
     * whatever the server answers, and only the dialog is hidden, so no login layer appears.
     */
    private void logoutWithoutForm() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                MoboAPI.getInstance().logout(ModelMoboUserInfo.getInstance().getUserAccessToken(),
                        new ResultListener<String>() {
                            @Override
                            public void onSuccess(String data) {
                                clearData();
                                DialogManager.getInstance().hideDialog();
                            }

                            @Override
                            public void onFail(String error) {
                                clearData();
                                DialogManager.getInstance().hideDialog();
                            }
                        });
            }
        });

    }

    /**
     * Applies the current language again and maps it into the request parameters: 0 becomes "vi"
     * and 1 becomes "en", while other values leave the lang parameter as it was.
     */
    private void updateLanguageAndLayer() {
        int language = DialogManager.getInstance().getLanguage();
        DialogManager.getInstance().changeLanguage(language);
        Bundle extras = PhoneInformation.getInstance().getDeviceInfo();

        if (language == 0) {
            extras.putString("lang", "vi");
            ChannelInfo.getInstance().setLanguage("vi");
        } else if (language == 1){
            extras.putString("lang", "en");
            ChannelInfo.getInstance().setLanguage("en");
        }
        MoboAPI.getInstance().setParams(extras);

        // If a layer is flagged as shown or there is no intent yet, the current dialog is shown
        // again after one second. Otherwise the me button comes back, but only when no payment is
        // open and a current layer exists.
        if (BaseLayer.showLayerFlag || (DialogManager.mIntent == null)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    DialogManager.getInstance().showCurrentDialog();
                }
            }, 1000);
        } else {
            if ((DialogManager.mIntent != null) && (!SdkUtils.paymentInProgress)) {
                if (DialogManager.getInstance().getCurrentLayer() != null)
                    DialogManager.getInstance().showMebtn();
            }
        }
    }

    /**
     * Listens for the system connectivity-change broadcast on the current activity.
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        MoboSDK.getInstance().getActivity().registerReceiver(networkReceiver, filter);
    }

    /**
     * Android throws when a receiver that is not registered is unregistered, for example after an
     * onPause with no matching onResume. That error is only logged.
     */
    private void unregisterConnectivityReceiver() {
        try {
            MoboSDK.getInstance().getActivity().unregisterReceiver(networkReceiver);
        } catch (Exception ex) {
            MoboLogger.getInstance().error("MoboSDK", "unRegisterRecieverNetWorkStateChange Error: " + ex.getMessage());
        }
    }

    /**
     * Works out the first-install flag, then reads the advertising id asynchronously; the
     * remaining work runs in the callback. The multi flag is reset here and set again from the
     * server reply in sendDeviceInformation.
     */
    private void collectDeviceInformation() {
        try {
            String flag = Preference.getInstance().get("isFirstTimeInstall");
            firstInstallFlag = "0";
            if (flag == null || flag.isEmpty()) {
                firstInstallFlag = "1";
            } else {
                firstInstallFlag = "0";
            }
            ModelMoboUserInfo.getInstance().setMultiFlag(false);

            AppUtils.fetchAdvertisingId(mActivity, new AppUtils.AdIdCallback() {
                @Override
                public void onAdIdReceived(final String adId) {
                    MoboLogger.getInstance().debug("MoboSDK", "adv = " + adId);

                    try {
                        // Reloads the id that an earlier run saved after decryption, so the server
                        // can recognise this device again.
                        DeviceIdentity.getInstance().setCurrentDeviceId(Preference.getInstance().get("MoboCurrentDeviceID"));
                        // One-time key sent in the identity; the server encrypts the device id with it.
                        DeviceIdentity.getInstance().setDeviceKey(UUID.randomUUID().toString());
                        String uid = AppUtils.getUid(mActivity);
                        // The primary id joins the app uid and the advertising id: uid "u1" with
                        // ad id "a2" gives "u1-a2".
                        DeviceIdentity.getInstance().setPrimaryDeviceId(uid + "-" + adId);
                        DeviceIdentity.getInstance().setSecondaryDeviceId(PhoneInformation.getInstance().getDeviceId());
                        DeviceIdentity.getInstance().setImei(PhoneInformation.getInstance().getImeiNumber());
                        DeviceIdentity.getInstance().setMacAddress(PhoneInformation.getInstance().getMacAddress());
                        DeviceIdentity.getInstance().setAndroidId(PhoneInformation.getInstance().getAndroidId());
                        DeviceIdentity.getInstance().setSimId(PhoneInformation.getInstance().getSIMSerialNumber());
                        DeviceIdentity.getInstance().setAdvId(adId);
                        DeviceIdentity.getInstance().setSerialNo(Build.SERIAL);
                        DeviceIdentity.getInstance().setOsInfo(AppUtils.getOsInfo(mActivity));

                        // Moves to the UI thread because checkNtpTime shows a waiting dialog and
                        // the callback may arrive on another thread.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                checkNtpTime();
                            }
                        });
                    } catch (Exception ex) {
                        MoboLogger.getInstance().error("MoboSDK", "handleInfomation Error: " + ex.getMessage());
                    }
                }
            });

        } catch (Exception ex) {
            MoboLogger.getInstance().error("MoboSDK", "handleInfomation Error: " + ex.getMessage());
        }

    }

    /**
     * Syncs with the server clock. A reply with code "103" and a positive timestamp sets the
     * offset to server seconds minus device seconds; for example 1000 and 990 give 10. Any other
     * reply posts 115 with arg2 3, and a failed request posts 115 with arg2 2.
     */
    private void checkNtpTime() {
        SdkUtils.showWaitingDialog();

        final Message ntpMsg = new Message();
        ntpMsg.arg1 = 115;

        MoboAPI.getInstance().getNtp(new ResultListener<String>() {
            @Override
            public void onSuccess(String data) {
                SdkUtils.hideWatingDialog();
                MoboLogger.getInstance().debug("MoboSDK", "ntp success: " + data);
                Log.w("MoboSDK", "ntp success: " + data);

                String result = data;
                vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result,
                    vn.lanbevan.sdk.lib.Message.class);
                if (message != null && "103".equals(message.getCode())) {
                    ModelNTP ntp = message.getDataObject(ModelNTP.class);

                    if (ntp != null && ntp.getTimestamps() > 0) {
                        MoboAPI.setTimeOffset((ntp.getTimestamps() - (System.currentTimeMillis() / 1000)));

                        // Work deferred while the offset was unset is sent now: first the game
                        // info, then the channel update.
                        if (SdkUtils.pendingGameInfo) {
                            sendGameInfo(gameInfo);
                            SdkUtils.pendingGameInfo = false;
                        }
                        final String accessToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
                        // The channel update is sent only when an access token exists. Otherwise
                        // pendingChannelUpdate stays set and is tried on the next successful sync.
                        if (SdkUtils.pendingChannelUpdate
                                && SdkUtils.isValidString(accessToken)) {
                            SdkUtils.pendingChannelUpdate = false;
                            String channel = ChannelInfo.getInstance().getChannel();
                            String referrer = SdkUtils.referrer;
                            MoboAPI.getInstance().updateChannel(channel, referrer, accessToken,
                                new ResultListener<String>() {
                                    @Override
                                    public void onSuccess(String data) {
                                    }

                                    @Override
                                    public void onFail(String error) {
                                    }
                                });
                        }

                        // The information request is made only after the offset is set, presumably
                        // so it carries a correct server time.
                        sendDeviceInformation();
                    } else {
                        ntpMsg.arg2 = 3;
                        messageHandler.sendMessage(ntpMsg);
                    }
                } else {
                    ntpMsg.arg2 = 3;
                    messageHandler.sendMessage(ntpMsg);
                }
            }

            @Override
            public void onFail(String error) {
                SdkUtils.hideWatingDialog();
                MoboLogger.getInstance().debug("MoboSDK", "ntp fail: " + error);
                Log.w("MoboSDK", "ntp fail: " + error);
                ntpMsg.arg2 = 2;
                messageHandler.sendMessage(ntpMsg);
            }
        });
    }

    /**
     * Registers the device. It sends the DeviceIdentity and geolocation JSON together with the
     * first-install flag and device time. It then reads ServerInitData from the reply, applies its
     * options and decrypts the server's device id with the one-time device key and the
     * secretkey_id resource. Finally it picks the next handler code from the reply code.
     */
    private void sendDeviceInformation() {

        DeviceIdentity.getInstance().setDeviceToken(null); // not send token
        // here

        final String deviceIdentityJson = vn.lanbevan.sdk.lib.Message.toJson(DeviceIdentity.getInstance());
        final String countryInfo = vn.lanbevan.sdk.lib.Message.toJson(ModelGeoLocation.getInstance());
        MoboLogger.getInstance().debug("MoboSDK", "Json di = " + deviceIdentityJson);
        MoboLogger.getInstance().debug("MoboSDK", "country_info = " + countryInfo);
        // The message starts as error code 114, so each failure only sets arg2. Success paths
        // replace arg1 with 116, 117 or 118 before posting.
        final Message infoMsg = new Message();
        infoMsg.arg1 = 114;
        long deviceTime = SdkUtils.getDeviceTime(mActivity);

        MoboAPI.getInstance().sendInformation("info", "production", firstInstallFlag,
            deviceIdentityJson, countryInfo, deviceTime,
            new vn.lanbevan.sdk.lib.ResultListener<String>() {

                @Override
                public void onSuccess(String data) {
                    String result = null;
                    vn.lanbevan.sdk.lib.Message message = null;
                    // The first-install flag is written as "0" before the reply is checked, so a
                    // bad payload still counts as the first contact.
                    Preference.getInstance().save("isFirstTimeInstall", "0");
                    result = data;
                    message = vn.lanbevan.sdk.lib.Message.GSON.fromJson(result, vn.lanbevan.sdk.lib.Message.class);
                    if (message != null) {
                        ServerInitData.getInstance().setInstance(message.getDataObject(ServerInitData.class));
                        if (ServerInitData.getInstance() != null) {
                            String optionValues = extractOptions(result);
                            if (!MoboSDK.this.applyActiveCode(optionValues)) {
                                infoMsg.arg2 = 7;
                                MoboSDK.messageHandler.sendMessage(infoMsg);
                            } else {
                                ModelMoboUserInfo.getInstance().setMultiFlag(
                                    ServerInitData.getInstance().isMulti());
                                String decryptDid = ServerInitData.getInstance().getDeviceId();
                                boolean fail = true;

                                // An empty device id from the server skips decryption and the
                                // counter and goes straight to code 8.
                                if (!TextUtils.isEmpty(decryptDid)) {
                                    String otp = DeviceIdentity.getInstance().getDeviceKey();
                                    String secKeyId = mActivity.getResources().getString(R.string.secretkey_id);
                                    MoboLogger.getInstance().debug("MoboSDK", "di = " + decryptDid);
                                    decryptDid = SecurityUtils.decryptDeviceId(decryptDid, otp, secKeyId);
                                    MoboLogger.getInstance().debug("MoboSDK", "Decrypt di = " + decryptDid);

                                    // On success the decrypted id also sets up the Logger with the
                                    // SDK version.
                                    if (!TextUtils.isEmpty(decryptDid)) {
                                        fail = false;
                                        new Logger(decryptDid, SdkUtils.getSdkVersion());
                                    } else {
                                        if (counter == 5) {
                                            fail = false;
                                            counter = 0;
                                            decryptDid = DeviceIdentity.getInstance().getSecondaryDeviceId();
                                        }
                                        counter++;
                                    }
                                }
                                if (fail) {
                                    infoMsg.arg2 = 8;
                                    MoboSDK.messageHandler.sendMessage(infoMsg);
                                } else {
                                    // Only ids starting with "identify-" are saved for
                                    // collectDeviceInformation to reload; the secondary-id
                                    // fallback is saved only if it has that prefix too.
                                    if (decryptDid.startsWith("identify-")) {
                                        Preference.getInstance().save("MoboCurrentDeviceID", decryptDid);
                                    }
                                    ChannelInfo.getInstance().setDeviceId(decryptDid);

                                    if (deviceInfo == null) {
                                        deviceInfo = PhoneInformation.getInstance().getDeviceInfo();
                                    }

                                    // The id and the server location go into the shared parameters
                                    // so later API calls carry them.
                                    deviceInfo.putString("device_id", decryptDid);
                                    MoboLogger.getInstance().debug("MoboSDK", "lcation = " + ServerInitData.getInstance().getLocation());
                                    deviceInfo.putString("location", ServerInitData.getInstance().getLocation());
                                    ChannelInfo.getInstance().setLocation(ServerInitData.getInstance().getLocation());
                                    MoboAPI.getInstance().setParams(deviceInfo);

                                    // An update dialog is shown only when the server gives both a
                                    // link and a message; without them the chain goes straight to
                                    // the login check.
                                    if ("600002".equals(message.getCode())) {
                                        if (ServerInitData.getInstance().getLink() != null
                                                && !TextUtils.isEmpty(ServerInitData.getInstance().getLink())
                                                && ServerInitData.getInstance().getMessage() != null
                                                && !TextUtils.isEmpty(ServerInitData.getInstance().getMessage())) {
                                            infoMsg.arg1 = 117;
                                            infoMsg.obj = ServerInitData.getInstance();
                                            MoboSDK.messageHandler.sendMessage(infoMsg);
                                        } else {
                                            SdkUtils.openLinkFlag = false;
                                            infoMsg.arg1 = 116;
                                            MoboSDK.messageHandler.sendMessage(infoMsg);
                                        }
                                    } else if ("600001".equals(message.getCode())) {
                                        if (ServerInitData.getInstance().getLink() != null
                                                && !TextUtils.isEmpty(ServerInitData.getInstance().getLink())
                                                && ServerInitData.getInstance().getMessage() != null
                                                && !TextUtils.isEmpty(ServerInitData.getInstance().getMessage())) {
                                            infoMsg.obj = ServerInitData.getInstance();
                                            infoMsg.arg1 = 118;
                                            MoboSDK.messageHandler.sendMessage(infoMsg);
                                        } else {
                                            SdkUtils.openLinkFlag = false;
                                            infoMsg.arg1 = 116;
                                            MoboSDK.messageHandler.sendMessage(infoMsg);
                                        }
                                    } else {
                                        SdkUtils.openLinkFlag = false;
                                        infoMsg.arg1 = 116;
                                        MoboSDK.messageHandler.sendMessage(infoMsg);
                                    }
                                }
                            }
                        } else {
                            infoMsg.arg2 = 5;
                            MoboSDK.messageHandler.sendMessage(infoMsg);
                        }
                    } else {
                        infoMsg.arg2 = 5;
                        MoboSDK.messageHandler.sendMessage(infoMsg);
                    }
                }

                // A failed request posts code 114 with arg2 4, whose dialog lets the user retry.
                @Override
                public void onFail(String error) {
                    Preference.getInstance().save("isFirstTimeInstall", "0");
                    MoboLogger.getInstance().error("MoboSDK", "information onFail: " + error);
                    infoMsg.arg2 = 4;
                    messageHandler.sendMessage(infoMsg);
                }
            });
    }

    /**
     * A session counts as active only when both the user id and the access token are non-empty; an
     * active session is authorized again. With no session and a pending SSO request, SSO login
     * starts once. Otherwise nothing happens, and the game is expected to call loginMoboSDK.
     */
    private void checkLoginStatus() {
        boolean isActive = true;
        if ((TextUtils.isEmpty(ModelMoboUserInfo.getInstance().getUserId()))
            || (TextUtils.isEmpty(ModelMoboUserInfo.getInstance().getUserAccessToken()))) {
            isActive = false;
        }
        final boolean active = isActive;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (active) {
                    DialogManager.getInstance().authorize(true, true);
                } else if (ssoLoginPending) {
                    ssoLoginPending = false;
                    loginMoboSDKSSO(mActivity);
                }
            }
        });
    }

    /**
     * Opens, and creates if needed, the writable database "sdk-db" and starts a new DAO session,
     * which replaces any earlier one.
     */
    private void setupDatabase() {
        DAOMaster.DevOpenHelper helper = new DAOMaster.DevOpenHelper(this.getActivity(), "sdk-db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DAOMaster daoMaster = new DAOMaster(db);
        daoSession = daoMaster.newSession();
    }

    /**
     * Only stores the value. Unlike sendGameInfo, it does not push it to the event library or the
     * server.
     */
    public static void setGameInfo(String info) {
        gameInfo = info;
    }

    /**
     * Runs on the main looper. The call is ignored while a payment is open or a layer is shown.
     * paymentInProgress stays true until the payment library reports back through doAction.
     */
    public void callPayment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (SdkUtils.paymentInProgress || BaseLayer.showLayerFlag) {
                    return;
                }

                MoboLogger.getInstance().debug("MoboSDK", "Call Payment");
                DialogManager.getInstance().hideMebtn();
                SdkUtils.paymentInProgress = true;
                Payment.getInstance().openPaymentDialog(mActivity, gameInfo, MoboSDK.getInstance());
            }
        });
    }

    /**
     * Routes a library notification by module name; a null or empty module is ignored.
     */
    public void doAction(final String module, int code, String msg) {
        MoboLogger.getInstance().debug("MoboSDK", "module = " + module + " code = " + code + " msg = " + msg);

        if (module == null || module.isEmpty()) {
            return;
        }

        // Code -4 triggers a domain refetch for every module, and routing by module still follows.
        // When the fetch finishes, the new URLs reach the API client, the event library and the
        // payment library.
        if (code == -4) {
            ConfigManager.getInstance().fetchDomain(new ConfigManager.ConfigCallback() {
                public void onExhausted() {
                    MoboAPI.getInstance().setParams(deviceInfo);
                    MoboAPI.setUrl(ModelDomain.getInstance().getUrlGraphMobo());

                    MTSDK.getInstance().setEVENT_LIB_DOMAIN_NAME(ModelDomain.getInstance().getUrlServiceMobo(), MoboSDK.instance);

                    ModelDomain domain = ModelDomain.getInstance();
                    Payment.getInstance().setDomainName(domain.getUrlPaymentService(), domain.getUrlPaymentMopay(), MoboSDK.instance);
                }
            });
        }

        if (module.equals("LoginSDK")) {
            switch (code) {
                // A LoginSDK -3 starts the event library with the general info and refreshes the
                // payment JSON with the current token and user id.
                case -3:
                    String info = getGeneralInfo();
                    vn.lanbevan.sdk.event.mtsdk.MTSDK.getInstance().init(mActivity, info);
                    setJsonForPaymentCallback(ModelMoboUserInfo.getInstance().getUserAccessToken(), ModelMoboUserInfo
                        .getInstance().getUserId());
                    break;
                default:
                    break;
            }
        } else if (module.startsWith("PaymentSDK")) {
            // The payment flag is cleared first so that every listed code ends the payment. The
            // default case sets it back, so unknown payment codes still block a new callPayment.
            SdkUtils.paymentInProgress = false;
            switch (code) {
                case 0:
                    if (!BaseLayer.showLayerFlag) {
                        MoboLogger.getInstance().debug("MoboSDK", "~~~> show mebutton");
                        DialogManager.getInstance().showMebtn();
                    }
                    break;
                // Code 1 shows the level upgrade view only when the me button is enabled in the
                // settings.
                case 1:
                    if (ModelNotificationSettings.getInstance().isMeButton()) {
                        DialogManager.getInstance().showLayer(new LevelUpgradeView(mActivity, 2));
                    }
                    break;
                case 2:
                    DialogManager.getInstance().showMebtn();
                    break;
                // Code 104 shows the message and calls SdkUtils.resetPaymentState.
                case 104:
                    DialogManager.getInstance().showOKDialog(msg, getActivity().getString(R.string.error_dialog_title), getActivity().getString(R.string.error_dialog_button));
                    SdkUtils.resetPaymentState();
                    break;
                case 106: // input
                    // phone
                    // number
                    if (TextUtils.isEmpty(ModelMoboUserInfo.getInstance().getUserPhoneNo()))
                        DialogManager.getInstance().showLayer(new GuestInputPhoneLayer(mActivity, "", ""));
                    else
                        DialogManager.getInstance().showLayer(new ActiveAccountView(mActivity));
                    break;
                default:
                    SdkUtils.paymentInProgress = true;
                    break;
            }

        } else {
            // Other modules can only hide the me button (-2) or show it (-1).
            switch (code) {
                case -2:
                    DialogManager.getInstance().hideMebtn();
                    break;

                case -1:
                    DialogManager.getInstance().showMebtn();
                    break;
                default:
                    break;
            }
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public DAOSession getDaoSession() {
        return daoSession;
    }

    /**
     * Fills the shared ChannelInfo for the event library and returns it as JSON. It uses the event
     * secret key, "empty" when there is no Facebook id, the token, the user id, the time offset
     * and the SDK version, and clears the phone. setJsonForPaymentCallback writes other values
     * into the same object, so each caller serializes straight away.
     */
    public String getGeneralInfo() {
        String info = null;

        ChannelInfo.getInstance().setPhone(null);
        String secretKey = mActivity.getResources().getString(R.string.event_secret_key);
        ChannelInfo.getInstance().setSecretKey(secretKey);

        String fbId = ModelMoboUserInfo.getInstance().getUserFbId();
        if (TextUtils.isEmpty(fbId)) {
            fbId = "empty";
        }
        ChannelInfo.getInstance().setFacebookId(fbId);

        String accessToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
        String moboId = ModelMoboUserInfo.getInstance().getUserId();
        ChannelInfo.getInstance().setAccessToken(accessToken);
        ChannelInfo.getInstance().setMoboId(moboId);
        ChannelInfo.getInstance().setTime(MoboAPI.getTimeOffset());
        ChannelInfo.getInstance().setSdkVersion(mActivity.getString(R.string.mobosdk_ver));

        info = vn.lanbevan.sdk.lib.Message.GSON.toJson(ChannelInfo.getInstance());

        return info;

    }

    public Boolean getIsShowLoginForm() {
        return isShowLoginForm;
    }

    /**
     * Passes the request to MoboAPI unchanged.
     */
    public void getServerList(final ResultListener<String> listener) {
        MoboAPI.getInstance().getServerList(listener);
    }

    /**
     * Does nothing, and never calls back, when there is no access token. Reply code "500102" gives
     * the avatar. Any other code gives "". A reply that does not parse gives no callback.
     */
    public void getUserAvatar(final ResultListener<String> callback) {
        if (ModelMoboUserInfo.getInstance().getUserAccessToken() != null) {
            MoboAPI.getInstance().getUserInfo(ModelMoboUserInfo.getInstance().getUserAccessToken(), new ResultListener<String>() {
                @Override
                public void onSuccess(String data) {
                    vn.lanbevan.sdk.lib.Message message = vn.lanbevan.sdk.lib.Message
                        .fromJson(data, vn.lanbevan.sdk.lib.Message.class);
                    if (message != null) {
                        if ("500102".equals(message.getCode())) {
                            AvatarInfo info = message.getDataObject(AvatarInfo.class);
                            callback.onSuccess(info.getAvatar());
                        } else {
                            callback.onSuccess("");
                        }
                    }
                }

                @Override
                public void onFail(String error) {
                    MoboLogger.getInstance().error("MoboSDK", "Get info error: " + error);
                    callback.onFail("");
                }
            });
        }
    }

    /**
     * Acts only when an activity is set and the mobosdk_app string resource equals one fixed app
     * name; showMeButton has the same check.
     */
    public void hideMebutton() {
        if ((MoboSDK.getInstance().getActivity() != null)
                && ("iwinmobo".equals(MoboSDK.getInstance().getActivity().getResources().getString(R.string.mobosdk_app)))) {
            DialogManager.getInstance().hideMebtn();
        }
    }

    /**
     * Starts the init chain. It stores the activity, sets the SDK version from the resource
     * (falling back to "1.0.0"), fills the geolocation model, opens the database and loads the
     * saved user. It then posts code 122, at once or after fetchDomain when the loaded graph URL
     * is "0".
     */
    public void initMoboSDK(Activity activity) {
        Log.d("MoboSDK", "initMoboSDK...");
        mActivity = activity;

        try {
            String sdkVersion = mActivity.getResources().getString(R.string.mobosdk_ver);
            Log.i("MoboSDK", "MoboSDK version = " + sdkVersion);
            SdkUtils.setSdkVersion(sdkVersion);
        } catch (Exception ex) {
            ex.printStackTrace();
            SdkUtils.setSdkVersion("1.0.0");
        }

        deviceInfo = PhoneInformation.getInstance().getDeviceInfo();
        Log.i("MoboSDK", "device_id = " + deviceInfo.getString("device_id"));
        ModelGeoLocation.getInstance().setLocate(PhoneInformation.getInstance().getLocate());
        ModelGeoLocation.getInstance().setIp(PhoneInformation.getInstance().getPhoneIp());
        String location = PhoneInformation.getInstance().getLongitude() + "," + PhoneInformation.getInstance().getLatitude();
        ModelGeoLocation.getInstance().setLocation(location);
        ModelGeoLocation.getInstance().setTelco(PhoneInformation.getInstance().getTelco());
        ModelGeoLocation.getInstance().setTelcoId(PhoneInformation.getInstance().getTelco_id());
        // The result is not used; the call only makes sure the DialogManager singleton exists
        // before later steps use it.
        DialogManager.getInstance();
        setupDatabase();
        // The saved user must be loaded before the chain reaches checkLoginStatus, which reads it.
        ModelMoboUserInfo.getInstance().moveFromDBToModelMoboUserInfo();

        final Message initMsg = new Message();
        initMsg.arg1 = 122;

        if (!SdkUtils.isValidString(ModelDomain.getInstance().getUrlGraphMobo())) {
            ModelDomain.getInstance().loadUrls();
            ConfigManager.getInstance().setExtraParams(deviceInfo);

            if ("0".equals(ModelDomain.getInstance().getUrlGraphMobo())) {
                ConfigManager.getInstance().fetchDomain(new ConfigManager.ConfigCallback() {
                    @Override
                    public void onExhausted() {
                        messageHandler.sendMessage(initMsg);
                    }
                });
            } else {
                messageHandler.sendMessage(initMsg);
            }
        } else {
            messageHandler.sendMessage(initMsg);
        }
    }

    /**
     * Starts a login. The flag resource is read as false when it is missing or not "true". When
     * the flag is true and isShowLoginForm was set to false, the call keeps the current session;
     * otherwise it clears the session and opens the login flow.
     */
    public void loginMoboSDK(Activity activity) {
        Boolean flagShowInputPhone = false;
        try {
            flagShowInputPhone = Boolean.parseBoolean(getInstance().getActivity().getString(R.string.sdk_mobo_logout_without_form_flag));
        } catch(Exception ex) {
        }
        if ((flagShowInputPhone) && (!MoboSDK.getInstance().getIsShowLoginForm())) {
            Log.w("MoboSDK", "game recall login : flagShowInputPhone && MoboSDK.getInstance().getIsShowLoginForm() == false ");
        } else {
            Log.w("MoboSDK", "game recall login : show input phone");
            MoboLogger.getInstance().debug("MoboSDK", "loginMoboSDK...");
            ModelMoboUserInfo.getInstance().clearUserInfo2();
            ModelMoboUserInfo.getInstance().clearUserFbInfo();
            ModelMoboUserInfo.getInstance().syncDB();

            DialogManager.getInstance().loadWithRetry(false);
        }

        // Always resets to true, so setIsShowLoginForm(false) affects only this one call.
        MoboSDK.getInstance().setIsShowLoginForm(true);
    }

    /**
     * Clears the stored session before authorizing, so SSO always starts without a previous token.
     */
    public void loginMoboSDKSSO(Activity activity) {
        MoboLogger.getInstance().debug("MoboSDK", "loginMoboSDK...");
        ModelMoboUserInfo.getInstance().clearUserInfo2();
        ModelMoboUserInfo.getInstance().clearUserFbInfo();
        ModelMoboUserInfo.getInstance().syncDB();

        DialogManager.getInstance().authorize(true, false);
    }

    /**
     * The same resource flag chooses between logging out without a form and logging out followed
     * by the phone-entry layer.
     */
    public void logout() {
        Boolean flagShowInputPhone = false;
        try {
            flagShowInputPhone = Boolean.parseBoolean(getInstance().getActivity().getString(R.string.sdk_mobo_logout_without_form_flag));
        } catch(Exception ex) {
        }
        if ((flagShowInputPhone != null) && (flagShowInputPhone)) {
            logoutWithoutForm();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Whether the server call succeeds or fails, local data is cleared and the
                    // phone-entry layer is shown on the UI thread, so the user always returns to
                    // login.
                    MoboAPI.getInstance().logout(ModelMoboUserInfo.getInstance().getUserAccessToken(),
                            new ResultListener<String>() {
                                @Override
                                public void onSuccess(String data) {
                                    clearData();
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            DialogManager.getInstance().showLayer(
                                                    new InputPhoneLayer(mActivity, "", ""));
                                        }
                                    });

                                }

                                @Override
                                public void onFail(String error) {
                                    clearData();
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            DialogManager.getInstance().showLayer(
                                                    new InputPhoneLayer(mActivity, "", ""));
                                        }
                                    });
                                    MoboLogger.getInstance().error("MoboSDK", "logout onFail: " + error);
                                }
                            });
                }
            });
        }
    }

    /**
     * Sends a tracking event of the given type through handler code 119; updateChannel uses type
     * 4.
     */
    public void moboTracking(Activity activity, int type) {
        mActivity = activity;
        Message infoMsg = new Message();
        infoMsg.arg1 = 119;
        infoMsg.arg2 = type;

        messageHandler.sendMessage(infoMsg);

    }

    /**
     * Passes every result to the Facebook helper first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath;

        FacebookHelper.onActivityResult2(getActivity(), requestCode, resultCode, data);

        // Request codes 31 and 32 come from image picking. Code 32 also keeps the read/write
        // permission granted with the result so the document stays readable.
        if (requestCode == 31
                || requestCode == 32) {
            imagePath = "";
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = null;
                if (requestCode == 31) {
                    selectedImage = data.getData();
                } else if (requestCode == 32) {
                    selectedImage = data.getData();
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mActivity.getContentResolver().takePersistableUriPermission(selectedImage, takeFlags);
                }

                // A missing URI returns before the level upgrade view is shown.
                if (selectedImage == null) {
                    return;
                }

                Cursor cursor = null;
                try {
                    // Non-document URIs are queried directly for the MediaStore DATA column.
                    if (Build.VERSION.SDK_INT < 19 || !DocumentsContract.isDocumentUri(mActivity, selectedImage)) {
                        // Pre-KitKat, or a content address that is not a document
                        cursor = mActivity.getContentResolver().query(selectedImage, null, null, null, null);
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                            cursor.moveToFirst();
                            if (!cursor.isNull(columnIndex)) {
                                imagePath = cursor.getString(columnIndex);
                            }
                        }
                    } else {
                        // KitKat and later
                        String[] parts = DocumentsContract.getDocumentId(selectedImage).split(":");
                        if (parts.length > 1) {
                            String id = parts[1];
                            String[] column = {
                                MediaStore.Images.Media.DATA
                            };
                            String sel = MediaStore.Images.Media._ID + "=?";
                            cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
                            int columnIndex = cursor.getColumnIndex(column[0]);
                            if (cursor.moveToFirst()) {
                                imagePath = cursor.getString(columnIndex);
                            }
                        }
                    }

                } catch (Exception ex) {
                    MoboLogger.getInstance().error("MoboSDK", "Image picker error: " + ex.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // A cancelled pick or a path that cannot be resolved still opens the view, with an
            // empty path.
            LevelUpgradeView.imagePath = imagePath;
            LevelUpgradeView.show();
        }
    }

    /**
     * Only reports whether the key was back; it does nothing else.
     */
    public boolean onBack(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
        }
        return handled;
    }

    /**
     * A language or configuration change only reapplies the language and the current layer.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        updateLanguageAndLayer();
    }

    /**
     * Stores the activity, sets up the language if the default is already set, and rebuilds the
     * keyboard dialog. It then reports to the trackers, each inside its own try so that one
     * failure does not skip the others.
     */
    public void onCreate(Activity activity) {
        mActivity = activity;
        if (!DialogManager.getInstance().initDefaultLanguage()) {
            int language = DialogManager.getInstance().getLanguage();
            DialogManager.getInstance().changeLanguage(language);
        }

        DialogManager.getInstance().rebuildKeyboardDialog();

        if (!appsFlyerTracked) {
            try {
                // The AppsFlyer key is stored encrypted in resources and decrypted just before
                // use.
                String appsflyerId = SecurityUtils.decrypt(mActivity.getResources().getString(R.string.appsflyer_id));
                AppsFlyerLib.setAppsFlyerKey(appsflyerId);
                AppsFlyerLib.sendTracking(mActivity.getApplicationContext());
                appsFlyerTracked = true;
            } catch (Exception ex) {
                MoboLogger.getInstance().error("MoboSDK", "onCreate Error: " + ex.toString());
            }
        }

        try {
            String converstionId = mActivity.getResources().getString(R.string.ads_converstionId);
            String label = mActivity.getResources().getString(R.string.ads_label);
            String value = mActivity.getResources().getString(R.string.ads_value);
            // The AdWords conversion is reported on every onCreate, with the repeatable flag set
            // to false.
            AdWordsConversionReporter.reportWithConversionId(mActivity.getApplicationContext(), converstionId, label,
                    value, false);
        } catch (Exception e) {
            MoboLogger.getInstance().error("MoboSDK", "onCreate Error: " + e.toString());
        }

        // send facebook action
        try {
            String appId = mActivity.getResources().getString(R.string.app_id);
            AppEventsLogger.activateApp(mActivity.getApplicationContext(), appId);
        } catch (Exception ex) {
            MoboLogger.getInstance().error("MoboSDK", "onCreate Error: " + ex.toString());
        }
    }

    public void onDestroy() {
        MoboLogger.getInstance().debug("MoboSDK", "~~> onDestroy");
        DialogManager.getInstance().destroyDialog();
        SmartfoxService.close();
        // the event dialog exists only once the event page was shown (MTSDK.show sets guimanager)
        if (MTSDK.guimanager != null)
            MTSDK.getInstance().onDestroy();
    }

    public void onPause() {
        MoboLogger.getInstance().debug("MoboSDK", "~~> onPause");
        LogWindowManager.getInstance().stopLogService();
        DialogManager.getInstance().hideDialog();
        DialogManager.getInstance().hideKeyboard();
        SmartfoxService.close();
        ModelMoboChat.getInstance().setPause(true);
        unregisterConnectivityReceiver();
        // hideMebtnOnPause would lose the touch state, so it is saved and restored around the
        // call.
        int temp = METouchService.displayMode;
        DialogManager.getInstance().hideMebtnOnPause();
        METouchService.displayMode = temp;
        MoboLogger.getInstance().warning("MoboSDK", String.valueOf(SdkUtils.paymentInProgress));
    }

    /**
     * Resumes the current layer. It reconnects chat after 500 ms when the user is active and the
     * me button and always-enabled settings allow it. It registers the connectivity receiver that
     * onPause removes, and reapplies the language when an activity is set.
     */
    public void onResume() {
        MoboLogger.getInstance().debug("MoboSDK", "~~> onResume");
        if (DialogManager.getInstance().getCurrentLayer() != null) {
            DialogManager.getInstance().getCurrentLayer().resume();
        }
        if (ModelMoboUserInfo.getInstance().isUserActive()
                && ModelNotificationSettings.getInstance().isMeButton()
                && ModelNotificationSettings.getInstance().isAlwaysEnabled()) {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    SmartfoxService.connectSmartfox();
                }
            }, 500);
        }
        registerConnectivityReceiver();
        if (mActivity != null) {
            updateLanguageAndLayer();
        }

    }

    /**
     * Entry point for the payment and event libraries, which receive this object as their
     * listener.
     */
    @Override
    public void onSdkNotify(final String classNotify, int code, String content) {
        doAction(classNotify, code, content);
    }

    /**
     * Starts the analytics session. It also retries AppsFlyer tracking when onCreate did not
     * complete it.
     */
    public void onStart() {
        if (mActivity != null) {
            MoboLogger.getInstance().debug("MoboSDK", "~~> onStart");
            try {
                EasyTracker.getInstance(mActivity).activityStart(mActivity);
            } catch (Exception ex) {
                MoboLogger.getInstance().error("MoboSDK", "onStart Error: " + ex.getMessage());
            }

            if (!appsFlyerTracked) {
                try {
                    String appsflyerId = SecurityUtils.decrypt(mActivity.getResources().getString(R.string.appsflyer_id));
                    AppsFlyerLib.setAppsFlyerKey(appsflyerId);
                    AppsFlyerLib.sendTracking(mActivity.getApplicationContext());
                    appsFlyerTracked = true;
                } catch (Exception ex) {
                    MoboLogger.getInstance().error("MoboSDK", ex.toString());
                }
            }
        }
    }

    /**
     * Closes chat, hides the dialogs and keyboard and flushes chat data before stopping the
     * analytics session.
     */
    public void onStop() {
        SmartfoxService.close();
        DialogManager.getInstance().hideDialog();
        DialogManager.getInstance().hideKeyboard();
        ModelManagement.getInstance().forceUpdateDB();

        MoboLogger.getInstance().debug("MoboSDK", "~~> onStop");
        try {
            EasyTracker.getInstance(mActivity).activityStop(mActivity);
        } catch (Exception ex) {
            MoboLogger.getInstance().error("MoboSDK", "onStop error: " + ex.getMessage());
        }
    }

    /**
     * Same as initMoboSDK, except that a start with no stored session ends in an SSO login.
     */
    public void runMoboSDK(Activity activity) {
        ssoLoginPending = true;
        initMoboSDK(activity);
    }

    /**
     * Sends custom dimension 1 with the value "MOBO_USER" through the analytics tracker.
     */
    public void sendDimensionGA() {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(Fields.customDimension(1), "MOBO_USER");
            EasyTracker.getInstance(mActivity).send(params);
        } catch (Exception ex) {
            MoboLogger.getInstance().error("MoboSDK", "sendDimensionGA Error: " + ex.getMessage());
        }
    }

    /**
     * A non-empty value replaces the stored game info, is passed to the event library and
     * refreshes the current layer. The send below runs even for an empty value, using the previous
     * game info. Nothing is sent without a device token, and the results are ignored.
     */
    public void sendGameInfo(String info) {
        if (!TextUtils.isEmpty(info)) {
            gameInfo = info;
            MTSDK.getInstance().setGameData(gameInfo);
            if (DialogManager.getInstance().getCurrentLayer() != null) {
                DialogManager.getInstance().getCurrentLayer().refreshLayout();
            }
        }

        if (mActivity != null) {
            PhoneInformation.setActivity(mActivity);
            String strDeviceToken = PhoneInformation.getInstance().getDeviceToken();
            if (!TextUtils.isEmpty(strDeviceToken)) {
                String accessToken = ModelMoboUserInfo.getInstance().getUserAccessToken();
                MoboAPI.getInstance().sendGameInfo(accessToken, gameInfo, strDeviceToken, "production",
                    new ResultListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                        }

                        @Override
                        public void onFail(String error) {
                        }
                    });
            }
        } else {
            MoboLogger.getInstance().debug("MoboSDK", "Send game info, acivity null");
        }
    }

    public void setAppsflyerInfo(String afId) {
        ModelMoboUserInfo.getInstance().setAppsflyer(afId);
    }

    /**
     * Read by loginMoboSDK and reset to true after each login call.
     */
    public void setIsShowLoginForm(Boolean isShowLoginForm) {
        this.isShowLoginForm = isShowLoginForm;
    }

    /**
     * Runs on the main looper. It writes the payment view of the shared ChannelInfo: phone,
     * payment secret key, no Facebook id, token, user id, offset, package name and SDK version. It
     * then hands the JSON to the payment library.
     */
    public void setJsonForPaymentCallback(final String accessToken, final String moboId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                String phoneNumber = ModelMoboUserInfo.getInstance().getUserPhoneNo();
                ChannelInfo.getInstance().setPhone(phoneNumber);
                String secretKey = mActivity.getResources().getString(R.string.payment_secret_key);
                ChannelInfo.getInstance().setSecretKey(secretKey);
                ChannelInfo.getInstance().setFacebookId(null);
                ChannelInfo.getInstance().setAccessToken(accessToken);
                ChannelInfo.getInstance().setMoboId(moboId);
                ChannelInfo.getInstance().setTime(MoboAPI.getTimeOffset());
                ChannelInfo.getInstance().setPackageName(mActivity.getPackageName());
                ChannelInfo.getInstance().setSdkVersion(mActivity.getString(R.string.mobosdk_ver));
                String info = vn.lanbevan.sdk.lib.Message.GSON.toJson(ChannelInfo.getInstance());
                Payment.getInstance().setJson(info);
            }
        });
    }

    public void showMeButton() {
        if ((MoboSDK.getInstance().getActivity() != null)
                && "iwinmobo".equals(MoboSDK.getInstance().getActivity().getResources().getString(R.string.mobosdk_app))) {
            DialogManager.getInstance().showMebtn();
        }
    }

    public void startRecord() {
        DialogManager.getInstance().startRecord();
    }

    public void stopRecord() {
        DialogManager.getInstance().stopRecord();
    }

    /**
     * Stores the channel and referrer, adds the channel to the parameters and sends a type 4
     * tracking event. It then refreshes the payment JSON and the event library. The server update
     * is sent at once only with an access token and a synced clock; otherwise it is marked pending
     * for checkNtpTime.
     */
    public void updateChannel(final String channel,
                              final String referrer) {
        SdkUtils.referrer = referrer;
        ChannelInfo.getInstance().setChannel(channel);
        if (deviceInfo == null) {
            deviceInfo = PhoneInformation.getInstance().getDeviceInfo();
        }

        deviceInfo.putString("channel", channel);
        MoboSDK.getInstance().moboTracking(
            MoboSDK.getInstance().getActivity(), 4);

        MoboAPI.getInstance().setParams(deviceInfo);

        final String accessToken = ModelMoboUserInfo
            .getInstance().getUserAccessToken();
        final String accessSN = ModelMoboUserInfo.getInstance()
            .getUserId();
        // This only posts its work. When updateChannel runs on the main thread, getGeneralInfo
        // below fills and serializes ChannelInfo before the payment values are written.
        MoboSDK.getInstance().setJsonForPaymentCallback(
            accessToken, accessSN);

        String result = MoboSDK.getInstance().getGeneralInfo();
        vn.lanbevan.sdk.event.mtsdk.MTSDK.getInstance().init(mActivity, result);

        if (!TextUtils.isEmpty(accessToken)) {
            if (MoboAPI.getTimeOffset() != -2000L) {
                MoboAPI.getInstance().updateChannel(channel, referrer,
                    accessToken, new ResultListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                        }

                        @Override
                        public void onFail(String error) {
                        }
                    });
            } else {
                SdkUtils.pendingChannelUpdate = true;
            }
        } else {
            SdkUtils.pendingChannelUpdate = true;
        }
    }
}
