/*
 * Holds one stored chat room. The identity fields (id, groupId, isGroup, sessionId, groupType and
 * isSupport) are set only through the constructor. Name, avatar and the member JSON have setters,
 * so a room can be updated in place.
 */
package vn.lanbevan.mobo.sdk.chat.db.model;

/**
 * A chat room and its members (JSON array of ModelFriend/ModelMember). groupType 1 = group page;
 * isSupport 1 = the GM support room.
 */
public class DBModelGroupMember {

    private Long id;
    private String groupId;
    private String name;
    private String avatar;
    /**
     * The whole member list is one JSON string, and setMembers replaces it entirely, so changing
     * one member means parsing, editing and re-serializing the list.
     */
    private String members;
    /**
     * An int flag like groupType and isSupport; the constructor stores the given value and nothing
     * here checks its range.
     */
    private int isGroup;
    private String sessionId;
    private int groupType;
    private int isSupport;

    public DBModelGroupMember() {
    }

    public DBModelGroupMember(Long id, String groupId, String name, String avatar, String members,
                              int isGroup, String sessionId, int groupType, int isSupport) {
        this.id = id;
        this.groupId = groupId;
        this.name = name;
        this.avatar = avatar;
        this.members = members;
        this.isGroup = isGroup;
        this.sessionId = sessionId;
        this.groupType = groupType;
        this.isSupport = isSupport;
    }

    public Long getId() {
        return id;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getGroupType() {
        return groupType;
    }

    public int getIsSupport() {
        return isSupport;
    }
}
