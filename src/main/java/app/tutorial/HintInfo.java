package app.tutorial;

import android.view.View;

import java.util.ArrayList;

/**
 * What a tutorial hint points at: the game mode and app id it belongs to, the target view, an
 * optional first label and further labels, whether touches outside are blocked, and delays.
 */
public class HintInfo {
    public int mode, appId, delay, extra;
    public View target, label;
    public boolean blockTouches;
    public ArrayList labels;

    public HintInfo(int mode, int appId, View target, View label, boolean blockTouches, ArrayList labels, int delay, int extra) {
        this.mode = mode;
        this.appId = appId;
        this.target = target;
        this.label = label;
        this.blockTouches = blockTouches;
        this.labels = labels;
        this.delay = delay;
        this.extra = extra;
    }
}
