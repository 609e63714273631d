/*
 * Gson target for the one-letter keys of a message body. Every field is read-only except message,
 * so the text can be replaced in place while the other fields keep what the server sent.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * The decrypted content of a chat or system message: room, send time, URL-encoded text, chat id,
 * and for system messages the activity type ("1" text) and the sender.
 */
public class ModelChatContent {

    @SerializedName("R")
    private String roomId;
    /**
     * Boxed Long, so it stays null when the T key is absent instead of defaulting to 0; unboxing
     * it without a check would throw.
     */
    @SerializedName("T")
    private Long time;
    @SerializedName("M")
    private String message;
    @SerializedName("CID")
    private String chatId;
    /**
     * Kept as a string, so test it with equals against "1", not as a number.
     */
    @SerializedName("AT")
    private String activityType;
    @SerializedName("U")
    private String userId;
    @SerializedName("N")
    private String fullname;
    @SerializedName("A")
    private String avatar;

    public String getRoomId() {
        return roomId;
    }

    public Long getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getChatId() {
        return chatId;
    }

    public String getActivityType() {
        return activityType;
    }

    public String getUserId() {
        return userId;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAvatar() {
        return avatar;
    }
}
