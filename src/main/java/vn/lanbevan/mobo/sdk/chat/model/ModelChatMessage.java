/*
 * A mutable pair filled by setters; content stays null until setContent is called, so readers
 * should check it.
 */
package vn.lanbevan.mobo.sdk.chat.model;

/**
 * A received chat: its decrypted content and the sender's id.
 */
public class ModelChatMessage {

    private ModelChatContent content;
    private String from;

    public ModelChatContent getContent() {
        return content;
    }

    public void setContent(ModelChatContent content) {
        this.content = content;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
