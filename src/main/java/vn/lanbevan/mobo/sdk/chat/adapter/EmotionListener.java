/*
 * Two callbacks, one per kind of key. The int is an Android drawable resource id.
 */
package vn.lanbevan.mobo.sdk.chat.adapter;

/**
 * Receives taps on the emoticon panel: an emoticon (its text code and image) or the delete key.
 */
public interface EmotionListener {
    void onClick(String emoticonText, int drawableResId);

    void onDelClick();
}
