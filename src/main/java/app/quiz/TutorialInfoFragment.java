/*
 * Full-screen info fragment that shows one of two toggle rows, chosen from its arguments, and
 * reports the user's choice when it is removed. onViewCreated reads the arguments and wires the
 * switch, the dismiss and next rows and the logo. Each exit path (back key, dismiss, next, logo
 * tap) goes through removeFromActivity, which removes the fragment with custom animations and then
 * hands the current toggle value to the primary listener. Both listeners live in one lazily
 * created ListenerHolder, so they can be set in any order, before or after the view exists.
 */
package app.quiz;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.resources.AnimRes;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.AbstractActivity;

import achievements.AlphaTouchListener;

public class TutorialInfoFragment extends Fragment {

    public interface DismissListener {
        void onCheckedChange(boolean isNeedToLearn);
        void onDismiss();
    }

    public interface ActionListener {
        void onAction();
        void onOptionChanged(boolean isEnabled);
    }

    public static class ListenerHolder {
        public DismissListener primaryListener;
        public ActionListener secondaryListener;
    }

    /**
     * Null until a setter runs, so every callback checks the holder and then each listener inside
     * it before calling.
     */
    public ListenerHolder listeners;
    /**
     * known and infoClicked hold the toggle state for the two row layouts. removeFromActivity
     * reports infoClicked when appId is 1 and known otherwise.
     */
    public boolean known = false;
    public boolean infoClicked = false;
    public int appId = 2;
    public int gameType;
    public ImageView logoView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.resViewInfo, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // Focus is requested in touch mode so the root view receives key events at all.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    // The back key is handled on ACTION_UP only. Returning true keeps the activity
                    // from also handling it. The host context must be an AbstractActivity for the
                    // cast to succeed.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        removeFromActivity((AbstractActivity) getContext());
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            // Without arguments the field defaults stay. With a bundle, absent keys fall back to
            // false for known, the current infoClicked, appId 2 and gameType 8.
            if (getArguments() != null) {
                known = getArguments().getBoolean("isKnow", false);
                infoClicked = getArguments().getBoolean("infoIsClicked", infoClicked);
                appId = getArguments().getInt("AppID", 2);
                gameType = getArguments().getInt("GameType", 8);
            }

            logoView = view.findViewById(ViewIds.logoView);
            View dontKnowLayout = view.findViewById(ViewIds.dontKnowLayout);
            View infoLayout = view.findViewById(ViewIds.infoLayout);
            LinearLayout nextLayout = view.findViewById(ViewIds.nextLayout);
            LinearLayout dismissLayout = view.findViewById(ViewIds.dismissLayout);

            TextView infoLabel = view.findViewById(ViewIds.infoLabel);
            // Only appId 2 gets its own title, and every other appId uses the default title.
            infoLabel.setText(appId == 2 ? getResources().getString(StringIds.infoTitleApp2) : getResources().getString(StringIds.infoTitleDefault));

            // appId 1 shows the infoSwitch row and hides dontKnowLayout. Every other appId does
            // the reverse, and gameType 10 hides dontKnowLayout as well, which leaves no toggle
            // row.
            if (appId == 1) {
                dontKnowLayout.setVisibility(View.GONE);
                final SwitchCompat infoSwitch = view.findViewById(ViewIds.infoSwitch);
                // setChecked runs before the listener is attached, so restoring the state fires no
                // callback.
                infoSwitch.setChecked(infoClicked);

                infoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        infoClicked = isChecked;
                        if (listeners != null && listeners.secondaryListener != null)
                            listeners.secondaryListener.onOptionChanged(infoClicked);
                    }
                });

                new AlphaTouchListener(infoLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(@NonNull View view) {
                        // A tap anywhere on the row toggles the switch, which then runs the change
                        // listener above.
                        infoSwitch.toggle();
                        return false;
                    }
                });
            } else {
                if (gameType == 10)
                    dontKnowLayout.setVisibility(View.GONE);

                infoLayout.setVisibility(View.GONE);
                final SwitchCompat dontKnowSwitch = view.findViewById(ViewIds.dontKnowSwitch);
                // The switch shows the inverse of known, and each change flips known, so known
                // stays equal to the switch being off. For example, if known starts false the
                // switch is on, and one toggle turns it off and makes known true.
                dontKnowSwitch.setChecked(!known);
                dontKnowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        known = !known;
                    }
                });

                new AlphaTouchListener(dontKnowLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(@NonNull View view) {
                        dontKnowSwitch.toggle();
                        return false;
                    }
                });
            }

            // The dismiss row only removes the fragment. The primary listener then gets
            // onCheckedChange but never onDismiss, and the secondary listener gets nothing.
            new AlphaTouchListener(dismissLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(@NonNull View view) {
                    removeFromActivity((AbstractActivity) getContext());
                    return false;
                }
            });

            new AlphaTouchListener(nextLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(@NonNull View view) {
                    // Removal runs first and reports the toggle value through onCheckedChange.
                    // About 150 ms later, on the current thread's looper, onDismiss and then
                    // onAction are called, each only if its listener is set.
                    removeFromActivity((AbstractActivity) getContext());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listeners != null && listeners.primaryListener != null)
                                listeners.primaryListener.onDismiss();

                            if (listeners != null && listeners.secondaryListener != null)
                                listeners.secondaryListener.onAction();
                        }
                    }, 150);

                    return false;
                }
            });

            if (logoView != null) {
                // The logo fades in from transparent over 200 ms after a 350 ms delay. Tapping it
                // closes the fragment the same way the dismiss row does.
                logoView.setAlpha(0f);
                logoView.animate().alpha(1f).setDuration(200).setStartDelay(350).start();
                logoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeFromActivity((AbstractActivity) getContext());
                    }
                });
            }
        }
    }

    /**
     * A null activity does nothing. The transaction is committed before the listener call. Any
     * exception, from the commit or from the listener, is swallowed, so the listener is skipped if
     * removal throws.
     */
    public final void removeFromActivity(final FragmentActivity activity) {
        if (activity != null) {
            try {
                if (logoView != null) {
                    logoView.setAlpha(0f);
                    logoView.animate().alpha(0f).setDuration(100).start();
                }

                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

                transaction.setCustomAnimations(AnimRes.fragmentEnter, AnimRes.fragmentExit);
                transaction.remove(this).commit();

                if (listeners != null) {
                    if (listeners.primaryListener != null)
                        listeners.primaryListener.onCheckedChange(appId == 1 ? infoClicked : known);
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns the existing holder or creates one, so both setters share one instance and neither
     * overwrites the other's listener.
     */
    public final ListenerHolder getOrCreateListeners() {
        if (listeners != null)
            return listeners;

        listeners = new ListenerHolder();
        return listeners;
    }

    public void setPrimaryListener(DismissListener primaryListener) {
        getOrCreateListeners().primaryListener = primaryListener;
    }

    public void setSecondaryListener(ActionListener secondaryListener) {
        getOrCreateListeners().secondaryListener = secondaryListener;
    }
}
