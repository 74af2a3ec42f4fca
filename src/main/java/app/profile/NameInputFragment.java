/*
 * Full-screen fragment with a text field for a new value, confirmed by the keyboard's Done action
 * or a confirm button. The back button and the hardware back key remove the fragment and restore
 * the bottom navigation in MainActivity. submitName compares the input with the mail address
 * stored in AppPreferences and either shows a same-value message or passes the input to the
 * hosting activity's checkEmailProvider. While resumed, the fragment is registered on the default
 * EventBus and closes itself on a NavigationEvent of type 2.
 */
package app.profile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;

import app.dialog.MessageDialog2;
import resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import events2.NavigationEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NameInputFragment extends Fragment {

    /**
     * Set in setupViews; setNameText ignores calls made before the view exists.
     */
    public EditText nameInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.nameInputFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupViews(view);
    }

    private void setupViews(View rootView) {

        RelativeLayout backBtn = rootView.findViewById(ViewIds.backButton);

        new AlphaTouchListener(backBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                goBack();
                return false;
            }
        });

        nameInput = rootView.findViewById(ViewIds.nameInput);

        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Returns false even after submitting, so the default Done handling still
                    // runs.
                    submitName(nameInput.getText().toString());
                }
                return false;
            }
        });

        TextView confirmBtn = rootView.findViewById(ViewIds.confirmButton);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitName(nameInput.getText().toString());
            }
        });
    }

    public void setNameText(String name) {
        if (nameInput != null && name != null) {
            nameInput.setText(name);
        }
    }

    /**
     * A match needs a non-empty stored value; when nothing is stored, every input, even an empty
     * one, goes to checkEmailProvider.
     */
    public final void submitName(String name) {
        if (getActivity() != null) {

            String oldName = AppPreferences.getUserMail(getActivity());
            if (!oldName.isEmpty() && oldName.equals(name)) {
                MessageDialog2 messageDialog = new MessageDialog2();
                messageDialog.showMessage(getActivity(), getResources().getString(StringIds.sameValueTitle), getResources().getString(StringIds.sameValueMessage));
            } else {
                ((BaseAuthActivity) getActivity()).checkEmailProvider(name);
            }
        }
    }

    /**
     * The hosting activity must be a MainActivity for the bottom navigation to be shown again.
     */
    public void goBack() {
        if (getActivity() != null) {
            AppUtils.replaceFragmentAnimated(getActivity(), NameInputFragment.this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    /**
     * Type 2 (the change went through) removes this screen, as it does the sign-in screens.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        // Because the subscription is sticky, a type 2 event posted before registration is
        // delivered as soon as onResume registers, so the fragment can close right when it
        // resumes.
        if (event != null && event.getType() == 2) {
            AppUtils.replaceFragment(getActivity(), this, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check avoids registering twice, which EventBus rejects, when onResume runs again
        // without an onStop in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (getView() != null) {
            // The root view takes focus so it receives key events; Back on key release calls
            // goBack, and the event is consumed.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        goBack();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onResume, so events can still arrive between onPause and
        // onStop.
        EventBus.getDefault().unregister(this);
    }

}
