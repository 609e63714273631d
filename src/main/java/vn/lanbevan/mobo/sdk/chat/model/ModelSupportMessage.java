/*
 * Read-only Gson target; content must be parsed a second time, as ModelChatContent JSON, to get
 * the message itself.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * One support chat message from C_GET_SUPPORT_MESSAGES: the sender and a ModelChatContent JSON
 * string.
 */
public class ModelSupportMessage {

    @SerializedName("content")
    private String content;
    @SerializedName("user_id")
    private String userId;

    public String getContent() {
        return content;
    }

    public String getUserId() {
        return userId;
    }
}
