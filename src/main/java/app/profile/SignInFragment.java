/*
 * Email and password sign-in screen. The factory methods store a starting email and an optional
 * clear flag in the arguments, and onViewCreated reads them before setupViews binds the fields,
 * the listeners and the show/hide password toggle. Tapping the sign-in card or the keyboard's Done
 * action calls signIn, which passes the trimmed email and the raw password to the hosting
 * BaseAuthActivity. When the orientation changes, onConfigurationChanged rebuilds the layout in
 * place and keeps the typed text. EventBus registration lasts from onResume to onStop, so a sticky
 * NavigationEvent of type 2 can replace this fragment.
 */
package app.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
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

import achievements.AlphaTouchListener;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;

import events2.NavigationEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.core.content.ContextCompat;

public class SignInFragment extends Fragment {

    public EditText emailField;
    public EditText passwordField;
    /**
     * Null leaves the email field as the layout inflates it.
     */
    public String initialEmail;
    /**
     * Kept in step with the field's transformation method: false means masked.
     */
    public boolean passwordVisible = false;
    /**
     * When true, the password is cleared after the first setup and again after each orientation
     * rebuild.
     */
    public boolean clearPasswordOnShow = false;
    /**
     * -1 until onViewCreated records the real orientation. onConfigurationChanged compares against
     * it.
     */
    public int orientation = -1;

    /**
     * startEmail may be null, as WelcomeFragment passes. The key is still stored, but getString
     * then returns null, so initialEmail stays null and the field is not filled.
     */
    public static SignInFragment newInstance(String startEmail) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString("sign_in_argument_one", startEmail);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The flag goes under the second key, which newInstance never sets, so only this factory can
     * turn on clearPasswordOnShow.
     */
    public static SignInFragment newInstanceWithFlag(String startEmail, boolean isEmailVerification) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString("sign_in_argument_one", startEmail);
        args.putBoolean("sign_in_argument_two", isEmailVerification);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Runs from onViewCreated and again on every orientation rebuild. Each run points emailField
     * and passwordField at the new views and resets the password to masked.
     */
    private void setupViews(@NonNull View view) {
        View facebookLayout = view.findViewById(ViewIds.facebookLayout);
        facebookLayout.setVisibility(View.GONE);
        TextView loginLogoutText = view.findViewById(ViewIds.loginLogoutText);
        loginLogoutText.setVisibility(View.GONE);
        RelativeLayout backButton = view.findViewById(ViewIds.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerBack(SignInFragment.this);
            }
        });

        TextView forgotText = view.findViewById(ViewIds.forgotPasswordText);
        AppUtils.applyTextStyle(getActivity(), forgotText, 2);
        new AlphaTouchListener(forgotText, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                if (getActivity() != null) {
                    // Clicks on the text are turned off while the forgot-password screen opens and
                    // turned back on 1000 ms later on the same thread's looper.
                    forgotText.setClickable(false);
                    openForgotPassword();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            forgotText.setClickable(true);
                        }
                    }, 1000);
                }
                return false;
            }
        });

        emailField = view.findViewById(ViewIds.emailField);
        // initialEmail has already been read from the arguments, because onViewCreated reads them
        // before calling this method.
        if (initialEmail != null) {
            emailField.setText(initialEmail);
        }

        passwordField = view.findViewById(ViewIds.passwordField);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordVisible = false;
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done starts sign-in. Returning false lets the editor still apply its default
                // handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    triggerSignIn(SignInFragment.this);
                }
                return false;
            }
        });

        CardView loginLayout = view.findViewById(ViewIds.loginButton);
        new AlphaTouchListener(loginLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                triggerSignIn(SignInFragment.this);
                return false;
            }
        });
        // Touches on the field are checked for a tap on its end icon, which toggles password
        // visibility.
        passwordField.setOnTouchListener((v, event) -> onPasswordTouch(v, event));

        TextView createNew = view.findViewById(ViewIds.createAccountText);
        createNew.setText(ResourceIds2.createAccountLabel);
    }

    /**
     * Acts only on ACTION_UP. Touches elsewhere on the field return false, so normal editing and
     * cursor placement go on.
     */
    private boolean onPasswordTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {

            float x = event.getX();

            // Left edge of the end drawable. A 600 px field with 24 px end padding and a 48 px
            // icon gives 528, so touches from x 528 onward hit the icon. In a right-to-left layout
            // the end drawable is on the left, so touches up to x 72 hit it there.
            float right = passwordField.getWidth() - passwordField.getPaddingEnd() - (passwordField.getCompoundDrawablesRelative()[2] != null ? passwordField.getCompoundDrawablesRelative()[2].getIntrinsicWidth() : 0);

            boolean rtl = passwordField.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            if (rtl ? x <= passwordField.getWidth() - right : x >= right) {

                // Switches between masked and plain text and swaps the end icon to match. The
                // start icon is set to passwordIcon again in both branches.
                if (passwordVisible) {
                    passwordVisible = false;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordIcon), null, ContextCompat.getDrawable(getActivity(), ResourceIds.showPasswordIcon), null);
                    passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    passwordVisible = true;
                    passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), ResourceIds.passwordIcon), null, ContextCompat.getDrawable(getActivity(), ResourceIds.hidePasswordIcon), null);
                    passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }

                // Puts the cursor at the end of the text after the transformation switch.
                passwordField.setSelection(passwordField.getText().length());

                // The icon tap is consumed so the field does not also handle it.
                return true;
            }
        }

        return false;
    }

    private void closeScreen() {
        AppUtils.replaceFragmentAnimated(getActivity(), this);
    }

    /**
     * Does nothing until setupViews has bound the field.
     */
    public void clearPassword() {
        if (passwordField != null) {
            passwordField.setText("");
        }
    }

    /**
     * Needs an attached activity and both fields, and does nothing otherwise. The email is trimmed
     * but the password is sent as typed, so spaces in it are kept. The cast requires the host to
     * be a BaseAuthActivity.
     */
    public final void signIn() {

        if (getActivity() != null && emailField != null && passwordField != null) {

            AppUtils.hideKeyboard(getActivity(), emailField);

            String email = emailField.getText().toString().trim();

            String password = passwordField.getText().toString();

            ((BaseAuthActivity) getActivity()).signInWithEmailAndPassword(4, email, password);

        }
    }

    /**
     * Ignored before the view exists or when email is null.
     */
    public void setEmail(String email) {
        if (emailField != null && email != null) {
            emailField.setText(email);
        }
    }


    /**
     * Adds the screen on top of this one under the forgot-password tag, without replacing it.
     * commitAllowingStateLoss lets the commit go ahead even after the activity has saved its
     * state.
     */
    public void openForgotPassword() {

        if (getActivity() != null) {
            final String tag = "performance_password_forgot_fragment_tag";
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.fragmentContainer, new EditNameFragment(), tag);
            transaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // rebuild the layout only when the orientation changed, keeping the typed text
        if (orientation != newConfig.orientation) {
            // The typed values are read before the old views are removed. If the views were never
            // created, emailField is null and getText throws; the catch absorbs that and
            // orientation is still recorded. For example, going from 1 to 2 rebuilds once, and a
            // second event with 2 does nothing.
            try {
                String email = emailField.getText().toString();
                String password = passwordField.getText().toString();
                ViewGroup parent = (ViewGroup) getView();
                if (parent != null && getActivity() != null) {
                    // The new view is inflated against parent without attaching, bound, then
                    // added. This fragment's own onCreateView is reused, so the right-to-left rule
                    // applies again.
                    parent.removeAllViewsInLayout();
                    View newView = onCreateView(getActivity().getLayoutInflater(), parent, null);
                    if (newView != null) {
                        setupViews(newView);
                        parent.addView(newView);
                        emailField.setText(email);
                        passwordField.setText(password);
                        // Clearing runs after the saved text is restored, so the old password is
                        // not kept in the new field.
                        if (clearPasswordOnShow) {
                            clearPassword();
                        }
                    }
                }
            } catch (NullPointerException ex) {

            }

            orientation = newConfig.orientation;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceIdsMain.signInLayout, container, false);
        // For the languages this check selects, the layout is forced right-to-left.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (getActivity() != null) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null && getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag") == null) {
                ((MainActivity) getActivity()).showBottomNavigation();
            }
        }
    }

    /**
     * Because the event is sticky, a NavigationEvent posted before registration is still delivered
     * when onResume registers. It is handled on the main thread.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null && event.getType() == 2) {
            AppUtils.replaceFragment(getActivity(), this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check avoids registering twice, which EventBus rejects. onStop unregisters, so each
        // resume after a stop registers again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Arguments are read here instead of in onCreate, so initialEmail and clearPasswordOnShow are set
        // just before setupViews uses them.
        orientation = AppUtils.getOrientation(getActivity());
        // The containsKey checks keep the field defaults when a key is absent, such as the second
        // key from newInstance.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("sign_in_argument_one"))
                initialEmail = bundle.getString("sign_in_argument_one");
            if (bundle.containsKey("sign_in_argument_two")) {
                clearPasswordOnShow = bundle.getBoolean("sign_in_argument_two");
            }
        }
        setupViews(view);
        // Clearing after setupViews means the field exists, so clearPassword has something to
        // clear.
        if (clearPasswordOnShow) {
            clearPassword();
        }
    }

    public static void triggerSignIn(SignInFragment fragment) {
        fragment.signIn();
    }

    public static void triggerBack(SignInFragment fragment) {
        fragment.closeScreen();
    }
}
