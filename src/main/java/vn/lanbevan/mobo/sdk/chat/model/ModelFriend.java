/*
 * A Gson-filled user record that list screens also edit in place. The relation flags isFriend and
 * isRequest and the online state have setters, and checked holds row selection without being
 * serialized because it is transient. Equality and hashing use only id, so contains, remove and
 * indexOf on lists find a friend by id alone. The one-argument constructor gives an object usable
 * as a key for such lookups.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * A chat user as the server describes it (friend list, general info, group members). Two friends
 * are equal when their ids are equal.
 */
public class ModelFriend {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("avatar")
    private String avatar;
    /**
     * Held as strings exactly as the JSON gives them; nothing here parses or validates them.
     */
    @SerializedName("is_friend")
    private String isFriend;
    @SerializedName("is_request")
    private String isRequest;
    /**
     * Boxed, so getOnline returns null when the online key was missing, and unboxing that result
     * into an int would throw NullPointerException.
     */
    @SerializedName("online")
    private Integer online;
    /** Selection state of a list row; not part of the JSON. */
    private transient boolean checked;

    public ModelFriend() {
    }

    public ModelFriend(String id) {
        this.id = id;
    }

    /**
     * With this constructor fullName and online stay null.
     */
    public ModelFriend(String id, String name, String avatar, String isFriend, String isRequest) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.isFriend = isFriend;
        this.isRequest = isRequest;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(String isFriend) {
        this.isFriend = isFriend;
    }

    public String getIsRequest() {
        return isRequest;
    }

    public void setIsRequest(String isRequest) {
        this.isRequest = isRequest;
    }

    public Integer getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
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
        if (!(o instanceof ModelFriend)) return false;
        String otherId = ((ModelFriend) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
