/*
 * A two-string bean filled through setters; it has no JSON keys, so it is built in code rather
 * than parsed.
 */
package vn.lanbevan.mobo.sdk.chat.model;

/**
 * A friend row of the local search.
 */
public class ModelFriendSearch {

    private String id;
    private String name;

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
}
