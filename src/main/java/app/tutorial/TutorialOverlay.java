package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norvotix.utils.AppPreferences;

import overlays.TouchBlockLayout;

/**
 * Shows a tutorial hand over a target view once per app id: scheduleStageFlow places it after a
 * delay (with a touch-blocking layer tagged 10002 when asked), finishScene takes it down and marks
 * the hint as seen, finishStage also counts the stage a game reports.
 */
public class TutorialOverlay {
    public static final int STAGE_POINT = 1, STAGE_HAND = 2, STAGE_PULSE = 3, STAGE_SCENE = 4, STAGE_DONE = 5;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable pending;
    public HandHintView hand;
    public TouchBlockLayout blockLayout;

    /** False when the hint was already seen or there is nothing to point at. */
    public boolean scheduleStageFlow(final Activity activity, final HintInfo info, long delay) {
        if (activity == null || info == null || info.target == null
                || AppPreferences.getTutorialCount(activity, STAGE_HAND, info.appId) > 0) return false;
        cancel();
        pending = () -> show(activity, info);
        handler.postDelayed(pending, Math.max(delay, info.delay));
        return true;
    }

    public void show(Activity activity, HintInfo info) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || activity.isFinishing() || !info.target.isShown()) return;
        if (info.blockTouches) {
            blockLayout = new TouchBlockLayout(activity);
            blockLayout.setTag(10002);
            content.addView(blockLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        hand = new HandHintView(activity);
        content.addView(hand, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int[] at = new int[2], origin = new int[2];
        View point = info.label != null ? info.label : info.target;
        point.getLocationInWindow(at);
        content.getLocationInWindow(origin);
        hand.showPopup(true, at[0] - origin[0] + point.getWidth() / 2f, at[1] - origin[1] + point.getHeight() / 2f, content.getHeight(), true);
    }

    public void cancel() {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
        if (hand != null) {
            hand.hideHand(false);
            if (hand.getParent() instanceof ViewGroup) ((ViewGroup) hand.getParent()).removeView(hand);
        }
        if (blockLayout != null && blockLayout.getParent() instanceof ViewGroup) ((ViewGroup) blockLayout.getParent()).removeView(blockLayout);
        hand = null;
        blockLayout = null;
    }

    /** Takes the hint down; any code but -1 marks it as seen for appId. */
    public void finishScene(Context context, int appId, int code) {
        boolean shown = hand != null;
        cancel();
        if (context != null && code != -1 && shown) AppPreferences.incrementTutorialCount(context, STAGE_HAND, appId);
    }

    /** Counts stage code of appId as done when result is not -1, then takes the hint down. */
    public void finishStage(Activity activity, int appId, int code, int result) {
        if (activity != null && result != -1) AppPreferences.incrementTutorialCount(activity, code, appId);
        finishScene(activity, appId, result);
    }
}
