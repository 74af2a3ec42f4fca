/*
 * A FrameLayout that claims every touch before its children see it while interceptTouches is true;
 * setClickState(false) lets touches pass through to them.
 */
package overlays;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchBlockLayout extends FrameLayout {

    public boolean interceptTouches = true;

    public TouchBlockLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouches;
    }

    public void setClickState(boolean intercept){
        interceptTouches = intercept;
    }

}
