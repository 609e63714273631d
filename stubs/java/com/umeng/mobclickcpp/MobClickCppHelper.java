/*
 * Stand-in for Umeng's cocos2d-x analytics helper: logs the call, sends nothing.
 */
package com.umeng.mobclickcpp;

import android.content.Context;
import android.util.Log;

public class MobClickCppHelper {
    public static void init(Context context) {
        Log.i("MobClickCppHelper", "init " + context.getPackageName());
    }
}
