/*
 * Gson reads the server fields. contactName is transient, so Gson neither reads nor writes it, and
 * it stays null until setContactName is called. isRequest is the only server field with a setter,
 * so a row's request state can be updated after parsing.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

/**
 * U_UPLOAD_CONTACTS: an uploaded phone contact that uses the app. username is the phone with a
 * two-digit country prefix; contactName is the local address-book name.
 */
public class ModelUploadContact {

    @SerializedName("id")
    private String id;
    @SerializedName("username")
    private String username;
    @SerializedName("full_name")
    private String fullname;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("is_request")
    private String isRequest;
    /**
     * Transient: excluded from both parsing and serialization.
     */
    private transient String contactName;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFullname() {
        return fullname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIsRequest() {
        return isRequest;
    }

    public void setIsRequest(String isRequest) {
        this.isRequest = isRequest;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}
