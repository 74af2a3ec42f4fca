/*
 * Abstract fragment base that runs a tutorial overlay over the host activity. Every show* helper
 * funnels into openTutorial, which first clears any previous overlay through closeTutorial(-1) and
 * then schedules a new TutorialOverlay stage flow. closeTutorial and notifyResult end the flow:
 * they forward appId and a code to the overlay and notify the CloseListener under their own
 * conditions. offsetEnabled is shared state that is set on each open, saved in onSaveInstanceState
 * and restored in onViewCreated, which also creates tutorialManager.
 */
package app.quiz;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.tutorial.HintInfo;
import app.tutorial.TutorialOverlay;

import com.norvotix.widgets.textview.TextViewCustom;

import logging.Logger;

import overlays.TouchBlockLayout;

import java.util.ArrayList;

public abstract class BaseTutorialFragment extends Fragment {
    public TutorialOverlay tutorialManager;

    public CloseListener closeListener;
    /**
     * mode and appId go into every HintInfo built by openTutorial, and appId also decides in
     * notifyResult whether the close listener fires.
     */
    public int mode = 1, flags = 0, code = 0, appId = 0;

    public boolean offsetEnabled = true;

    /**
     * A code of -1 closes without calling the close listener, and openTutorial relies on this to
     * clear a previous overlay. Any exception is swallowed, so a detached fragment just skips the
     * steps that need an activity.
     */
    public void closeTutorial(int code) {
        try {
            if (code != -1 && closeListener != null)
                closeListener.onClose();

            Logger.getInstance().i("uhrtluhegui", "closeTutorial: " + appId + " " + code);
            if (tutorialManager != null) {
                Logger.getInstance().i("uhrtluhegui", "closeTutorial:");
                tutorialManager.finishScene(getActivity(), appId, code);
            }

            if (getActivity() != null) {
                Window window = getActivity().getWindow();
                if (window != null) {
                    ViewGroup root = (ViewGroup) window.getDecorView();
                    ViewGroup contentView = root.findViewById(android.R.id.content);
                    if (contentView != null) {
                        // The touch-blocking layer is looked up on the activity's content view by
                        // the Integer tag 10002 and removed, so touches reach the screen again.
                        TouchBlockLayout blockLayout = contentView.findViewWithTag(10002);
                        if (blockLayout != null)
                            contentView.removeView(blockLayout);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The listener fires only for a result other than -1, and only when appId is 201 or 301.
     * finishStage is forwarded whatever the result.
     */
    public void notifyResult(int code, int result) {
        if (result != -1) {
            if (closeListener != null && (appId == 201 || appId == 301)) {
                closeListener.onClose();
            }
        }
        if (tutorialManager != null) {
            tutorialManager.finishStage(getActivity(), appId, code, result);
        }
    }

    public final boolean openTutorial(View targetView, View firstLabel, ArrayList labels, int delay, boolean offSet) {
        Logger.getInstance().i("erverwegr", "openTutorial: " + appId + " " + delay);
        closeTutorial(-1);
        offsetEnabled = offSet;
        tutorialManager = new TutorialOverlay();
        // The value returned by scheduleStageFlow overwrites offsetEnabled and is also the
        // method's result. The trailing -1 and the 2000 ms argument are the same for every open.
        return offsetEnabled = tutorialManager.scheduleStageFlow(getActivity(), new HintInfo(mode, appId, targetView, firstLabel, offsetEnabled, labels, delay, -1), 2000L);
    }

    public void setCloseListener(CloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public boolean showTutorialAtIndex(View targetView, int delay, boolean offSet) {
        return openTutorial(targetView, null, null, delay, offSet);
    }

    public boolean showTutorialWithTarget(View targetView, View targetSubSubView, boolean offSet) {
        return openTutorial(targetView, targetSubSubView, null, -1, offSet);
    }

    public boolean showTutorialWithLabel(View targetView, TextViewCustom labelFirst, int delay, boolean offSet) {
        return openTutorial(targetView, labelFirst, null, delay, offSet);
    }

    public boolean showTutorialOnView(View targetView, boolean offSet) {
        return openTutorial(targetView, null, null, -1, offSet);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("tutorialOffset", offsetEnabled);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tutorialManager = new TutorialOverlay();

        if (savedInstanceState != null)
            offsetEnabled = savedInstanceState.getBoolean("tutorialOffset");

    }

    public interface CloseListener {
        void onClose();
    }
}
