/*
 * Pairs an int tag with a Message from the SDK library. The tag can change through setTag, but the
 * message can be set only through the two-argument constructor.
 */
package vn.lanbevan.mobo.model;

import vn.lanbevan.sdk.lib.Message;

public class MessageEvent {
	private int tag;
	private Message message;

	/**
	 * Leaves tag at 0 and message null.
	 */
	public MessageEvent() {
	}

	public MessageEvent(int tag, Message message) {
		this.tag = tag;
		this.message = message;
	}

	public int getTag() {
		return tag;
	}

	public Message getMessage() {
		return message;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		return "ModelReturnMessage [message=" + message + ", tag=" + tag + "]";
	}

}
