/*
 * A record of one system-conversation message, built with the full constructor, where isLast and
 * the selection flag are the only mutable state. Equality and hashing use cid alone, so two
 * objects with the same chat id count as one in sets and list lookups even if every other field
 * differs. Two objects that both have a null cid are also equal.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

/**
 * A message of a system conversation (groupId "1" assistant, "2" admin). isLast marks the newest
 * one. Messages are equal when their chat ids (cid) are equal.
 */
public class DBModelMoboMessage {

    private Long id;
    private String userId;
    private String fullname;
    private String avatar;
    private String groupId;
    private String message;
    private String time;
    private String cid;
    private String activityType;
    /**
     * An int flag, not a boolean; setIsLast is the only way it changes after construction.
     */
    private int isLast;
    /** Selection state in the delete mode of the list; not stored. */
    private transient boolean checked;

    public DBModelMoboMessage() {
    }

    public DBModelMoboMessage(Long id, String userId, String fullname, String avatar, String groupId,
                              String message, String time, String cid, String activityType, int isLast) {
        this.id = id;
        this.userId = userId;
        this.fullname = fullname;
        this.avatar = avatar;
        this.groupId = groupId;
        this.message = message;
        this.time = time;
        this.cid = cid;
        this.activityType = activityType;
        this.isLast = isLast;
    }

    public Long getId() {
        return id;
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

    public String getGroupId() {
        return groupId;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getCid() {
        return cid;
    }

    public String getActivityType() {
        return activityType;
    }

    public int getIsLast() {
        return isLast;
    }

    public void setIsLast(int isLast) {
        this.isLast = isLast;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DBModelMoboMessage)) return false;
        String otherCid = ((DBModelMoboMessage) o).cid;
        return cid == null ? otherCid == null : cid.equals(otherCid);
    }

    @Override
    public int hashCode() {
        return cid == null ? 0 : cid.hashCode();
    }
}
