/*
 * Shows a two-button result dialog that reports the length of today's challenge word and forwards
 * button presses to a caller-supplied ActionListener. The caller sets the listener through
 * setActionListener, which creates the holder on first use, and then opens the dialog with
 * showWithMode. The mode is kept in the saved-instance bundle, so a recreated dialog lays out the
 * same way. onViewCreated fills the counts, hides the secondary button and the opt-out row when
 * mode is 2, and wires the touch handlers. Each button handler dismisses first and then calls
 * onPrimary or onSecondary.
 */
package challenge;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import achievements.AlphaTouchListener;

import app.resources.ColorRes;
import app.resources.ResourceIdsBatch;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

// Result actions dialog with a primary and a secondary action

public class ResultActionsDialog extends DialogFragment {

    /**
     * Holds the listener; it is created lazily by ensureListenerHolder and read from the anonymous
     * touch callbacks through the static accessors getListenerHolder and getListener.
     */
    public static class ActionListenerHolder {
        private ResultActionsDialog.ActionListener listener;
    }

    private static ResultActionsDialog.ActionListenerHolder getListenerHolder(ResultActionsDialog dialog) {
        return dialog.listenerHolder;
    }

    private ResultActionsDialog.ActionListenerHolder listenerHolder;

    public interface ActionListener {
        void onPrimary();
        void onSecondary();
    }

    /**
     * Layout mode: 2 hides the secondary button and the opt-out row, and any other value,
     * including the default 1, shows everything; it must be set before the view is created.
     */
    public int mode = 1;

    public ResultActionsDialog() {

    }

    @Override
    public int getTheme() {
        return ResourceIdsBatch.actionsDialogTheme;
    }

    /**
     * Returns the existing holder or creates one, so repeated calls share one instance and a later
     * setActionListener replaces only the listener inside it.
     */
    public ResultActionsDialog.ActionListenerHolder ensureListenerHolder() {
        if (listenerHolder != null) return listenerHolder;

        listenerHolder = new ResultActionsDialog.ActionListenerHolder();

        return listenerHolder;
    }

    public void setActionListener(ResultActionsDialog.ActionListener listener) {
        setListener(ensureListenerHolder(), listener);
    }

    /**
     * The mode is assigned before show because the fragment transaction runs later, and
     * onViewCreated reads mode at that point.
     */
    public void showWithMode(FragmentManager fragmentMan, int mode) {
        this.mode = mode;
        show(fragmentMan, null);
    }

    private static void setListener(ResultActionsDialog.ActionListenerHolder holder, ResultActionsDialog.ActionListener listener) {
        holder.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the mode written by onSaveInstanceState, falling back to the current value
            // when the key is absent; the listener is not stored and stays null until set again.
            mode = savedInstanceState.getInt("mode", mode);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(ResourceIdsMain.resultActionsDialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // The window exists only once the dialog has been created, so both are checked before the
        // bar colours are applied.
        if (dialog != null && dialog.getWindow() != null) {
            AppUtils.applyWindowBarColors(dialog.getWindow(), ColorRes.dialogBar, ColorRes.dialogBar);
        }
    }

    private static ResultActionsDialog.ActionListener getListener( ResultActionsDialog.ActionListenerHolder holder) {
        return holder.listener;
    }

    private void bindCounts(View view) {
        if (view == null) {
            return;
        }

        ChallengeManager challengeManager = new ChallengeManager();

        String word = challengeManager.getWordOfToday(getContext());

        // With no word for today, the method returns early and the three text views keep what the
        // layout gives them.
        if (word == null) {
            return;
        }

        TextView countView = view.findViewById(ViewIds.wordLengthText);
        TextView remainingView = view.findViewById(ViewIds.remainingText);
        TextView countView1 = view.findViewById(ViewIds.attemptsText);

        // Shows the word length, e.g. "apple" gives "5"; the other two counts are fixed texts.
        countView.setText(String.valueOf(word.length()));
        remainingView.setText("4");
        countView1.setText("6");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() == null) {
            return;
        }

        bindCounts(view);

        final View primaryView = view.findViewById(ViewIds.primaryButton);
        final View secondaryView = view.findViewById(ViewIds.secondaryButton);
        final View dontShowView = view.findViewById(ViewIds.dontShowLayout);
        final CheckBox checkBox = view.findViewById(ViewIds.dontShowCheckBox);

        if (mode == 2) {
            secondaryView.setVisibility(View.GONE);
            dontShowView.setVisibility(View.GONE);
        }

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box passes false and unchecking it passes true, in both cases
                // together with 3, to AppPreferences.setChallengeDialogState.
                AppPreferences.setChallengeDialogState(getContext(), 3, !isChecked);
            }
        });

        (new AlphaTouchListener(dontShowView, true)).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Touching anywhere on the opt-out row toggles the box, which in turn fires the
                // preference listener above.
                checkBox.setChecked(!checkBox.isChecked());
                return false;
            }
        });

        (new AlphaTouchListener(primaryView, true)).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                // Dismissal errors, such as a commit after the state was saved, are swallowed so
                // the listener call below still runs.
                try {
                    dismiss();
                } catch (Exception e) {
                }

                // The holder or its listener is null when none was set, so the callback is made
                // only when both exist.
                if (getListenerHolder(ResultActionsDialog.this) != null && getListener(getListenerHolder(ResultActionsDialog.this)) != null) {
                    getListener(getListenerHolder(ResultActionsDialog.this)).onPrimary();
                }

                return false;
            }
        });

        (new AlphaTouchListener(secondaryView, true)).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {
                try {
                    dismiss();
                } catch (Exception e) {
                }

                // Same guard as the primary handler, calling onSecondary instead.
                if (getListenerHolder(ResultActionsDialog.this) != null && getListener(getListenerHolder(ResultActionsDialog.this)) != null) {
                    getListener(getListenerHolder(ResultActionsDialog.this)).onSecondary();
                }

                return false;
            }
        });
    }
}
