/*
 * Stand-in for quick-cocos2d-x's PSNative (native dialogs and device calls for Lua). Only
 * init, the member this project calls, is kept: it remembers the activity.
 */
package org.cocos2dx.utils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PSNative {
    static Cocos2dxActivity mContext;

    public static void init(Cocos2dxActivity context) {
        mContext = context;
    }
}
