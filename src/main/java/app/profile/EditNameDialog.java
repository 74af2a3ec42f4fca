/*
 * Dialog for editing either the display name (mode 1) or the username (mode 2), with a length
 * limit, a live character counter, client-side validation and a loading animation during
 * submission. show sets the mode and looks up the views, so it must run before submit. Mode 1
 * updates the Firebase user profile directly. Mode 2 gets a fresh ID token and hands off to
 * UsernameTaskListener, which posts to the server and routes the outcome to
 * UsernameResponseListener or UsernameErrorListener. On success the new value is stored in
 * AppPreferences, the callback in CallbackHolder runs if one is set, and the dialog is dismissed
 * with animation.
 */
package app.profile;

import com.google.firebase.auth.FirebaseUser;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.UserProfileChangeRequest;

import achievements.AlphaTouchListener;

import app.dialog.BaseDialog;
import app.dialog.MessageDialog2;
import resources.LayoutIds;
import resources.StringIds;
import resources.StyleIds;
import app.resources.ViewIds;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EditNameDialog extends BaseDialog {

    public EditText nameInput;
    public TextViewCustom errorView;
    public LottieAnimationView loadingView;
    /**
     * Created lazily by ensureCallbackHolder; it stays null if setCallback was never called, and
     * every reader checks for null.
     */
    public CallbackHolder callbackHolder;
    /**
     * Set by show: 40 for display names, 20 for usernames; it stays 0 for any other type.
     */
    public int maxLength;
    /**
     * 1 means display name and 2 means username; for any other value the field starts empty and
     * submit only performs its connection check.
     */
    public int mode;
    public final Context context;

    public interface SourceCallback {
        void onDone();
    }

    public EditNameDialog(Context context) {
        dialog = new Dialog(context, StyleIds.dialogTheme);
        this.context = context;
    }

    /**
     * These static accessors let the anonymous listeners and the Username* classes reach the
     * fields and methods of a given dialog.
     */
    public static Context getContext(EditNameDialog nameDialog) {
        return nameDialog.context;
    }

    public static EditText getNameInput(EditNameDialog nameDialog) {
        return nameDialog.nameInput;
    }

    public static TextViewCustom getErrorView(EditNameDialog nameDialog) {
        return nameDialog.errorView;
    }

    public static CallbackHolder getCallbackHolder(EditNameDialog nameDialog) {
        return nameDialog.callbackHolder;
    }

    public static int getMaxLength(EditNameDialog nameDialog) {
        return nameDialog.maxLength;
    }

    public static void submitFromEditor(EditNameDialog nameDialog) {
        nameDialog.submit();
    }

    /**
     * The three dismiss helpers behave identically; they differ only in the reason they name for
     * closing.
     */
    public static void dismissOnCancel(EditNameDialog nameDialog) {
        nameDialog.dismissAnimated();
    }

    public static void dismissOnSuccess(EditNameDialog nameDialog) {
        nameDialog.dismissAnimated();
    }

    public static void dismissOnUsernameChanged(EditNameDialog nameDialog) {
        nameDialog.dismissAnimated();
    }

    public CallbackHolder ensureCallbackHolder() {
        if (callbackHolder == null) {
            callbackHolder = new CallbackHolder();
        }
        return callbackHolder;
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.pauseAnimation();
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs at least 3 characters, all lowercase ASCII letters, digits or underscores; for example
     * ab_1 passes, while Ab_1 and ab fail. The 20-character upper bound comes from the input
     * filter, not from this check.
     */
    public final boolean isValidUsername(String username) {
        if (username.length() < 3) {
            return false;
        } else {
            return Pattern.compile("^[a-z0-9_]+$").matcher(username).matches();
        }
    }

    /**
     * Accepts at least one character, all ASCII letters or spaces; a lone space passes, while
     * digits, hyphens or accented letters fail.
     */
    public final boolean isValidName(String name) {
        if (name.length() < 1) {
            return false;
        } else {
            return Pattern.compile("^[a-zA-Z ]+$").matcher(name).matches();
        }
    }

    /**
     * Can be called before or after show; the holder is created on first use.
     */
    public void setCallback(SourceCallback callback) {
        CallbackHolder.setCallback(ensureCallbackHolder(), callback);
    }

    public void show(int type) {
        if (!((Activity) context).isFinishing()) {

            String currentText;
            mode = type;
            // Because the title feature must be requested before setContentView, show is meant to
            // run once per dialog instance.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutIds.editNameDialog);
            setupWindow();

            loadingView = dialog.findViewById(ViewIds.loadingAnimation);

            TextViewCustom titleView = dialog.findViewById(ViewIds.dialogTitle);
            nameInput = dialog.findViewById(ViewIds.nameEditText);
            TextViewCustom maxCharsView = dialog.findViewById(ViewIds.charCounter);
            errorView = dialog.findViewById(ViewIds.errorText);
            LinearLayout cancelBtn = dialog.findViewById(ViewIds.cancelButton);
            LinearLayout saveBtn = dialog.findViewById(ViewIds.saveButton);

            // The type picks the stored value, the title and the limit; for example, type 2 loads
            // the saved username with a 20-character limit.
            switch (type) {
                case 1: {
                    currentText = AppPreferences.getUserNickName(context);
                    titleView.setText(context.getResources().getString(StringIds.displayNameTitle));
                    maxLength = 40;
                    break;
                }
                case 2: {
                    currentText = AppPreferences.getUserNormalName(context);
                    titleView.setText(context.getResources().getString(StringIds.usernameTitle));
                    maxLength = 20;
                    break;
                }
                default: {
                    currentText = "";
                    break;
                }
            }

            nameInput.setText(currentText);
            // The length filter stops typed or pasted text from growing past maxLength.
            nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            // The counter starts from the stored value's length, for example 6/20.
            maxCharsView.setText(currentText.length() + "/" + maxLength);

            nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done submits only non-empty text but consumes the action either way, so the
                    // default Done handling does not run.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (v.getText() != null) {
                            if (!v.getText().toString().isEmpty()) {
                                submitFromEditor(EditNameDialog.this);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });

            nameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the field rather than s. An empty field dims the save button to 0.7
                    // alpha and shows 0/limit. The dimmed button still submits, and validation
                    // then rejects the empty text.
                    String inputText = nameInput.getText().toString();
                    saveBtn.setAlpha(inputText.isEmpty() ? 0.7f : 1.0f);
                    maxCharsView.setText(inputText.isEmpty() ? "0/" + maxLength : inputText.length() + "/" + maxLength);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            nameInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the field asks the input method manager to show the soft keyboard,
                    // if the service is available.
                    InputMethodManager imm = (InputMethodManager) getContext(EditNameDialog.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            new AlphaTouchListener(cancelBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    dismissOnCancel(EditNameDialog.this);
                    return false;
                }
            });

            new AlphaTouchListener(saveBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View view) {
                    submitFromEditor(EditNameDialog.this);
                    return false;
                }
            });

            showAnimated();
        }
    }

    /**
     * Picks the dark or light loading animation asset from the current dark mode setting before
     * playing it.
     */
    public void showLoading() {
        if (loadingView != null) {
            loadingView.setAnimation(AppUtils.isDarkModeEnabled(context) ? "loading_data_general_dark.json" : "loading_data_general.json");
            loadingView.playAnimation();
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public final void submit() {
        // A connection status of 0 is treated as offline: nothing is validated, and a
        // no-connection message dialog is shown instead.
        if (AppUtils.getConnectionStatus(context) != 0) {
            final String input = nameInput.getText().toString();
            if (mode == 1) {
                if (isValidName(input)) {
                    // Hides any earlier error.
                    errorView.setVisibility(View.GONE);
                    showLoading();
                    final FirebaseUser currentUser = ((BaseAuthActivity) context).getCurrentUser();
                    // The spinner is hidden again before this early return.
                    if (currentUser == null || currentUser.isAnonymous()) {
                        hideLoading();
                        return;
                    }
                    // Success is handled only while the context is non-null. Any failure shows the
                    // invalid-name text, whatever the cause.
                    currentUser.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(input).build()).addOnSuccessListener(new OnSuccessListener() {
                        public void handleSuccess(Void result) {
                            if (EditNameDialog.getContext(EditNameDialog.this) != null) {
                                EditNameDialog.this.hideLoading();
                                AppPreferences.setUserNickName(EditNameDialog.getContext(EditNameDialog.this), input);
                                // The callback runs only if a holder exists and holds a callback.
                                if (EditNameDialog.getCallbackHolder(EditNameDialog.this) != null && CallbackHolder.getCallback(EditNameDialog.getCallbackHolder(EditNameDialog.this)) != null) {
                                    CallbackHolder.getCallback(EditNameDialog.getCallbackHolder(EditNameDialog.this)).onDone();
                                }
                                EditNameDialog.dismissOnSuccess(EditNameDialog.this);
                            }
                        }

                        @Override
                        public void onSuccess(Object result) {
                            handleSuccess((Void) result);
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            EditNameDialog.getErrorView(EditNameDialog.this).setVisibility(View.VISIBLE);
                            EditNameDialog.getErrorView(EditNameDialog.this).setText(StringIds.invalidNameError);
                            EditNameDialog.this.hideLoading();
                        }
                    });
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(StringIds.invalidNameError);
                }
            }
            // If there is no current user, nothing happens and no spinner is shown.
            // getIdToken(true) forces a token refresh before the request is built.
            if (mode == 2) {
                if (isValidUsername(input)) {
                    errorView.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject();
                        // The body is {"username": input}; JSONObject.toString escapes the value.
                        json.put("username", input);
                        String body = json.toString();
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        if (user != null) {
                            showLoading();
                            // Network work continues in UsernameTaskListener once the token task
                            // completes. That listener sends the request only when the task
                            // succeeded, and hideLoading is called only from the response and
                            // error listeners.
                            user.getIdToken(true).addOnCompleteListener(new UsernameTaskListener(this, input, body));
                        }
                    } catch (JSONException ignored) {
                    }
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(StringIds.invalidNameError);
                }
            }
        } else {
            MessageDialog2 messageDialog = new MessageDialog2();
            messageDialog.showMessage(context, context.getString(StringIds.noConnectionTitle), context.getString(StringIds.noConnectionMessage));
        }
    }

    /**
     * Holds the optional completion callback behind static get and set helpers.
     */
    public static class CallbackHolder {
        public SourceCallback callback;

        public static SourceCallback getCallback(CallbackHolder callbackHolder) {
            return callbackHolder.callback;
        }

        public static void setCallback(CallbackHolder callbackHolder, SourceCallback callback) {
            callbackHolder.callback = callback;
        }
    }

}
