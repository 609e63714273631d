/*
 * Holds one friend suggestion as read from JSON by Gson, with each field bound to its key through
 * @SerializedName. Gson uses the no-argument constructor, and the full constructor and setters let
 * other code fill an instance directly. Accessors only read and write fields with no checks, so
 * when a key is absent from the JSON, the string and list fields stay null and distance stays 0.
 */
package vn.lanbevan.mobo.sdk.chat.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import vn.lanbevan.mobo.model.GameInfo;

public class ModelFriendSuggest {

    @SerializedName("id")
    private String id;
    @SerializedName("full_name")
    private String fullname;
    @SerializedName("avatar")
    private String avatar;
    /**
     * Bound to a JSON number, and left at 0 when the key is missing, so 0 cannot tell "no
     * distance" apart from a real zero.
     */
    @SerializedName("distance")
    private int distance;
    /**
     * Kept as the raw text of is_request rather than a boolean, so callers must compare the string
     * themselves.
     */
    @SerializedName("is_request")
    private String isRequest;
    @SerializedName("birthday")
    private String birthday;
    @SerializedName("sex")
    private String sex;
    /**
     * Each element is parsed into a GameInfo; getGames returns this same list, so changes made
     * through it change this object.
     */
    @SerializedName("games")
    private List<GameInfo> games;

    public ModelFriendSuggest() {
    }

    /**
     * Stores every argument as given, with no null checks and no copy of the games list.
     */
    public ModelFriendSuggest(String id, String fullname, String avatar, int distance, String isRequest, String birthday, String sex, List<GameInfo> games) {
        this.id = id;
        this.fullname = fullname;
        this.avatar = avatar;
        this.distance = distance;
        this.isRequest = isRequest;
        this.birthday = birthday;
        this.sex = sex;
        this.games = games;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public int getDistance(){
        return distance;
    }

    public String getFullname() {
        return fullname;
    }

    public List<GameInfo> getGames() {
        return games;
    }

    public String getId() {
        return id;
    }

    public String getIsRequest() {
        return isRequest;
    }

    public String getSex() {
        return sex;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDistance(int distance){
        this.distance = distance;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public void setGames(List<GameInfo> games) {
        this.games = games;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsRequest(String isRequest) {
        this.isRequest = isRequest;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * String fields are wrapped in single quotes, distance is printed bare and games uses the
     * list's own toString; null fields print as the word null.
     */
    @Override
    public String toString() {
        return "ModelFriendSuggest{" +
                "id='" + id + '\'' +
                ", fullname='" + fullname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", distance=" + distance +
                ", isRequest='" + isRequest + '\'' +
                ", birthday='" + birthday + '\'' +
                ", sex='" + sex + '\'' +
                ", games=" + games +
                '}';
    }
}
