package sfs2x.client.requests;

import com.google.gson.JsonObject;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

/**
 * Stand-in for the SmartFoxServer 2X client ExtensionRequest (a zone extension command). Wire form:
 * {"t":"ext","cmd":..,"params":{..}}.
 */
public class ExtensionRequest implements IRequest {

    private final String extCmd;
    private final ISFSObject params;

    /**
     * Only the two-argument form exists, with no room or UDP choice, unlike the SmartFoxServer
     * client.
     */
    public ExtensionRequest(String extCmd, ISFSObject params) {
        this.extCmd = extCmd;
        this.params = params;
    }

    @Override
    public JsonObject toMessage() {
        JsonObject message = new JsonObject();
        message.addProperty("t", "ext");
        message.addProperty("cmd", extCmd);
        message.add("params", params instanceof SFSObject ? ((SFSObject) params).toJson() : new JsonObject());
        return message;
    }
}
