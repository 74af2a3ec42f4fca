/*
 * Runs an email and password form: it hides the optional header and extra views, sets the sign-in
 * title, shows the terms links and starts with the password masked. A tap on the password field's
 * end icon toggles masking. Pressing Done or tapping the sign-in card trims the email and passes
 * it with the password to BaseAuthActivity.registerWithEmail. An orientation change rebuilds the
 * view and keeps the typed text. Back replaces this fragment. It uses the same sticky EventBus
 * handling and bottom-navigation rule as the start screen.
 */
package app.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

import events2.NavigationEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import resources.Colors;
import resources.DrawableIds;
import app.resources.ResourceIdsMain;
import resources.StringIds;
import app.resources.ViewIds;
import achievements.AlphaTouchListener;

public class SignInFragment2 extends Fragment
{

    /**
     * Flipped by onPasswordTouch on each tap inside the end icon's zone; it selects which icon and
     * transformation are set next.
     */
    public boolean passwordVisible = false;
    /**
     * Both fields are reassigned by bindViews on each call, so after a rebuild they refer to the
     * new view tree.
     */
    public EditText emailField;
    public EditText passwordField;

    public int orientation = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        orientation = AppUtils.getOrientation(getActivity());
        bindViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(ResourceIdsMain.signInFragment, container, false);
        if(AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity())))
        {
            result.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return result;
    }

    private void bindViews(View view)
    {
        // The inflated layout is shared, and these header and extra views are hidden for this
        // screen.
        view.findViewById(ViewIds.optionalHeader).setVisibility(View.GONE);
        RelativeLayout backButton = view.findViewById(ViewIds.backButton);
        backButton.setOnClickListener(v -> onBackAction(this));

        TextView terms = view.findViewById(ViewIds.termsText);
        String term = getString(StringIds.termsAndPrivacy, "<a href=\"https://www.vendor.example/termsapp/\">Terms</a>", "<a href=\"https://www.vendor.example/privacyapp/\">Privacy Policy.</a>", "&amp;");
        Spanned result = Html.fromHtml(term, Html.FROM_HTML_MODE_LEGACY);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setLinkTextColor(ContextCompat.getColorStateList(getActivity(), Colors.linkColor));
        terms.setText(result);

        emailField = view.findViewById(ViewIds.emailInput);

        passwordField = view.findViewById(ViewIds.passwordInput);
        // The field starts masked on every bind.
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Returning false lets the editor's own handling of the action still run after
                    // submitting.
                    submitFromEditor(SignInFragment2.this);
                }
                return false;
            }
        });

        passwordField.setOnTouchListener((touched, event) -> onPasswordTouch(touched, event));

        CardView buttonSignIn = view.findViewById(ViewIds.signInButton);
        new AlphaTouchListener(buttonSignIn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {
                submitFromEditor(SignInFragment2.this);
                // The card is disabled for 1000 ms after each tap, so quick repeated taps don't
                // submit several times; the submit itself runs before the disable.
                buttonSignIn.setEnabled(false);
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        buttonSignIn.setEnabled(true);
                    }
                }, 1000);
                return false;
            }
        });

        View passwordHint = view.findViewById(ViewIds.passwordHint);
        if(passwordHint != null)
        {
            passwordHint.setVisibility(View.GONE);
        }
        View passwordCaption = view.findViewById(ViewIds.passwordCaption);
        if(passwordCaption != null)
        {
            passwordCaption.setVisibility(View.GONE);
        }
        View container = view.findViewById(ViewIds.extraContainer);
        if(container != null)
        {
            container.setVisibility(View.GONE);
        }

        TextView signInText = view.findViewById(ViewIds.titleText);
        signInText.setText(StringIds.SignInTitle);
    }

    private void goBack()
    {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    // Tapping the end drawable of the password field toggles password visibility
    public boolean onPasswordTouch(View view, MotionEvent event)
    {
        // Only the finger-up event is tested, so a press that starts elsewhere and lifts over the
        // icon still counts.
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // Index 2 of getCompoundDrawablesRelative is the end drawable. In an RTL layout the
            // end side is on the left, so the test compares against the left edge there.
            final int DRAWABLE_RIGHT = 2;

            // Example: width 600, end padding 20 and a 48 px icon give an endZone of 68. In a
            // left-to-right layout a tap at x of 532 or more toggles; in a right-to-left layout, a
            // tap at x of 68 or less does.
            int endZone = passwordField.getPaddingEnd() + (passwordField.getCompoundDrawablesRelative()[DRAWABLE_RIGHT] != null ? passwordField.getCompoundDrawablesRelative()[DRAWABLE_RIGHT].getIntrinsicWidth() : 0);
            boolean rtl = passwordField.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            if(rtl ? event.getX() <= endZone : event.getX() >= (passwordField.getWidth() - endZone))
            {
                if(passwordVisible)
                {
                    passwordVisible = false;
                    // The start icon stays the same; only the end icon switches between show and
                    // hide.
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), DrawableIds.passwordIcon), null, ContextCompat.getDrawable(getActivity(), DrawableIds.showPasswordIcon), null);
                    // Hide the password
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    passwordVisible = true;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), DrawableIds.passwordIcon), null, ContextCompat.getDrawable(getActivity(), DrawableIds.hidePasswordIcon), null);
                    // Show the password
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // Swapping the transformation can move the cursor, so it is put back at the end of
                // the text.
                passwordField.setSelection(passwordField.getText().length());

                // Consuming the up event keeps the EditText from also treating the icon tap as a
                // cursor placement.
                return true;
            }
        }

        // Any other touch falls through to the EditText's normal handling.
        return false;
    }

    public void submitCredentials()
    {
        // The keyboard is hidden before submitting. The email is trimmed but the password is not,
        // so spaces in a password are kept.
        if(getActivity() != null && emailField != null)
        {
            AppUtils.hideKeyboard(getActivity(), emailField);
            String email = emailField.getText().toString().trim();
            String password = passwordField.getText().toString();

            ((BaseAuthActivity) getActivity()).registerWithEmail(email, password);
        }
    }

    public static void submitFromEditor(SignInFragment2 fragment)
    {
        fragment.submitCredentials();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(orientation != newConfig.orientation)
        {
            try
            {
                // The text is read before the old views are removed, then written into the fields
                // that bindViews has just reassigned. Before onViewCreated, emailField is null,
                // and the resulting exception is caught below, leaving only the orientation
                // update.
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();

                ViewGroup viewRoot = (ViewGroup) getView();
                if(viewRoot != null && getActivity() != null)
                {
                    viewRoot.removeAllViewsInLayout();

                    View view = onCreateView(getActivity().getLayoutInflater(), viewRoot, null);
                    if(view != null)
                    {
                        bindViews(view);
                        viewRoot.addView(view);
                    }

                    emailField.setText(email);
                    passwordField.setText(password);
                }
            }
            catch(NullPointerException e)
            {
            }

            // Updated even when the rebuild threw, so the same orientation is not retried.
            orientation = newConfig.orientation;
        }
    }

    public static void onBackAction(SignInFragment2 fragment)
    {
        fragment.goBack();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Shows the bottom navigation only when neither tagged sign-in nor register fragment
        // remains; the cast needs a MainActivity host.
        if(getActivity() != null && getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null)
        {
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    public void setEmail(String email)
    {
        // Takes effect only after bindViews has assigned emailField; an earlier call, or a null
        // email, is ignored.
        if(emailField != null && email != null)
        {
            emailField.setText(email);
        }
    }

    @SuppressWarnings("all")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(NavigationEvent event)
    {
        if(event != null)
        {
            int action = event.getType();
            switch(action)
            {
                case 2:
                    AppUtils.replaceFragment(getActivity(), this, false);
                    break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Guards against a second registration when onResume runs again without an onStop, which
        // would make EventBus throw.
        if(!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Paired with the registration in onResume; while stopped, only sticky events reach this
        // fragment later.
        EventBus.getDefault().unregister(this);
    }
}
