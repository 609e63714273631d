/*
 * A contact row built from a number and a name. isSend starts null, not false, until setIsSend is
 * called, so getIsSend must be null-checked before unboxing.
 */
package vn.lanbevan.mobo.sdk.chat.model;

/**
 * A phone contact that does not use the app, and whether an invite SMS was sent to it.
 */
public class ModelPhoneContact {

    private String phoneNumber;
    private String name;
    private Boolean isSend;

    public ModelPhoneContact(String phoneNumber, String name) {
        this.phoneNumber = phoneNumber;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getIsSend() {
        return isSend;
    }

    public void setIsSend(boolean isSend) {
        this.isSend = isSend;
    }
}
