/*
 * Decides what follows a login. An access token that SdkUtils reports as a first account goes to
 * account management on the UI thread, and any other account first fetches its level and then
 * shows the welcome banner.
 */
package vn.lanbevan.mobo.view;

import android.content.Context;

import vn.lanbevan.mobo.common.MoboLogger;
import vn.lanbevan.mobo.model.ModelMoboUserInfo;
import vn.lanbevan.mobo.sdk.MoboSDK;
import vn.lanbevan.mobo.switchaccount.MoboSwitchAccount;
import vn.lanbevan.mobo.model.LevelManager;
import vn.lanbevan.mobo.util.DialogManager;
import vn.lanbevan.mobo.util.MoboAPI;
import vn.lanbevan.mobo.util.SdkUtils;
import vn.lanbevan.sdk.lib.Message;
import vn.lanbevan.sdk.lib.ResultListener;

/**
 * Màn hình chào mừng người chơi
 *
 */
public class WelcomeView {

    public WelcomeView(Context context) {
        if (SdkUtils.isFirstAccount(ModelMoboUserInfo.getInstance().getUserAccessToken())) {
            MoboSDK.getInstance().getActivity()
                    .runOnUiThread(new Runnable() {
                        public void run() {
                            MoboSwitchAccount.getInstance().manageAccount(MoboSDK.getInstance().getActivity(), false);
                        }
                    });

        } else {
            // The level is parsed and stored in LevelManager before WelcomeMessageLayer is built,
            // since that layer's sync reads the level. A null message skips the store but the
            // banner still shows, while a failed request is only logged and no banner appears.
            MoboAPI.getInstance().checkLevel(ModelMoboUserInfo.getInstance().getUserAccessToken(), new ResultListener<String>() {

                @Override
                public void onFail(String arg0) {
                    MoboLogger.getInstance().error("LayerWelcomeMessage", "Fail: " + arg0);
                }

                @Override
                public void onSuccess(String arg0) {
                    Message message = Message.GSON.fromJson(arg0, Message.class);
                    if (message != null) {
                        LevelManager.setInstance(message
                                .getDataObject(LevelManager.class));
                    } 

                    DialogManager.getInstance().showLayer(new WelcomeMessageLayer(context));
                }
            });
        }

    }

}
