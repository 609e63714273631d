package sfs2x.client.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SmartFoxServer 2X client BaseEvent: a type name and its arguments.
 */
public class BaseEvent {

    private final String type;
    private final Map<String, Object> arguments;

    public BaseEvent(String type, Map<String, Object> arguments) {
        this.type = type;
        this.arguments = arguments == null ? new HashMap<String, Object>() : arguments;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getArguments() {
        return arguments;
    }
}
