/*
 * An immutable member record with no no-arg constructor, built with all three values or read by
 * Gson. It lacks ModelFriend's flags, so those read back as null when a stored list is parsed as
 * ModelFriend.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * A group member from C_GET_GROUP_MEMBERS. Same keys as ModelFriend, so stored member lists read
 * back as either.
 */
public class ModelMember {

    @SerializedName("id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("avatar")
    private String avatar;

    public ModelMember(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
