package sfs2x.client.requests;

import com.google.gson.JsonObject;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

/**
 * Stand-in for the SmartFoxServer 2X client LoginRequest. Wire form:
 * {"t":"login","user":..,"pass":..,"zone":..,"params":{..}}.
 */
public class LoginRequest implements IRequest {

    private final String userName;
    private final String password;
    private final String zoneName;
    private final ISFSObject params;

    public LoginRequest(String userName, String password, String zoneName, ISFSObject params) {
        this.userName = userName;
        this.password = password;
        this.zoneName = zoneName;
        this.params = params;
    }

    @Override
    public JsonObject toMessage() {
        JsonObject message = new JsonObject();
        message.addProperty("t", "login");
        message.addProperty("user", userName);
        // The password is sent as given, while the SmartFoxServer client sends a hash of it
        // combined with the session token.
        message.addProperty("pass", password);
        message.addProperty("zone", zoneName);
        message.add("params", params instanceof SFSObject ? ((SFSObject) params).toJson() : new JsonObject());
        return message;
    }
}
