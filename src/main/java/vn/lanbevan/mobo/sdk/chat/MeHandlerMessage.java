/*
 * The fields are package-private and set directly, with no constructor or checks, so only code in
 * this package fills or reads a message.
 */
package vn.lanbevan.mobo.sdk.chat;

import vn.lanbevan.sdk.lib.ResultListener;

/**
 * One finished ChatAPI call, handed to the main-thread handler: the caller's callback, the request
 * body that was sent and the server's reply (or the failure text).
 */
class MeHandlerMessage {
    ResultListener<String> callBack;
    String request;
    String result;
}
