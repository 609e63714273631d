/*
 * Carries one Lua request: its message id, a Lua callback handle and the argument string.
 * callLuaFunction returns a string result through that handle.
 */
package org.cocos2dx.platform;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class LuaMsgModel {
	private int msgId;
	//lua回调
	private int luaCallback;
	//lua发过来的数据
	private String args;

	public LuaMsgModel(int msgId, int luaCallback, String args) {
		this.msgId = msgId;
		this.luaCallback = luaCallback;
		this.args = args;
	}

	public int getMsgId() {
		return msgId;
	}
	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getLuaCallback() {
		return luaCallback;
	}
	public void setLuaCallback(int luaCallback) {
		this.luaCallback = luaCallback;
	}

	public String getArgs() {
		return args;
	}
	public void setArgs(String args) {
		this.args = args;
	}

	/**
	 * 调用lua回调方法
	 * @param data
	 */
	public void callLuaFunction(String data) {
		// A handle of 0 means no callback was supplied, so nothing is sent.
		if (luaCallback != 0) {
			Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, data);
		}
	}
}
