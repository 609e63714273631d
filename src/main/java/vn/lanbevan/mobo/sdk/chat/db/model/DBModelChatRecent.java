/*
 * A mutable bean for DBMODEL_CHAT_RECENT rows. getAllChatRecent builds it and
 * addOrUpdateListChatRecent writes it. groupId, avatar, userId and isAdmin have no setters, so
 * after construction only the id, message text, times and read count can change. Identity is by id
 * alone, so list lookups such as contains or indexOf still find a row after its other fields
 * change.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

/**
 * A row of the recent-chat list, one per group (admin rows use the admin id "1"/"2").
 * isRead counts unread messages (-1 = the last send failed); isAdmin is 1 for system rows.
 * Rows are equal when their ids are equal.
 */
public class DBModelChatRecent {

    private Long id;
    private String groupId;
    private String lastMessage;
    private String lastMessageTime;
    private String lastMessageDate;
    /**
     * Sort key of the recent list, newest first in getAllChatRecent. It is a long, unlike the text
     * time and date fields.
     */
    private long lastTime;
    private String avatar;
    private int isRead;
    private String userId;
    private int isAdmin;

    public DBModelChatRecent() {
    }

    public DBModelChatRecent(Long id, String groupId, String lastMessage, String lastMessageTime,
                             String lastMessageDate, long lastTime, String avatar, int isRead,
                             String userId, int isAdmin) {
        this.id = id;
        this.groupId = groupId;
        this.lastMessage = lastMessage;
        this.lastMessageTime = lastMessageTime;
        this.lastMessageDate = lastMessageDate;
        this.lastTime = lastTime;
        this.avatar = avatar;
        this.isRead = isRead;
        this.userId = userId;
        this.isAdmin = isAdmin;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(String lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(String lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getUserId() {
        return userId;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DBModelChatRecent)) return false;
        // Two rows with null ids are equal, so all unsaved rows match one another.
        Long otherId = ((DBModelChatRecent) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0, any other id uses Long's hash.
        return id == null ? 0 : id.hashCode();
    }
}
