package vn.lanbevan.sdk.lib;

/**
 * Callback for one asynchronous result: onSuccess with the value, onFail with a message.
 */
public abstract interface ResultListener<T> {
	  // do cong viec sau khi co ket qua
    public abstract void onSuccess(T mutile);
    
    // ket noi that bai
    public abstract void onFail(String paramString);
}
