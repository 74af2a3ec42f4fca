/*
 * Handles email and password sign-in during onboarding. bindViews wires the back and
 * forgot-password links, the password visibility toggle and the sign-in button. The keyboard Done
 * action and the button both call submitCredentials, which hands the credentials to the host
 * BaseAuthActivity. Results arrive as sticky NavigationEvent posts on the EventBus while the
 * fragment is registered between onResume and onStop. Those events may prefill the email or move
 * the flow to another step. Step targets depend on whether AppUtils.isScreenState returns 1.
 */
package onboarding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import events2.NavigationEvent;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import achievements.AlphaTouchListener;

public class LoginFragment extends OnboardingBaseFragment {

    /**
     * Starts false to match the masking transformation that bindViews applies first.
     */
    public boolean passwordVisible = false;
    /**
     * Assigned in bindViews; submitCredentials and the event handler check them for null because
     * they can run before the views exist.
     */
    public EditText emailField, passwordField;

    private void submitCredentials() {
        // Returns silently when detached or before bindViews has run.
        if (getActivity() == null || emailField == null || passwordField == null) {
            return;
        }

        AppUtils.hideKeyboard(getActivity(), emailField);

        // The email is trimmed, but the password is sent exactly as typed, so leading or trailing
        // spaces in it are kept.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        ((BaseAuthActivity) getActivity()).signInWithEmailAndPassword(1, email, password);
    }

    @Override
    public void logScreenView() {
        // Passes -100 for both the image and the screen id arguments, unlike the steps that pass
        // real ids.
        stepListener.logScreen(new AdConfig("screen_onb_sign_in", -100, -100, null, null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.loginLayout, container, false);
    }

    private void bindViews(View v) {
        View btnBack = v.findViewById(ViewIds.backButton);
        new AlphaTouchListener(btnBack, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {

            @Override
            public boolean onTouched(View view) {
                // Both flows go back to the first step
                getNavigator(LoginFragment.this).goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 0 : 0);
                return false;
            }
        });

        TextView tvRecover = v.findViewById(ViewIds.forgotPasswordText);
        AppUtils.applyLinkStyle(getActivity(), tvRecover, 2);
        new AlphaTouchListener(tvRecover, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {

            @Override
            public boolean onTouched(View view) {
                // Forgot-password goes to step 22 when isScreenState returns 1, otherwise 24, the
                // same target as event type 14.
                getSignInListener(LoginFragment.this).goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 22 : 24);
                return false;
            }
        });

        emailField = v.findViewById(ViewIds.emailInput);
        passwordField = v.findViewById(ViewIds.passwordInput);

        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // Keyboard actions
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false lets the editor's default handling
                // of the action run too.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitFromKeyboard(LoginFragment.this);
                }
                return false;
            }
        });

        View signInBtn = v.findViewById(ViewIds.signInButtonLayout);
        View signInBtnView = signInBtn.findViewById(ViewIds.buttonClickArea);
        TextView tvSignIn = signInBtn.findViewById(ViewIds.buttonText);
        tvSignIn.setText(ResourceIds2.signInLabel);

        new AlphaTouchListener(signInBtnView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {

            @Override
            public boolean onTouched(View view) {
                submitFromKeyboard(LoginFragment.this);
                return false;
            }
        });

        // The touch handler reacts only to taps on the end icon area. Other touches return false,
        // so normal focus and cursor handling still apply.
        passwordField.setOnTouchListener(this::onPasswordTouch);
    }

    // A tap on the end icon toggles the password visibility
    private boolean onPasswordTouch(View v, MotionEvent event) {
        // Only the finger lift is checked, so a single tap toggles once.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        float x = event.getX();
        float width = passwordField.getWidth();
        float end = passwordField.getPaddingEnd();

        // Index 2 of the relative compound drawables is the end drawable. With none set, the hit
        // area shrinks to the end padding alone.
        Drawable endDrawable = passwordField.getCompoundDrawablesRelative()[2];
        int drawableWidth = (endDrawable != null) ? endDrawable.getIntrinsicWidth() : 0;

        boolean rtl = passwordField.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Example: width 600, end padding 20 and icon width 48 in left-to-right layout give a hit
        // zone of x >= 532. In right-to-left layout the end is on the left, so the zone is x <=
        // 68.
        if (rtl ? x <= end + drawableWidth : x >= width - end - drawableWidth) {
            if (passwordVisible) {
                passwordVisible = false;
                // Both branches set the start icon again, because
                // setCompoundDrawablesRelativeWithIntrinsicBounds replaces all four drawables at
                // once.
                passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordStartIcon), null, ContextCompat.getDrawable(getActivity(), ResourceIds.passwordHiddenIcon), null);

                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                passwordVisible = true;
                passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordStartIcon), null, ContextCompat.getDrawable(getActivity(), ResourceIds.passwordShownIcon), null);
                passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }

            // Puts the cursor at the end of the text after the transformation changes.
            passwordField.setSelection(passwordField.getText().length());
            // Returns true so the field's own touch handling does not receive this lift event.
            return true;
        }

        return false;
    }

    /**
     * Being sticky, the latest posted NavigationEvent is delivered as soon as registration happens
     * in onResume, even if it was posted while this step was not active. Main-thread delivery lets
     * the handler touch views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event == null) {
            return;
        }

        // Event types other than the four cases below are ignored.
        switch (event.getType()) {
            case 7:
                if (emailField != null && event.getText() != null) {
                    emailField.setText(event.getText());
                }
                break;

            case 2:
                // Only result 1 advances, to step 21 or 23; any other result keeps the user here.
                if (event.getResult() == 1) {
                    Context ctx = getActivity();
                    if (ctx != null) {
                        int id = AppUtils.isScreenState(ctx) == 1 ? 21 : 23;

                        stepListener.goToStep(id);
                    }
                }
                break;

            case 3:
                // Moves to step 19 or 21, then copies the event text into the email field if the
                // field exists.
                stepListener.goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 19 : 21);

                if (emailField != null && event.getText() != null) {
                    emailField.setText(event.getText());
                }
                break;

            case 14:
                stepListener.goToStep(AppUtils.isScreenState(getActivity()) == 1 ? 22 : 24);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check is needed because onResume runs many times, and EventBus rejects registering
        // the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // No events are delivered from stop until the next resume. Sticky ones remain available
        // for the next registration.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        bindViews(v);
    }

    /**
     * Both accessors return the same stepListener field.
     */
    public static OnboardingHost.StepListener getSignInListener(LoginFragment fragment) {
        return fragment.stepListener;
    }

    public static OnboardingHost.StepListener getNavigator(LoginFragment fragment) {
        return fragment.stepListener;
    }

    /**
     * Static route that the anonymous listeners use to reach the private submit method.
     */
    public static void submitFromKeyboard(LoginFragment fragment) {
        fragment.submitCredentials();
    }
}
