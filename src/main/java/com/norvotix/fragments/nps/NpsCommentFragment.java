/*
 * Shows a comment box and publishes its contents on the EventBus as FeedbackEvent objects. Every
 * text change posts code 5 with the full current text. The done button hides the keyboard and
 * posts code 2. Back from the keyboard, or the IME Done action, posts code 7 after a 100 ms delay.
 * Text given through setPendingText before the view exists is restored into the field and posted
 * once. showKeyboard runs from onResume, when the fragment becomes menu-visible, and when the card
 * is tapped, and it opens the keyboard only in portrait.
 */
package com.norvotix.fragments.nps;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import org.greenrobot.eventbus.EventBus;

import com.norvotix.utils.AppUtils;

import feedback.FeedbackEvent;

public class NpsCommentFragment extends Fragment {

    /**
     * Read only in onViewCreated. A value set after the view exists is not shown until the view is
     * created again.
     */
    public String pendingText;
    public EditTextBackEvent inputField;

    public NpsCommentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(ResourceIdsMain.fragmentNpsComment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ImageView btnDone = view.findViewById(ViewIds.npsDoneButton);
        AppUtils.applyIconStyle(getActivity(), btnDone, 2);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboardFromActivity(getActivity());
                // This event carries no text. The latest text has already been posted through code
                // 5 events from the watcher.
                EventBus.getDefault().post(new FeedbackEvent(2));
            }
        });

        inputField = view.findViewById(ViewIds.npsCommentInput);

        // setText runs before the TextWatcher is attached, so it triggers no watcher post. The
        // explicit post below sends the restored text once.
        if (pendingText != null) {
            inputField.setText(pendingText);
            EventBus.getDefault().post(new FeedbackEvent(5, pendingText));
        }

        inputField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Posts the whole field content on each change, not just the changed range.
                // Clearing the field posts an empty string.
                EventBus.getDefault().post(new FeedbackEvent(5, inputField.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        inputField.setOnEditTextImeBackListener(new EditTextBackEvent.OnImeBackListener() {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text) {
                // The Handler is created on the UI thread that delivers the key event, so code 7
                // is posted on that thread 100 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new FeedbackEvent(7));
                    }
                }, 100);
            }
        });

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new FeedbackEvent(7));
                        }
                    }, 100);
                }
                // Returning false does not consume the action, so the default editor-action
                // handling still runs after the delayed post is queued.
                return false;
            }

        });

        CardView cardEmail = view.findViewById(ViewIds.npsCommentCard);

        cardEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the card refocuses the field and asks for the keyboard again.
                showKeyboard();
            }
        });
    }

    public void setPendingText(String text) {
        pendingText = text;
    }

    /**
     * Called with true when the fragment becomes menu-visible. This can happen before
     * onViewCreated, in which case showKeyboard does nothing because inputField is still null.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            showKeyboard();
        }
    }

    /**
     * Does nothing in landscape, before the field is found, or while the fragment has no activity.
     */
    public final void showKeyboard() {
        if (AppUtils.getOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            if (inputField != null) {
                inputField.requestFocus();

                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // showSoftInput only opens the keyboard, so a second call while it is open
                    // leaves it open.
                    if (imm != null) imm.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on every resume, so returning to this screen in portrait brings the keyboard
        // back.
        showKeyboard();
    }

}
