/*
 * Shows an onboarding screen that draws a stored shape set and animates it. When the view is
 * created it loads the first topic for the stored language id. If a topic is found, its fills and
 * strokes go to the SVG view and the animation starts shortly after. If no topic is found, the
 * screen hands control straight to the toolbar controller to move on. The bottom bar is set up
 * once with animation from onStart and again without animation from showContent, which also
 * enables it.
 */
package app.onboarding2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.learning.MediaRepository;
import app.model.quiz.QuestionDetail;

import app.resources.ColorRes;
import app.resources.ViewIds;
import app.resources.ResourceIdsMain;
import app.resources.ResourceIds2;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.svg.CustomSvgView;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class AnimatedSvgFragment extends BaseFragment {
    /**
     * Set on the first onStart, so the bar setup and the activity log run once per instance even
     * though onStart fires on every return to the foreground.
     */
    public boolean started = false;
    public CustomSvgView svgView;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedState) {
        return inflater.inflate(ResourceIdsMain.fragmentAnimatedSvg, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            showSvgPanel(true);
            notifyActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupSvg(view);
    }

    private void setupSvg(View parentView) {
        svgView = parentView.findViewById(ViewIds.svgView);

        MediaRepository mediaRepo = new MediaRepository();

        // A null result means there is no topic for this language, and the else branch then skips
        // the screen.
        QuestionDetail question = mediaRepo.loadFirstTopic(getContext(), AppUtils.getStoredLanguageId(getContext()));

        if (question != null) {
            AppUtils.hasLanguageDescriptor(getContext(), AppUtils.getStoredLanguageId(getContext()));

            // Fills are loaded under the key "c1" and strokes under "c", both keyed by the
            // question number.
            svgView.shapeDraw(6, mediaRepo.loadFills(getContext(), question.getNumber(), "c1"),
                    mediaRepo.loadStrokes(getContext(), question.getNumber(), "c"));
            // Refreshes the view with the new shapes before the delayed start, so the first frame
            // already shows them.
            svgView.refreshView();
            // The Handler is built on the thread running onViewCreated, so start and the hand hint
            // run on that thread 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    svgView.start();
                    svgView.showHandHint();
                }
            }, 500);
        } else {
            // With no topic and no controller attached, the screen neither draws nor advances.
            if (toolbarController != null) {
                toolbarController.proceed();
            }
        }
    }

    /**
     * Hides the main button and the back control, and shows the secondary and next controls.
     * isAnimated is true from onStart and false from showContent.
     */
    private void showSvgPanel(final boolean isAnimated) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.defaultBar, ColorRes.defaultBar);
        }

        if (toolbarController != null) {
            toolbarController.setButtonVisibility(BottomBar.Visibility.GONE);

            toolbarController.setSecondaryVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.INVISIBLE);
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);


            String sub = getString(ResourceIds2.barSubtitle);
            toolbarController.setSubtitle(sub);

            // Back hides the bar and Next asks the controller to advance. Both closures read the
            // toolbarController field when they fire, not when they are registered.
            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onBack() {
                    toolbarController.hide();
                }

                @Override
                public void onNext() {
                    if (toolbarController != null) {
                        toolbarController.proceed();
                    }
                }
            });
            toolbarController.show(isAnimated);
        }
    }

    /**
     * Logs only when the host activity is a BaseAuthActivity; any other host is ignored.
     */
    private void notifyActivity() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logLessonAlphabet();
        }
    }

    /**
     * Rebuilds the bar without animation, then enables it so Next can be pressed.
     */
    @Override
    public void showContent() {
        slideInView();
        showSvgPanel(false);
        if (toolbarController != null) {
            toolbarController.setBarEnabled(true);
        }
    }
}
