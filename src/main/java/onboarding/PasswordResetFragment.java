/*
 * Lets the user request a password reset by email. bindViews prefills the email field from
 * prefilledEmail when it is non-empty. Both the keyboard Done action and the reset button call
 * submitReset. That method hides the keyboard and passes the trimmed email to the host
 * BaseAuthActivity's signInWithEmail. The screen is logged with -100 for both the image and the
 * screen id arguments.
 */
package onboarding;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import achievements.AlphaTouchListener;

public class PasswordResetFragment extends OnboardingBaseFragment {

    public EditText emailField;
    /**
     * Must be set before the view is created to take effect; null or empty leaves the field as the
     * layout defines it.
     */
    public String prefilledEmail;


    private void submitReset() {
        // Returns when detached or before bindViews has assigned the field.
        if (getActivity() == null || emailField == null) {
            return;
        }

        // Surrounding whitespace is trimmed; an empty result is still passed on.
        String email = emailField.getText().toString().trim();

        if (getActivity() != null) {
            AppUtils.hideKeyboard(getActivity(), emailField);
            ((BaseAuthActivity) getActivity()).signInWithEmail(email);
        }
    }

    @Override
    public void logScreenView() {
        stepListener.logScreen(
                new AdConfig("screen_onb_password_reset", -100, -100, null, null)
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.passwordResetLayout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        bindViews(v);
    }

    private void bindViews(View v) {
        emailField = v.findViewById(ViewIds.resetEmailInput);
        if (prefilledEmail != null && !prefilledEmail.isEmpty()) {
            emailField.setText(prefilledEmail);
        }

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false lets the editor's default handling
                // run too.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmitAction(PasswordResetFragment.this);
                }
                return false;
            }
        });

        View submitView = v.findViewById(ViewIds.resetButtonLayout);
        new AlphaTouchListener(submitView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                onSubmitAction(PasswordResetFragment.this);

                return false;
            }
        });

        // The label is set on the text view inside the button layout, while the touch listener
        // sits on the layout itself.
        TextView tvReset = submitView.findViewById(ViewIds.buttonText);
        tvReset.setText(ResourceIds2.resetPasswordLabel);
    }

    public static void onSubmitAction(PasswordResetFragment fragment) {
        fragment.submitReset();
    }
}
