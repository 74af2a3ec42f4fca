/*
 * Settings screen for choosing a light or dark appearance. onViewCreated first turns a stored
 * state of -1 or 3 into a concrete 1 (light) or 2 (dark) based on the system dark mode and saves
 * it. It then wires both checkboxes and calls bindViews. bindViews fades the header and background
 * to the current theme colours, sets the preview images and ticks the checkbox that matches the
 * stored state. A tap saves the new state, applies night mode, rebinds, removes a notification,
 * posts an event and recreates the hosting activity after 500 ms. Releasing the back key is routed
 * to handleAction(37).
 */
package app.screens;

import achievements.ScreenTracker;
import achievements.AlphaTouchListener;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.endgame.InAppNotifier;
import app.games.model.RangeInfo;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class AppearanceFragment2 extends MoreBaseFragment {

    /**
     * Runs once at creation and again after every checkbox tap, so it must be safe to repeat.
     * Colours and drawables are looked up fresh on each call, so a later call picks up whatever
     * the context resolves at that moment. The views are looked up before the context check, but
     * nothing is changed on them when the fragment is detached.
     */
    public final void bindViews(View rootView) {
        RelativeLayout relHeader = rootView.findViewById(ViewIds.appearanceHeader);
        LinearLayout llBackground = rootView.findViewById(ViewIds.appearanceBackground);
        ImageView imgLogo = rootView.findViewById(ViewIds.appearanceLogoImage);
        TextView txtLogo = rootView.findViewById(ViewIds.appearanceLogoText);
        ImageView imgLight = rootView.findViewById(ViewIds.appearanceLightImage);
        TextView txtLightTitle = rootView.findViewById(ViewIds.appearanceLightTitle);
        ImageView imgDark = rootView.findViewById(ViewIds.appearanceDarkImage);
        ImageView imgWhite = rootView.findViewById(ViewIds.appearanceWhiteImage);
        TextView txtInfoText = rootView.findViewById(ViewIds.appearanceInfoText);
        CheckBox checkboxLight = rootView.findViewById(ViewIds.appearanceLightCheckbox);
        CheckBox checkboxDark = rootView.findViewById(ViewIds.appearanceDarkCheckbox);

        if (getContext() != null) {
            animateBackground(relHeader, ContextCompat.getColor(getContext(), ColorRes.backgroundPrimary));
            animateBackground(llBackground, ContextCompat.getColor(getContext(), ColorRes.backgroundSecondary));
            imgLogo.setImageResource(ResourceIds.appearanceLogo);
            AppUtils.animateTextColor(txtLogo, ContextCompat.getColor(getContext(), ColorRes.textPrimary));
            AppUtils.animateTextColor(txtLightTitle, ContextCompat.getColor(getContext(), ColorRes.textPrimary));
            AppUtils.animateTextColor(txtInfoText, ContextCompat.getColor(getContext(), ColorRes.textPrimary));
            imgLight.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.appearanceLightPreview));
            imgDark.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.appearanceDarkPreview));
            imgWhite.setBackground(ContextCompat.getDrawable(getContext(), ResourceIds.appearanceWhitePreview));

            int appearanceState = AppPreferences.getAppearanceState(getContext());
            // Each case sets both boxes, so they behave as a pair and exactly one is ticked. Any
            // other stored value leaves the boxes as they were. onViewCreated has already
            // rewritten -1 and 3 before the first call here.
            switch (appearanceState) {
                case 1:
                    checkboxLight.setChecked(true);
                    checkboxDark.setChecked(false);
                    break;
                case 2:
                    checkboxLight.setChecked(false);
                    checkboxDark.setChecked(true);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIdsMain.fragmentAppearance, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or it never receives
            // key events and the back listener below would not fire.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key is consumed, and returning true keeps the
                    // activity from also handling it. Every other key, and the back key's press,
                    // falls through with false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handleAction(37);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stores the view in the inherited rootView field before any other setup.
        rootView = view;

        if (getContext() != null) {
            int appearanceState = AppPreferences.getAppearanceState(getContext());
            // Example: a stored -1 with the system in dark mode becomes 2, and with it in light
            // mode becomes 1. The result is saved, so bindViews and later visits always read 1 or
            // 2.
            if (appearanceState == -1 || appearanceState == 3) {
                appearanceState = 1;
                if (AppUtils.isDarkModeEnabled(getContext())) {
                    appearanceState = 2;
                }

                AppPreferences.setAppearanceState(getContext(), appearanceState);
            }

            // Uses the same screen number, 37, that the back key passes to handleAction.
            setupHeader(37);

            CheckBox checkboxLight = view.findViewById(ViewIds.appearanceLightCheckbox);
            CheckBox checkboxDark = view.findViewById(ViewIds.appearanceDarkCheckbox);

            // The order matters: the state is saved first, then night mode is applied, then the
            // views are rebound with the new colours, then the default notification 48 is removed,
            // and only then is recreation scheduled.
            new AlphaTouchListener(checkboxLight, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    AppPreferences.setAppearanceState(getContext(), 1);
                    AppUtils.applyNightMode(getContext());
                    refreshViews(AppearanceFragment2.this, view);
                    new InAppNotifier().removeDefaultNotification(getContext(), 48);
                    restartActivity(AppearanceFragment2.this);
                    return false;
                }
            });

            // Mirror of the light handler, but it stores state 2.
            new AlphaTouchListener(checkboxDark, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    AppPreferences.setAppearanceState(getContext(), 2);
                    AppUtils.applyNightMode(getContext());
                    refreshViews(AppearanceFragment2.this, view);
                    new InAppNotifier().removeDefaultNotification(getContext(), 48);
                    restartActivity(AppearanceFragment2.this);
                    return false;
                }
            });
        }

        // Called outside the context check, but bindViews itself does nothing when the context is
        // null.
        bindViews(view);
        new ScreenTracker().logScreenView(getActivity(), "screen_more_appearance");
    }


    /**
     * Static forwarder so the anonymous callbacks can reach the instance method through the
     * captured fragment.
     */
    public static void restartActivity(AppearanceFragment2 appearanceFragment) {
        appearanceFragment.recreateActivity();
    }

    public static void refreshViews(AppearanceFragment2 appearanceFragment, View view) {
        appearanceFragment.bindViews(view);
    }

    /**
     * The RangeInfo(38) event is posted at once on the default EventBus. The activity rebuild is
     * delayed by 500 ms, the same length as the background fade in animateBackground, so the fade
     * has time to run before the activity is recreated.
     */
    public final void recreateActivity() {
        EventBus.getDefault().post(new RangeInfo(38));

        if (getContext() instanceof BaseAuthActivity) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment may have been detached during the delay;
                    // getContext is then null and recreate is skipped.
                    if (getContext() instanceof BaseAuthActivity) {
                        ((BaseAuthActivity) getContext()).recreate();
                    }
                }
            }, 500);
        }
    }

    /**
     * A null view is ignored. The fade starts from the view's current plain colour, or from
     * transparent when the background is not a ColorDrawable. setBackgroundColor on each frame
     * leaves a ColorDrawable behind, so a later call starts from the colour this one reached.
     */
    public final void animateBackground(final View view, int toColor) {

        if (view != null) {
            int fromColor = Color.TRANSPARENT;

            Drawable background = view.getBackground();
            if (background instanceof ColorDrawable) {
                fromColor = ((ColorDrawable) background).getColor();
            }

            // ArgbEvaluator blends alpha, red, green and blue separately between the two packed
            // colour ints over the 500 ms.
            ValueAnimator elevationAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            elevationAnimator.setDuration(500);
            elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    view.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });

            elevationAnimator.start();
        }
    }
}
