package com.smartfoxserver.v2.entities.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the SmartFoxServer 2X SFSObject: an ordered map of typed values. On the wire of the
 * stand-in protocol it is a plain JSON object (strings, numbers, null).
 */
public class SFSObject implements ISFSObject {

    private final Map<String, SFSDataWrapper> data = new LinkedHashMap<String, SFSDataWrapper>();

    public SFSObject() {
    }

    @Override
    public void put(String key, SFSDataWrapper wrapper) {
        data.put(key, wrapper);
    }

    /**
     * Any held value is turned into its text, so an INT 5 gives "5", where SmartFoxServer's
     * SFSObject casts the value to String.
     */
    @Override
    public String getUtfString(String key) {
        Object value = value(key);
        return value == null ? null : value.toString();
    }

    /**
     * SmartFoxServer's SFSObject casts the value to Integer; here any Number is narrowed, so a
     * LONG 4294967297 gives 1, and a string is parsed, throwing NumberFormatException if it is not
     * numeric.
     */
    @Override
    public Integer getInt(String key) {
        Object value = value(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null ? null : Integer.valueOf(value.toString());
    }

    @Override
    public Long getLong(String key) {
        Object value = value(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /**
     * Gives the JSON wire form, not the typed, indented dump that SmartFoxServer's SFSObject
     * produces.
     */
    @Override
    public String getDump() {
        return toJson().toString();
    }

    private Object value(String key) {
        SFSDataWrapper wrapper = data.get(key);
        return wrapper == null ? null : wrapper.getObject();
    }

    /** The wire form of the stand-in protocol. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, SFSDataWrapper> entry : data.entrySet()) {
            Object value = entry.getValue().getObject();
            if (value == null || entry.getValue().getTypeId() == SFSDataType.NULL) {
                json.add(entry.getKey(), JsonNull.INSTANCE);
            } else if (value instanceof Number) {
                json.add(entry.getKey(), new JsonPrimitive((Number) value));
            } else {
                json.add(entry.getKey(), new JsonPrimitive(value.toString()));
            }
        }
        return json;
    }

    /** Reads the wire form: whole numbers become INT or LONG, other primitives UTF_STRING. */
    public static SFSObject fromJson(JsonObject json) {
        SFSObject object = new SFSObject();
        if (json == null) {
            return object;
        }
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement element = entry.getValue();
            if (element == null || element.isJsonNull()) {
                object.put(entry.getKey(), new SFSDataWrapper(SFSDataType.NULL, null));
            } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                long number = element.getAsLong();
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    object.put(entry.getKey(), new SFSDataWrapper(SFSDataType.INT, (int) number));
                } else {
                    object.put(entry.getKey(), new SFSDataWrapper(SFSDataType.LONG, number));
                }
            } else if (element.isJsonPrimitive()) {
                object.put(entry.getKey(), new SFSDataWrapper(SFSDataType.UTF_STRING, element.getAsString()));
            } else {
                object.put(entry.getKey(), new SFSDataWrapper(SFSDataType.UTF_STRING, element.toString()));
            }
        }
        return object;
    }
}
