/*
 * Gson-mapped pair of an int level and a message; an absent level key leaves 0.
 */
package vn.lanbevan.mobo.model;

import com.google.gson.annotations.SerializedName;

public class LevelMessage {

    @SerializedName("level")
    private int level;
    @SerializedName("message")
    private String message;

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
