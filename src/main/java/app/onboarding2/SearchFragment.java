/*
 * Shows a search step with a text field, a submit card and a back button, and hides every bottom
 * bar control except back navigation. Each text change recomputes whether submitting is allowed.
 * The keyboard's done action and the submit card both call submitQuery, which passes the trimmed
 * text to the host activity. onStart sets up the bar and logs the step once, guarded by started,
 * and showContent repeats the bar setup without animation.
 */
package app.onboarding2;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import achievements.AlphaTouchListener;

import app.resources.ColorRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

public class SearchFragment extends BaseFragment {

    /**
     * Set in bindViews; hasText treats a null field as empty.
     */
    public EditText searchField;
    public View submitButton;
    public boolean started = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentSearch, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            setupBar(true);
            logSearchOpened();
        }
    }

    @Override
    public void showContent() {
        slideInView();
        setupBar(false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    private void bindViews(View v) {
        View back = v.findViewById(ViewIds.backButton);
        // Hides the keyboard before going back, so it does not stay open over the previous step.
        new AlphaTouchListener(back, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                AppUtils.hideKeyboard(getActivity(), searchField);
                if (toolbarController != null) toolbarController.goBack();
                return false;
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the card's enabled look follows the field's content
                // immediately.
                updateSubmitState(v);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        searchField = v.findViewById(ViewIds.searchField);
        searchField.addTextChangedListener(textWatcher);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action submits. Returning false lets the editor continue its
                // default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) submitQuery();
                return false;
            }
        });

        submitButton = v.findViewById(ViewIds.submitCard);
        TextViewCustom tvSearch = submitButton.findViewById(ViewIds.submitText);
        tvSearch.setText(ResourceIds2.searchButton);

        new AlphaTouchListener(submitButton, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                submitQuery();
                // The card is disabled for 1000 ms after each tap, so a quick second tap cannot
                // submit again.
                submitButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitButton.setEnabled(true);
                    }
                }, 1000);
                return false;
            }
        });

        // Sets the starting state before any typing; an empty field gives the disabled look.
        updateSubmitState(v);
    }

    /**
     * Looks the views up again from the root on each call rather than reading fields.
     */
    private void updateSubmitState(View v) {
        boolean h = hasText();
        CardView submitCard = v.findViewById(ViewIds.submitCard);
        View btn = v.findViewById(ViewIds.submitButton);
        TextView tvSearch = v.findViewById(ViewIds.submitText);

        // With text, the card gets 2 dp elevation and the enabled colour; without text, it is flat
        // and uses the disabled colour.
        if (submitCard != null && getActivity() != null) {
            btn.setEnabled(h);
            submitCard.setCardElevation(h ? AppUtils.dpToPixels(2) : 0f);
            submitCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), h ? ColorRes.buttonEnabled : ColorRes.buttonDisabled));
        }

        if (tvSearch != null) {
            tvSearch.setTextColor(ContextCompat.getColor(getActivity(),
                    h ? ColorRes.buttonTextEnabled
                            : ColorRes.buttonTextDisabled));
        }
    }

    private boolean hasText() {
        // Whitespace counts as empty: "  " trims to length 0, so submit stays disabled.
        return searchField != null && searchField.getText().toString().trim().length() > 0;
    }

    public final void submitQuery() {
        // Returns quietly when the fragment is detached or the trimmed text is empty, so the
        // keyboard action cannot submit a blank query.
        if (getActivity() == null) return;
        if (!hasText()) return;
        AppUtils.hideKeyboard(getActivity(), searchField);
        // Trimmed again, so the activity receives the same text that hasText checked. The cast
        // that follows requires the host to be a BaseAuthActivity.
        String query = searchField.getText().toString().trim();
        ((BaseAuthActivity) getActivity()).onSearchSubmitted(query);
    }

    /**
     * Hides all bar controls; onNext does nothing and back goes back.
     */
    private void setupBar(boolean animate) {
        if (getActivity() != null) AppUtils.applyActivityBarColors(getActivity(), ColorRes.onboardingBar, ColorRes.onboardingBar);
        if (toolbarController == null) return;

        toolbarController.setTitleVisibility(BottomBar.Visibility.GONE);
        toolbarController.setIconVisibility(BottomBar.Visibility.GONE);
        toolbarController.setProgressVisibility(BottomBar.Visibility.GONE);
        toolbarController.setProgressTextVisibility(BottomBar.Visibility.GONE);

        toolbarController.setButtonVisibility(BottomBar.Visibility.GONE);
        toolbarController.setButtonTextVisibility(BottomBar.Visibility.GONE);
        toolbarController.setCallback(new BottomBarCallback() {
            @Override
            public void onNext() { }
            @Override
            public void onBack() { toolbarController.goBack(); }
        });
        toolbarController.show(animate);
    }

    /**
     * Only a BaseAuthActivity host is told that the step was shown.
     */
    private void logSearchOpened() {
        if (getActivity() instanceof BaseAuthActivity) {
            ((BaseAuthActivity) getActivity()).onSearchStepShown();
        }
    }
}
