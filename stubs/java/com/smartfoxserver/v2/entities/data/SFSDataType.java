package com.smartfoxserver.v2.entities.data;

/**
 * Stand-in for the SmartFoxServer 2X SFSDataType: the value types this project puts into an
 * SFSObject, plus LONG for the server's time stamps.
 */
public enum SFSDataType {
    NULL, INT, LONG, UTF_STRING
}
