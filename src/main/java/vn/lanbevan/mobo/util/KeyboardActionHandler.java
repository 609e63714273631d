/*
 * Turns key presses from a KeyboardView into edits of the EditText that has focus in a dialog. For
 * the codes it knows, onKey inserts characters, deletes, clears, or moves the cursor or the focus.
 * A few codes are reported to the listener as MessageEvent values instead of editing the text, and
 * the other KeyboardView callbacks do nothing.
 */
package vn.lanbevan.mobo.util;

import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import vn.lanbevan.mobo.model.MessageEvent;
import vn.lanbevan.sdk.lib.ResultListener;

public class KeyboardActionHandler implements KeyboardView.OnKeyboardActionListener {
    private Dialog dialog;
    private ResultListener<MessageEvent> listener;

    public KeyboardActionHandler(Dialog dialog, ResultListener<MessageEvent> listener) {
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        View focusCurrent = dialog.getCurrentFocus();
        // Compares the exact class, so keys do nothing while a subclass of EditText has focus.
        if (focusCurrent != null && focusCurrent.getClass() == EditText.class) {
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            // Only the selection start is used: deleting removes the one character before it and
            // inserting puts text at it, without replacing a selected range.
            int start = edittext.getSelectionStart();

            // This code, like 0, -100 and -101 below, is passed to the listener as MessageEvent 4
            // to 7 rather than changing the text.
            if (primaryCode == Keyboard.KEYCODE_CANCEL) {
                listener.onSuccess(new MessageEvent(4, null));
            } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
                // Delete
                if (editable != null && start > 0)
                    editable.delete(start - 1, start);
            } else if (primaryCode == 55006) {
                if (editable != null)
                    editable.clear();
            } else if (primaryCode == 55002) {
                // Cursor moves are bounded so the position stays between 0 and the text length.
                if (start > 0)
                    edittext.setSelection(start - 1);
            } else if (primaryCode == 55003) {
                if (start < edittext.length())
                    edittext.setSelection(start + 1);
            } else if (primaryCode == 55001) {
                edittext.setSelection(0);
            } else if (primaryCode == 55004) {
                edittext.setSelection(edittext.length());
            } else if (primaryCode == 55000) {
                // Codes 55000 and 55005 move focus to the previous and the next focusable view,
                // and nothing happens when there is none.
                View v = edittext.focusSearch(View.FOCUS_BACKWARD);
                if (v != null)
                    v.requestFocus();
            } else if (primaryCode == 55005) {
                View v = edittext.focusSearch(View.FOCUS_FORWARD);
                if (v != null)
                    v.requestFocus();
            } else if (primaryCode == 0) {
                listener.onSuccess(new MessageEvent(5, null));
            } else if (primaryCode == -100) {
                listener.onSuccess(new MessageEvent(6, null));
            } else if (primaryCode == -101) {
                listener.onSuccess(new MessageEvent(7, null));
            } else {
                // Any other code is treated as a character, e.g. 65 inserts "A" at the cursor.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }
    }

    @Override
    public void onPress(int arg0) {
    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {

    }
}
