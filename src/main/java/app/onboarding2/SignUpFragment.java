/*
 * Runs the onboarding sign-up step: a form for email, nickname and password whose proceed button
 * looks enabled only when all three hold non-blank text. Submitting hides the keyboard and hands
 * the trimmed email and raw password to the host's registerWithEmail. Results arrive as EventBus
 * navigation events between onResume and onStop; type 2 saves email and nickname and moves on, and
 * type 7 records an email already in use. A global layout listener collapses the header area while
 * the soft keyboard covers the screen.
 */
package app.onboarding2;

import android.graphics.Rect;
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
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import achievements.AlphaTouchListener;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.expendableLayoutExtends.ExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import resources.R;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignUpFragment extends BaseFragment {
    public EditText emailField, nameField, passwordField;
    public ExpandableRelativeLayout expandableLayout;
    public View submitButton;
    public TextView headerText;

    /**
     * passwordVisible tracks which transformation the password field uses; keyboardVisible holds
     * the keyboard state from the last layout pass, so updateKeyboardLayout reacts only to
     * changes.
     */
    public boolean started = false, passwordVisible = false, keyboardVisible = false;

    /**
     * Kept so onDestroyView can remove exactly the listener that was added.
     */
    private View keyboardRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Trims only for this check, so whitespace-only input counts as empty; a missing field also
     * makes the form unfilled.
     */
    private boolean isFormFilled() {
        return emailField != null && !emailField.getText().toString().trim().isEmpty()
                && passwordField != null && !passwordField.getText().toString().trim().isEmpty()
                && nameField != null && !nameField.getText().toString().trim().isEmpty();
    }

    private void setupViews(View root) {
        headerText = root.findViewById(R.id.registerMessageTV);
        View backButton = root.findViewById(R.id.toolbarBackButton);
        AlphaTouchListener clickListener;
        clickListener = new AlphaTouchListener(backButton, true);
        clickListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Hides the keyboard before going back; returning false leaves the touch
                // unconsumed.
                AppUtils.hideKeyboard(getActivity(), emailField);
                if (toolbarController != null) {
                    toolbarController.goBack();
                }
                return false;
            }
        });

        expandableLayout = root.findViewById(R.id.expendableLayoutRegistration);
        TextView termsText = root.findViewById(R.id.registrationTextTV);


        // Replaces the English label inside each anchor with the localized string, leaving the
        // link target unchanged.
        String terms = "<a href=\"https://www.langapp.example/termsapp/\">Terms</a>".replace("Terms", getString(R.string.onboarding_terms));
        String privacy = "<a href=\"https://www.langapp.example/privacyapp/\">Privacy Policy.</a>".replace("Privacy Policy.", getString(R.string.onboarding_privacy));
        // The agreement string receives both anchors and an escaped ampersand; legacy mode parses
        // the tags into link spans.
        Spanned termsSpanned = Html.fromHtml(getString(R.string.onboarding_terms_agree, terms, privacy, "&amp;"), Html.FROM_HTML_MODE_LEGACY);

        // Without LinkMovementMethod the spans would show, but taps would not open the links.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), R.color.onboarding_link));
        termsText.setText(termsSpanned);

        // Recomputes the button state on every keystroke in the email, password and name fields.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFormState(root);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        emailField = root.findViewById(R.id.regMailET);
        nameField = root.findViewById(R.id.regNickNameET);
        passwordField = root.findViewById(R.id.regPassET);

        emailField.addTextChangedListener(watcher);
        nameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        // The password starts masked, matching passwordVisible being false.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits; returning false still lets the default
                // editor handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitForm();
                }
                return false;
            }
        });

        // Taps on the end icon toggle visibility; other touches go on to the field.
        passwordField.setOnTouchListener((v, e) -> togglePasswordOnTouch(v, e));

        submitButton = root.findViewById(R.id.proceedButton);
        TextViewCustom submitLabel = submitButton.findViewById(R.id.toolbarRightButtonTV);
        submitLabel.setText(R.string.onboarding_next);
        clickListener = new AlphaTouchListener(submitButton, true);
        clickListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // submitForm returns early when a field is blank, yet the button is still disabled
                // for 1000 ms to absorb repeated taps.
                submitForm();

                submitButton.setEnabled(false);
                final Handler delayHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        submitButton.setEnabled(true);
                    }
                }, 1000);
                return false;
            }
        });
        // Applies the empty-form look before any text is typed.
        applyFormState(root);
    }

    private boolean togglePasswordOnTouch(View v, MotionEvent e) {
        // Acts only when the finger lifts; other actions reach the field unchanged.
        if (e.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        float touchX = e.getX();
        int formWidth = passwordField.getWidth();
        int rightEdge = passwordField.getPaddingEnd();
        Drawable drawable = passwordField.getCompoundDrawablesRelative()[2];
        int widthDiff = drawable != null ? drawable.getIntrinsicWidth() : 0;
        boolean rtl = passwordField.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // The hit area is the end icon plus end padding. In left-to-right with width 600, padding
        // 24 and icon 48, only x of 528 or more toggles; in right-to-left the icon sits on the
        // left, so x must be at most 72.
        if (rtl ? touchX > rightEdge + widthDiff : touchX < formWidth - rightEdge - widthDiff) {
            return false;
        }
        // Both branches keep the lock icon at the start and swap only the end icon to match the
        // new state.
        if (passwordVisible) {
            passwordVisible = false;
            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pass_locked_icon), null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_see_password_icon), null);
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            passwordVisible = true;
            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), R.drawable.ic_pass_locked_icon), null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_see_password_visible_icon), null);
            passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        // Puts the cursor back at the end of the text after the swap.
        passwordField.setSelection(passwordField.getText().length());
        // Consuming the event stops the field from also treating the icon tap as a normal touch.
        return true;
    }

    /**
     * Hides every bar control, Next included, because this page has its own proceed button; Next
     * does nothing and Back calls goBack.
     */
    private void configureToolbar(boolean animated) {
        if (getActivity() != null) {
            AppUtils.applyActivityBarColors(getActivity(), R.color.onboarding_bg_dark, R.color.onboarding_bg_dark);
        }
        if (toolbarController != null) {
            toolbarController.setBackButtonVisibility(BottomBar.Visibility.GONE);
            toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
            toolbarController.setProgressVisibility(BottomBar.Visibility.GONE);
            toolbarController.setSkipButtonVisibility(BottomBar.Visibility.GONE);
            toolbarController.setNextButtonVisibility(BottomBar.Visibility.GONE);
            toolbarController.setNextTextVisibility(BottomBar.Visibility.GONE);
            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onNextClicked() {
                }

                @Override
                public void onBackClicked() {
                    toolbarController.goBack();
                }
            });
            toolbarController.applyChanges(animated);
        }
    }

    private void submitForm() {
        // Does nothing while the fragment is detached or any field is blank.
        if (getActivity() == null || !isFormFilled()) return;
        AppUtils.hideKeyboard(getActivity(), emailField);
        String email = emailField.getText().toString().trim();
        // The password is sent untrimmed, unlike the email; the nickname is not sent here but
        // saved when a type 2 event arrives.
        String password = passwordField.getText().toString();
        ((BaseAuthActivity) getActivity()).registerWithEmail(email, password);
    }

    private void notifyActivityReady() {
        // Logs only for a BaseAuthActivity host; submitForm casts without this check, so it needs
        // that host.
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).logRegisterAccount();
        }
    }

    @Override
    public void showContent() {
        // Called when the page comes back into view: slides it back and reapplies the bar without
        // animation.
        slideInView();
        configureToolbar(false);
    }

    /**
     * Looks the views up in the given root on every call, so it works on whichever view setupViews
     * received.
     */
    public final void applyFormState(View root) {
        boolean filled = isFormFilled();
        CardView submitCard = root.findViewById(R.id.proceedButton);
        View submitLayout = root.findViewById(R.id.proceedButtonLayout);
        TextView submitLabel = root.findViewById(R.id.toolbarRightButtonTV);
        if (submitCard != null && getActivity() != null) {
            // The enabled flag goes on the inner layout, while the 1000 ms lock in setupViews acts
            // on the proceed card itself.
            submitLayout.setEnabled(filled);
            submitCard.setCardElevation(filled ? AppUtils.dpToPixels(2) : 0);
            submitCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), filled ? R.color.onboarding_button_bg : R.color.onboarding_button_inactive_bg));
        }

        if (submitLabel != null) {
            submitLabel.setTextColor(ContextCompat.getColor(getActivity(), filled ? R.color.onboarding_button_text : R.color.onboarding_button_inactive_text));
        }
    }

    /**
     * Adds a global layout listener, which is removed again in onDestroyView.
     */
    public final void registerKeyboardListener() {
        if (getActivity() == null) return;
        // Uses the activity's content view, whose window visible frame updateKeyboardLayout
        // measures.
        final View rootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView != null) {
            keyboardRootView = rootView;
            // Every layout pass of the content view reruns updateKeyboardLayout.
            keyboardListener = () -> updateKeyboardLayout(rootView);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
    }

    public final void updateKeyboardLayout(View rootView) {
        try {
            Rect bounds = new Rect();
            rootView.getWindowVisibleDisplayFrame(bounds);
            int totalHeight = rootView.getRootView().getHeight();
            // The keyboard counts as open when it hides more than 15% of the root view
            boolean keyboardOpen = (totalHeight - bounds.bottom) > totalHeight * 0.15;
            // Example: a root height of 2000 with the visible bottom at 1100 hides 900 px, which
            // is more than 300, so the keyboard counts as open. Expanding happens only on a change
            // from open to closed since the last pass.
            if (keyboardVisible && !keyboardOpen && expandableLayout != null && !expandableLayout.isExpanded()) {
                expandableLayout.expand();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerText.getLayoutParams();
                layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.onboarding_toolbar_expanded_height);
                headerText.setLayoutParams(layoutParams);
            } else if (keyboardOpen && expandableLayout != null && expandableLayout.isExpanded()) {
                expandableLayout.collapse();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerText.getLayoutParams();
                layoutParams.topMargin = 0;
                headerText.setLayoutParams(layoutParams);
            }
            // Saved for the next pass, so the expand branch fires once each time the keyboard
            // closes.
            keyboardVisible = keyboardOpen;
        } catch (Exception ignore) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_signup, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent navigationEvent) {
        // Type 2 stores the trimmed email and nickname in preferences, then passes 23 to
        // navigateTo.
        if (navigationEvent != null && navigationEvent.getType() == 2) {
            AppPreferences.setUserMail(getActivity(), emailField.getText().toString().trim());
            AppPreferences.setUserNickName(getActivity(), nameField.getText().toString().trim());
            toolbarController.navigateTo(23);
        }

        if (navigationEvent != null && navigationEvent.getType() == 7) {
            // For type 7 the event data carries an email, which is saved before passing 30 to
            // navigateTo.
            String email = navigationEvent.getData();
            AppPreferences.setOnboardingEmailInUse(getActivity(), email);
            if (toolbarController != null) toolbarController.navigateTo(30);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded because EventBus refuses to register the same subscriber twice, and onResume can
        // run again without an onStop in between.
        if (!EventBus.getDefault().isRegistered(SignUpFragment.this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the first start configures the bar and calls the activity's logging.
        if (!started) {
            started = true;
            configureToolbar(true);
            notifyActivityReady();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering on stop means events posted while stopped are not delivered to this
        // fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        // Registered after setupViews, so expandableLayout and headerText exist before the first
        // layout pass.
        registerKeyboardListener();
    }

    @Override
    public void onDestroyView() {
        // Removes the listener before the view goes away, then clears both fields so the next view
        // registers its own.
        if (keyboardRootView != null && keyboardListener != null) {
            keyboardRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
        keyboardRootView = null;
        keyboardListener = null;
        super.onDestroyView();
    }
}
