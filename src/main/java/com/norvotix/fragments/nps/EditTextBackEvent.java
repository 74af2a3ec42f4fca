/*
 * An EditText that, when Back is released while the keyboard is up, passes itself and its current
 * text to one optional listener. It does not consume the key, so normal Back handling still runs.
 */
package com.norvotix.fragments.nps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextBackEvent extends androidx.appcompat.widget.AppCompatEditText {

    public OnImeBackListener onImeBackListener;

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees the key before the input method does. Only the ACTION_UP half is
        // reported, so one press gives one callback.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (onImeBackListener != null) {

                onImeBackListener.onImeBack(this, this.getText().toString());
            }
        }
        // The event is not consumed here, and the default pre-IME handling decides the result.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Keeps a single listener and replaces any earlier one. Passing null turns the callback off.
     */
    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        onImeBackListener = listener;
    }

    public interface OnImeBackListener {
        void onImeBack(EditTextBackEvent ctrl, String text);
    }
}
