/*
 * Pairs the conversation header, parsed straight into the storable DBModelMoboAdmin, with its
 * latest message; either part is null when its key is missing.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

import vn.lanbevan.mobo.sdk.chat.db.model.DBModelMoboAdmin;

/**
 * One system conversation (assistant "1" or admin "2") with its latest message.
 */
public class ModelSystemConversation {

    @SerializedName("mobo_admin")
    private DBModelMoboAdmin moboAdmin;
    @SerializedName("mobo_message")
    private ModelMoboMessage moboMessage;

    public DBModelMoboAdmin getMoboAdmin() {
        return moboAdmin;
    }

    public ModelMoboMessage getMoboMessage() {
        return moboMessage;
    }
}
