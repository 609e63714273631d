/*
 * Stand-in for the cocos2d-x Lua bridge (org.cocos2dx.lib.Cocos2dxLuaJavaBridge), whose real
 * methods are native calls into the Lua VM. There is no Lua VM here: each call is recorded
 * (callback handle and string) and logged, so a run shows what Lua would have received.
 */
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";
    /** Each call as "handle value"; released handles as "release handle". */
    public static final List<String> calls = new ArrayList<String>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "lua function " + luaFunctionId + " <- " + value);
        calls.add(luaFunctionId + " " + value);
        // Always 0 here, while the engine returns the result of the Lua function.
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release lua function " + luaFunctionId);
        calls.add("release " + luaFunctionId);
        return 0;
    }
}
