/*
 * Pairs an Android Message with an integer tag so both travel together; the tag stays 0 when the
 * empty or single-argument constructor is used.
 */
package vn.lanbevan.sdk.event.model;

import android.os.Message;

public class ModelReturnMessage {
	private Message message;
	private int tag;
	
	public ModelReturnMessage() {
	}
	
	public ModelReturnMessage(int tag, Message message) {
		super();
		this.tag = tag;
		this.message = message;
	}
	
	public ModelReturnMessage(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

	public int getTag() {
		return tag;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	@Override
	public String toString() {
		return "ModelReturnMessage [message=" + message + ", tag=" + tag + "]";
	}	
}
