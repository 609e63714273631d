package com.smartfoxserver.v2.entities.data;

/**
 * Stand-in for the SmartFoxServer 2X ISFSObject, with the members this project calls.
 */
public interface ISFSObject {

    void put(String key, SFSDataWrapper wrapper);

    String getUtfString(String key);

    Integer getInt(String key);

    Long getLong(String key);

    String getDump();
}
