/*
 * One callback per connection outcome, plus onMessage, which receives every other event
 * unfiltered, so the listener must check the event type itself.
 */
package vn.lanbevan.mobo.sdk.chat.service;

import sfs2x.client.core.BaseEvent;

/**
 * Receives what a SmartfoxClient hears: the connection result, a lost link, and every other
 * SmartFox event.
 */
public interface IMessageListener {

    void onConnectOK();

    void onConnectionFail();

    void onDisconnected();

    void onMessage(BaseEvent event);
}
