package com.norvotix.widgets.expendableLayoutExtends;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ExpandableRelativeLayout that a tap toggles between its states.
 */
public class NewExpandableRelativeLayout extends ExpandableRelativeLayout {

    public NewExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void toggle() {
        if (isExpanded()) collapse();
        else expand();
    }
}
