/*
 * A three-string bean built field by field through setters before it is turned into JSON.
 */
package vn.lanbevan.mobo.sdk.chat.model;

/**
 * The bubble shown on the Me button: text, unread count and kind ("CHAT", "LOGIN", "LOGOUT"),
 * broadcast as JSON.
 */
public class ModelChatMessageFroMeButton {

    private String message;
    /**
     * Kept as a String, so the count is serialized as a JSON string, for example "3" rather than
     * 3.
     */
    private String number;
    private String type;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
