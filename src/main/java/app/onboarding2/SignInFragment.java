/*
 * Shows the email and password sign-in screen with the shared bottom bar hidden. A change in
 * either field restyles the submit card, which is enabled only when both fields hold non-blank
 * text. Submitting hides the keyboard and hands the trimmed email and the raw password to the host
 * BaseAuthActivity. A layout listener on the activity's content view collapses an expandable
 * section while the soft keyboard covers the screen and expands it again once the keyboard closes.
 * The fragment listens on the default EventBus between onResume and onStop, and a NavigationEvent
 * with action 2 saves the email and starts the app through SplashActivity.
 */
package app.onboarding2;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import achievements.AlphaTouchListener;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import events2.NavigationEvent;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignInFragment extends BaseFragment {

    public EditText emailField;
    public EditText passwordField;
    public View submitCard;
    public ExpandableRelativeLayout expandableLayout;
    /**
     * Set on the first onStart so the animated bar setup and the screen logging run once per
     * instance.
     */
    public boolean started = false;
    public boolean passwordVisible = false;
    /**
     * Last keyboard state seen by onKeyboardVisibilityChanged. Expanding needs the previous state
     * to tell a keyboard that just closed from one that was never open.
     */
    public boolean keyboardVisible = false;
    /**
     * Kept so onDestroyView can remove the same listener from the same view it was added to.
     */
    private View keyboardRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    public SignInFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;

            hideInfoPanel(true);
            openNextScreen();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        hideInfoPanel(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.signInLayout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume can follow onPause without an onStop in between, and EventBus rejects a second
        // register of the same subscriber, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with registration in onResume, so events are handled only between resume and stop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);

        setupKeyboardListener();
    }

    @Override
    public void onDestroyView() {
        // The listener sits on the activity's content view, which outlives this fragment's views.
        // Removing it here stops later layout passes from calling into a fragment whose views are
        // gone.
        if (keyboardRootView != null && keyboardLayoutListener != null) {
            keyboardRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardRootView = null;
        keyboardLayoutListener = null;
        super.onDestroyView();
    }

    private void setupViews(View view) {
        View backBtn = view.findViewById(ViewIds.backButton);
        new AlphaTouchListener(backBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                // Hides the keyboard before going back so it does not stay open over the previous
                // step.
                AppUtils.hideKeyboard(getActivity(), emailField);
                if (toolbarController != null) {
                    toolbarController.goBack();
                }

                return false;
            }
        });

        expandableLayout = view.findViewById(ViewIds.expandableLayout);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitButton(view);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        emailField = view.findViewById(ViewIds.emailField);
        String userEmail = AppPreferences.getOnboardingEmailInUse(getActivity());
        // The stored email is filled in before the text watcher is attached, so this setText does
        // not call updateSubmitButton; the explicit call after setup covers it.
        if(!userEmail.isEmpty()){
            emailField.setText(userEmail);
        }

        passwordField = view.findViewById(ViewIds.passwordField);
        emailField.addTextChangedListener(textWatcher);
        passwordField.addTextChangedListener(textWatcher);
        // The password starts masked; onPasswordDrawableTouch switches between this and plain
        // text.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the password keyboard submits the same way the card does; submitLogin
                // itself checks that both fields are filled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLogin();
                }
                return false;
            }
        });

        passwordField.setOnTouchListener(this::onPasswordDrawableTouch);

        submitCard = view.findViewById(ViewIds.submitCard);

        TextViewCustom submitText = submitCard.findViewById(ViewIds.submitText);
        submitText.setText(ResourceIds2.signInButtonText);

        new AlphaTouchListener(submitCard, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                submitLogin();
                // The card is disabled right after each press and re-enabled by the delayed task
                // 1000 ms later.
                submitCard.setEnabled(false);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        submitCard.setEnabled(true);
                    }
                }, 1000);

                return false;
            }
        });

        // Sets the initial look, including a prefilled email with an empty password, which stays
        // disabled.
        updateSubmitButton(view);

        View passwordForgot = view.findViewById(ViewIds.forgotPassword);
        new AlphaTouchListener(passwordForgot, true).setTouchListener(this::onForgotPassword);
    }

    private void updateSubmitButton(View view) {
        // The views are looked up again on each call, and the card, button and text all follow
        // this one filled-fields result.
        boolean isEnabled = hasFilledFields();
        CardView card = view.findViewById(ViewIds.submitCard);
        View button = view.findViewById(ViewIds.submitButton);
        TextView btnText = view.findViewById(ViewIds.submitText);

        if (card != null && getActivity() != null) {
            button.setEnabled(isEnabled);
            // Elevation is 2 dp when enabled and 0 when disabled.
            card.setCardElevation(isEnabled ? AppUtils.dpToPixels(2) : 0);
            card.setCardBackgroundColor(ContextCompat.getColor(getActivity(), isEnabled ? ColorRes.buttonEnabledBackground : ColorRes.buttonDisabledBackground));
        }

        if (btnText != null) {
            btnText.setTextColor(ContextCompat.getColor(getActivity(), isEnabled ? ColorRes.buttonEnabledText : ColorRes.buttonDisabledText));
        }
    }

    private void setupKeyboardListener() {
        if (getActivity() != null) {
            View rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

            if (rootView != null) {
                // The listener is removed in onDestroyView and fires on every layout pass of the activity
                // content, so the handler has to tolerate repeated calls.
                keyboardRootView = rootView;
                keyboardLayoutListener = () -> {

                    onKeyboardVisibilityChanged(rootView);
                };
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
            }
        }
    }

    private void onKeyboardVisibilityChanged(View rootView) {
        try {
            Rect visibleFrame = new Rect();
            rootView.getWindowVisibleDisplayFrame(visibleFrame);

            int screenHeight = rootView.getRootView().getHeight();

            // Height hidden below the visible frame. On a 2000 px root whose visible frame ends at
            // 1200 this is 800, above the 300 px threshold; a frame ending at 1950 gives 50 and
            // counts as no keyboard.
            int keypadHeight = screenHeight - visibleFrame.bottom;

            // The keyboard counts as shown when it hides more than 15% of the screen
            boolean isKeyboardShown = keypadHeight > screenHeight * 0.15;

            // Expands only on the change from shown to hidden, and collapses whenever the keyboard
            // is up and the section is expanded. Repeated layout passes with no change do nothing.
            if (keyboardVisible && !isKeyboardShown && expandableLayout != null && !expandableLayout.isExpanded()) {
                expandableLayout.expand();

            } else if (isKeyboardShown && expandableLayout != null && expandableLayout.isExpanded()) {
                expandableLayout.collapse();
            }

            // Recorded after the decision so the next pass compares against this one.
            keyboardVisible = isKeyboardShown;

        } catch (Exception ignored) {
        }
    }

    private boolean onPasswordDrawableTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {

            int drawableWidth = 0;
            // Index 2 of the relative drawables is the end drawable; the width stays 0 when none
            // is set.
            Drawable actionDrawable = passwordField.getCompoundDrawablesRelative()[2];
            if (actionDrawable != null) {
                drawableWidth = actionDrawable.getIntrinsicWidth();
            }

            // A tap counts on the eye icon when it lands within the end padding plus the icon
            // width from the end edge (the left one in a right-to-left layout).
            boolean rtl = passwordField.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // For a 600 px wide field with 30 px end padding and a 48 px icon, taps at x 522 or
            // more count in a left-to-right layout, and taps at x 78 or less count in a
            // right-to-left one.
            if (rtl ? event.getX() <= passwordField.getPaddingEnd() + drawableWidth
                    : event.getX() >= (passwordField.getWidth() - passwordField.getPaddingEnd() - drawableWidth)) {
                if (passwordVisible) {
                    passwordVisible = false;
                    // Keeps the start icon and swaps only the end icon, together with the masking.
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordStartIcon), null, ContextCompat.getDrawable(getActivity(), ResourceIds.passwordHiddenIcon), null);
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordStartIcon), null, ContextCompat.getDrawable(getActivity(), ResourceIds.passwordVisibleIcon), null);
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // Puts the cursor back at the end after the transformation change. Returning true
                // consumes the tap so the field does not also handle it; other touches return
                // false and reach the field as usual.
                passwordField.setSelection(passwordField.getText().length());
                return true;
            }
        }
        return false;
    }

    private boolean onForgotPassword(View view) {

        // Forgot password completes step 31 through the bar controller.
        toolbarController.completeStep(31);

        return false;
    }

    private void hideInfoPanel(boolean animate) {
        if(getActivity() != null){
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barBackground, ColorRes.barBackground);
        }

        if (toolbarController != null) {
            // Every bar element is hidden on this screen. The primary action below is left empty,
            // since the screen has its own submit card and back button.
            toolbarController.setBackVisibility(BottomBar.Visibility.GONE);
            toolbarController.setToolbarVisibility(BottomBar.Visibility.GONE);
            toolbarController.setSubtitleVisibility(BottomBar.Visibility.GONE);
            toolbarController.setImageVisibility(BottomBar.Visibility.GONE);
            toolbarController.setSkipVisibility(BottomBar.Visibility.GONE);
            toolbarController.setNextVisibility(BottomBar.Visibility.GONE);
            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onPrimaryClick() {
                }

                @Override
                public void onSecondaryClick() {
                    toolbarController.goBack();
                }
            });
            toolbarController.setAnimated(animate);
        }
    }

    private void submitLogin() {

        if (getActivity() != null) {

            if(hasFilledFields()){

                AppUtils.hideKeyboard(getActivity(),emailField);

                // Get user entered data
                String email = emailField.getText().toString().trim();
                // Unlike the email, the password is taken exactly as typed, so leading or trailing
                // spaces stay part of it.
                String password = passwordField.getText().toString();

                ((BaseAuthActivity) getActivity()).signInWithEmailAndPassword(1, email, password);
            }
        }
    }

    private boolean hasFilledFields() {
        // Both fields need non-blank text

        boolean isEnabled = false;

        // A password made only of spaces counts as empty here, even though submitLogin sends
        // passwords untrimmed.
        if (emailField != null && emailField.getText().toString().trim().length() > 0) {
            // Fields are not empty

            if (passwordField != null && passwordField.getText().toString().trim().length() > 0) {
                // Fields are not empty
                isEnabled = true;
            }
        }

        return isEnabled;
    }

    private void openNextScreen() {
        android.app.Activity activity = getActivity();
        if (activity instanceof BaseAuthActivity) {
            ((BaseAuthActivity) activity).logSignInEmailAccount();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event == null) {
            return;
        }

        // Only action 2 is handled and any other event is ignored. The email is read from the
        // field, trimmed and stored before the app is started.
        if (event.getAction() == 2) {

            AppPreferences.setUserMail(getActivity(), emailField.getText().toString().trim());

            if (getActivity() != null) {
                     ((SplashActivity)getActivity()).startApp(true);
            }
        }
    }
}
