package com.norvotix.widgets.battery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The battery icon of a search result row, showing the item's learning progress as its image. */
public class batteryImageView extends AppCompatImageView {
    public batteryImageView(Context context) {
        super(context);
    }

    public batteryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
