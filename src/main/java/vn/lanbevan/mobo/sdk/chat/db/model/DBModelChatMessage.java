/*
 * A plain mutable row bean for DBMODEL_CHAT_MESSAGE. DatabaseService fills it through the
 * ten-argument constructor when reading, and reads it through the getters when writing, one column
 * per field. The no-argument constructor leaves id null and every int at 0, so a row saved without
 * setId gets a new row id.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

/**
 * A row of the chat history. id is the time in ms (null gives a new row id).
 * type: 0 mine, 1 theirs, 2 sender name row, 3 leave, 4 added, 5 group info changed, 6 media,
 * 7 GM issue done. status: 3 sending, -2 failed (offline), -1 error, 1/2 delivered, 0 read back.
 */
public class DBModelChatMessage {

    /**
     * Long, not long, so null can reach SQLite and let it pick the row id. A NULL read back maps
     * to null.
     */
    private Long id;
    private String message;
    private String fromUserId;
    private String groupId;
    private String timeChat;
    private String dateChat;
    private int isGroup;
    /**
     * deleteChatMessageByCid removes every row carrying this cid.
     */
    private String cid;
    /**
     * There is no range check on type or status; any int is stored and returned as given.
     */
    private int type;
    private int status;

    public DBModelChatMessage() {
    }

    public DBModelChatMessage(Long id, String message, String fromUserId, String groupId, String timeChat,
                              String dateChat, int isGroup, String cid, int type, int status) {
        this.id = id;
        this.message = message;
        this.fromUserId = fromUserId;
        this.groupId = groupId;
        this.timeChat = timeChat;
        this.dateChat = dateChat;
        this.isGroup = isGroup;
        this.cid = cid;
        this.type = type;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTimeChat() {
        return timeChat;
    }

    public void setTimeChat(String timeChat) {
        this.timeChat = timeChat;
    }

    public String getDateChat() {
        return dateChat;
    }

    public void setDateChat(String dateChat) {
        this.dateChat = dateChat;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
