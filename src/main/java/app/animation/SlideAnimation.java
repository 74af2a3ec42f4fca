package app.animation;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the two result buttons of an end screen. State 1 slides the buttons by distance to open
 * the list of the chosen button, 2 slides them back, 3 switches the open list to the chosen button
 * (the buttons stay). The chosen button ends fully shown and the other one dimmed while a list is
 * open; a side with count 0 stays dimmed.
 */
public class SlideAnimation extends Animation {
    public final View root, chosen, other, buttons;
    public final int distance, state, count;
    public final float fromShift, toShift, fromOther, toOther;

    public SlideAnimation(Context context, View root, View chosen, View other, View buttons, int distance, int state, int count) {
        this.root = root;
        this.chosen = chosen;
        this.other = other;
        this.buttons = buttons;
        this.distance = distance;
        this.state = state;
        this.count = count;
        fromShift = buttons.getTranslationY();
        toShift = state == 2 || state == 0 ? 0f : -distance;
        fromOther = other.getAlpha();
        toOther = state == 2 || state == 0 ? (count == 0 ? 0.5f : 1f) : 0.5f;
    }

    @Override
    protected void applyTransformation(float t, Transformation transformation) {
        buttons.setTranslationY(fromShift + (toShift - fromShift) * t);
        other.setAlpha(fromOther + (toOther - fromOther) * t);
        chosen.setAlpha(1f);
        root.invalidate();
    }
}
