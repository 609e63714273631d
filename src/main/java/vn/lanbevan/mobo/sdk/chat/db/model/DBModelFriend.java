/*
 * Holds one cached user row; id and sessionId are set only by the constructor, and only the JSON
 * text can change later.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

/**
 * A cached user: id, the ModelFriend JSON and the chat session it was fetched in.
 */
public class DBModelFriend {

    private Long id;
    /**
     * Stored as text, so reading any field of the user means parsing this string as a ModelFriend.
     */
    private String friend;
    private String sessionId;

    public DBModelFriend() {
    }

    public DBModelFriend(Long id, String friend, String sessionId) {
        this.id = id;
        this.friend = friend;
        this.sessionId = sessionId;
    }

    public Long getId() {
        return id;
    }

    public String getFriend() {
        return friend;
    }

    public void setFriend(String friend) {
        this.friend = friend;
    }

    public String getSessionId() {
        return sessionId;
    }
}
