package com.smartfoxserver.v2.exceptions;

/**
 * Stand-in for the SmartFoxServer 2X client library's SFSException (vendor jar, not served by a
 * registry). Thrown by event listeners.
 */
public class SFSException extends Exception {

    public SFSException(String message) {
        super(message);
    }
}
