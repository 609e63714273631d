package sfs2x.client.requests;

import com.google.gson.JsonObject;

/**
 * Stand-in for the SmartFoxServer 2X client IRequest. In the stand-in a request is one JSON line
 * sent to the server.
 */
public interface IRequest {

    JsonObject toMessage();
}
