/*
 * Read-only Gson target for one system message. content holds a second JSON document as text, so
 * reaching the body takes another parse into ModelChatContent. time is a string here, unlike the
 * Long inside that content.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * A system message (assistant or admin room): the sender and a ModelChatContent JSON string.
 */
public class ModelMoboMessage {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("fullname")
    private String fullname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("content")
    private String content;
    @SerializedName("time")
    private String time;

    public String getUserId() {
        return userId;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getTime() {
        return time;
    }
}
