/*
 * Onboarding registration step that collects an email and password and hands them to the host
 * activity. onCreateView inflates the layout, and each onStart rewires the links, input listeners
 * and buttons. onResume subscribes to EventBus and onStop unsubscribes, so navigation events
 * arrive only from resume until stop. Typing in either field dims or restores the continue button.
 * Tapping it, like the keyboard's Done action, runs submitForm, which proceeds only when both
 * fields are non-blank. The step numbers passed to the base class callback depend on the stored
 * counter and, after a navigation event, on paywall eligibility.
 */
package onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import achievements.AlphaTouchListener;

import androidx.core.content.ContextCompat;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class RegisterFragment2 extends OnboardingBaseFragment {

    public View rootView;
    public View registerButton;

    public EditText emailField;
    public EditText passwordField;
    /**
     * True while the password is shown as plain text; only taps on the field's end icon flip it.
     */
    public boolean passwordVisible = false;
    /**
     * Kept so that the next setupViews can detach it from both fields.
     */
    private TextWatcher textWatcher;

    public RegisterFragment2() {
    }

    private void setupViews() {
        View btnLogin = rootView.findViewById(ViewIds.loginButton);
        new AlphaTouchListener(btnLogin, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View child) {

                // A stored counter of 1 sends the login link to step 12; any other value sends it
                // to step 15.
                callback.goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 12 : 15);

                return false;
            }
        });

        TextView tvPrivacy = rootView.findViewById(ViewIds.privacyText);

        // The string resource takes three arguments, two anchor tags and an escaped ampersand,
        // which Html.fromHtml turns into link spans and a literal ampersand.
        String context = getString(ResourceIds2.termsAndPrivacy,
                "<a href=\"https://www.sample-vendor.example/termsapp/\">Terms</a>",
                "<a href=\"https://www.sample-vendor.example/privacyapp/\">Privacy Policy.</a>",
                "&amp;");

        Spanned sp = Html.fromHtml(context, Html.FROM_HTML_MODE_LEGACY);
        // Without this movement method, the link spans are drawn but taps on them do nothing.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), ColorRes.linkColor));

        tvPrivacy.setText(sp);

        TextWatcher t = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit in either field, keeping the button's alpha in step with the
                // input.
                updateSubmitAlpha();
            }

            @Override
            public void afterTextChanged(Editable s) {  }
        };

        emailField = rootView.findViewById(ViewIds.emailInput);
        passwordField = rootView.findViewById(ViewIds.passwordInput);

        if (textWatcher != null) {
            emailField.removeTextChangedListener(textWatcher);
            passwordField.removeTextChangedListener(textWatcher);
        }
        textWatcher = t;
        emailField.addTextChangedListener(t);
        passwordField.addTextChangedListener(t);

        // Each setup starts with the password masked.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the password keyboard submits; returning false leaves the action
                // unconsumed for default handling.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    submitForm();
                }
                return false;
            }
        });
        // Touches on the field go through the icon hit test first; when it returns false, the
        // EditText handles the touch normally.
        passwordField.setOnTouchListener((v, event) -> onPasswordIconTouch(v, event));

        registerButton = rootView.findViewById(ViewIds.registerButton);
        TextViewCustom buttonLabel = registerButton.findViewById(ViewIds.buttonText);

        buttonLabel.setText(ResourceIds2.continueLabel);
        new AlphaTouchListener(registerButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View child) {

                // submitForm repeats the input check, so a tap with a blank field only triggers
                // the one-second lock.
                submitForm();
                // Blocks repeated taps for a second
                registerButton.setEnabled(false);
                // new Handler() binds to the current thread's looper, here the main thread that
                // delivers touches, so the re-enable runs on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        registerButton.setEnabled(true);
                    }
                }, 1000);

                return false;
            }
        });

        // Called after registerButton is found, because updateSubmitAlpha skips a null button and
        // the watchers fire only on later edits.
        updateSubmitAlpha();
    }


    // Toggles password visibility when the end drawable of the field is tapped
    private boolean onPasswordIconTouch(View v, MotionEvent event) {
        // Only the finger lift is tested, so a single tap on the icon toggles once.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float width = passwordField.getWidth();
            float rightPadding = passwordField.getPaddingEnd();

            // Index 2 of the relative drawables is the end drawable; without one the width is 0,
            // and only the end padding remains as the hit zone.
            Drawable rightDrawable = passwordField.getCompoundDrawablesRelative()[2];
            int rightDrawableWidth = rightDrawable != null ? rightDrawable.getIntrinsicWidth() : 0;

            // Example: width 600, paddingEnd 24 and icon 48 give 528, so a lift at x 540 toggles
            // and one at x 500 does not.
            float rightDrawableStart = width - rightPadding - rightDrawableWidth;

            boolean rtl = passwordField.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // In RTL the end side is on the left, so the zone runs from x 0 to padding plus icon
            // width, which is 72 px with the numbers above.
            if (rtl ? x <= rightPadding + rightDrawableWidth : x >= rightDrawableStart) {
                if(passwordVisible){
                    passwordVisible = false;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordStartIcon), null,
                            ContextCompat.getDrawable(getActivity(), ResourceIds.passwordHiddenIcon), null);
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else {
                    passwordVisible = true;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordStartIcon), null,
                            ContextCompat.getDrawable(getActivity(), ResourceIds.passwordShownIcon), null);
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // Puts the cursor back at the end of the text after the transformation method
                // changes.
                passwordField.setSelection(passwordField.getText().length());
                // Consuming the event keeps the EditText from also handling this tap.
                return true;
            }
        }
        return false;
    }

    private void submitForm() {

        // Requires an attached activity and two non-blank fields; otherwise nothing happens.
        if (getActivity() != null && hasRequiredInput()) {
            AppUtils.hideKeyboard(getActivity(), emailField);


            // The email is trimmed, but the password is sent exactly as typed.
            String emailValue = emailField.getText().toString().trim();
            String passwordValue = passwordField.getText().toString();

            ((BaseAuthActivity)getActivity()).registerWithEmail(emailValue, passwordValue);
        }

    }

    @Override
    public void trackScreenView() {
        // Reports this screen's name through the base class callback.
        callback.trackScreen(new AdConfig("screen_onb_register",-100,-100,null, null));
    }

    public final boolean hasRequiredInput() {
        // Both fields must exist and hold at least one non-whitespace character; the password is
        // trimmed only for this check.
        if (emailField != null && emailField.getText().toString().trim().length() > 0)
            if (passwordField != null && passwordField.getText().toString().trim().length() > 0)
                return true;
        return false;
    }

    public final void updateSubmitAlpha() {

        // An alpha of 0.6 marks the button as not ready; the button still receives taps.
        if (registerButton != null) registerButton.setAlpha(hasRequiredInput() ? 1.0f : 0.6f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment attaches the returned view itself.
        rootView = inflater.inflate(ResourceIdsMain.fragmentRegister, container, false);

        return rootView;
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the handler can change steps directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {

        if (event != null) {
            // Type 2 picks one of four steps: paywall eligibility gives 20 or 22, otherwise 21 or
            // 23, the lower one when the stored counter is 1.
            if (event.getType() == 2) {
                if(getActivity() != null && ((BaseAuthActivity)getActivity()).isEligibleForPaywall()) {
                    callback.goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 20 : 22);
                } else callback.goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 21 : 23);

            }
        }

    }
    @Override
    public void onResume() {
        super.onResume();

        // EventBus throws if a subscriber registers twice, so this check lets onResume run again
        // after a pause without a matching onStop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are reattached on every start. The previous text watcher is removed from the
        // fields before the new one is added.
        setupViews();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Events posted while stopped are not received; onResume registers again.
        EventBus.getDefault().unregister(this);
    }
}
