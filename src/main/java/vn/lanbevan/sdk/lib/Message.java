/*
 * Parses server replies with one shared Gson. fromJson turns reply text into a Message (or any
 * other class), and toJson writes objects back. Gson fills the code, message and data fields from
 * the JSON keys. Callers then read the data either raw with getData or as a typed object with
 * getDataObject, which also accepts data that was sent as a JSON-encoded string.
 */
package vn.lanbevan.sdk.lib;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

/**
 * Reply envelope of the SDK servers: {"code":"...","msg"|"message":"...","data":...}.
 * The data may be an object, an array or a string, so it is kept as a JsonElement and read
 * on demand with getDataObject.
 */
public class Message {
    /**
     * Gson instances are thread-safe, so this one instance serves every parse and write.
     */
    public static final Gson GSON = new Gson();

    @SerializedName("code")
    private String code;

    /**
     * Either key fills this one field, so getMessage and getMsg return the same value whichever
     * key the server used.
     */
    @SerializedName(value = "msg", alternate = {"message"})
    private String msg;

    @SerializedName("data")
    private JsonElement data;

    /**
     * Parses any JSON text into the given class; null when the text is empty or not valid JSON.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        // Any parse error is caught and turned into null, so every caller must check the result
        // for null.
        try {
            return GSON.fromJson(json, classOfT);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * The data as sent: a string data comes back as the plain string (no quotes), an object or
     * array as its JsonElement (toString gives its JSON); null when absent.
     */
    public Object getData() {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // Any primitive comes back in its string form, not only a string: a number 5 is returned
        // as "5".
        if (data.isJsonPrimitive()) {
            return data.getAsString();
        }
        return data;
    }

    public <T> T getDataObject(Class<T> classOfT) {
        return getDataObject((Type) classOfT);
    }

    /**
     * Reads the data as the given type; a string data is parsed as JSON text. Null when the data
     * is absent or does not fit the type.
     */
    public <T> T getDataObject(Type typeOfT) {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        try {
            // Only string primitives are parsed a second time. A data string holding {"id":3} is
            // read as JSON text into the target type, while numbers and booleans fall through to
            // the direct conversion.
            if (data.isJsonPrimitive() && data.getAsJsonPrimitive().isString()) {
                return GSON.fromJson(data.getAsString(), typeOfT);
            }
            // Objects, arrays and non-string primitives convert directly. A mismatch, such as an
            // array read as an object, throws and is caught below as null.
            return GSON.fromJson(data, typeOfT);
        } catch (Exception e) {
            return null;
        }
    }
}
