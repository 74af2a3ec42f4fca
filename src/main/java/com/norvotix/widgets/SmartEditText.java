/*
 * Posts an EditSlot(1) event on the default EventBus when Back is released before the input method
 * handles it, and returns false so normal Back handling, such as closing the soft keyboard, still
 * runs.
 */
package com.norvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import logging.Logger;

import org.greenrobot.eventbus.EventBus;

import app.model3.EditSlot;

public class SmartEditText extends androidx.appcompat.widget.AppCompatEditText {

    public SmartEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        Logger.getInstance().i("dpfmsdksfgd", keyCode +" " + event.getAction());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only ACTION_UP posts, so one Back press produces one event rather than two.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                EventBus.getDefault().post(new EditSlot(1));
            }
        }
        return false;
    }
}
