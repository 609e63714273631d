/*
 * Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x: the "me" answer.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}
