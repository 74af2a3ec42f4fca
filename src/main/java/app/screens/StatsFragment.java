/*
 * Shows a guest-pass counter as the stored count over the remote limit, a hint built from a stats
 * count, and a button that creates a guest pass when a freshly loaded invited count is below that
 * limit. One NetworkChecker is shared. Its first listener refreshes the label after the initial
 * load, and a button tap replaces it with one that decides between creating a pass and showing a
 * limit message. setListener must therefore come before each loadInvitedCount. The back key calls
 * handleAction(36) and then any Callback registered through setOnDoneListener, kept in a lazily
 * created CallbackHolder.
 */
package app.screens;

import achievements.AlphaTouchListener;
import achievements.NetworkChecker;
import achievements.RemoteConfigReader;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.MessageDialog2;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

public class StatsFragment extends MoreBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.layoutStats, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {

                // handleAction runs first. The callback is optional, so both the holder and its
                // callback may be null here.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleAction(36);
                    if(callbackHolder != null && callbackHolder.callback != null) {
                        callbackHolder.callback.onComplete();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (getContext() != null) {
            final NetworkChecker checker = new NetworkChecker();
            setupHeader(36);

            final RemoteConfigReader reader = new RemoteConfigReader();

            final TextViewCustom valueLabel = view.findViewById(ViewIds.statsValue);
            TextViewCustom hintLabel = view.findViewById(ViewIds.statsHint);
            View button = view.findViewById(ViewIds.actionButton);

            // Shown at once from stored values, before any load completes. A stored count of 2
            // with a limit of 5 reads "2/5".
            valueLabel.setText(AppPreferences.getGuestCount(getContext()) + "/" +
                    reader.getGuestPassLimit(getContext()));

            hintLabel.setTextHtml(getResources().getString(ResourceIds2.statsFormat, AppUtils.getStatsCount(getContext())));

            checker.setListener(new NetworkChecker.GuestPassCallback() {
                @Override
                public void onInviteCountLoaded(int count) {
                    // Ignores count and re-reads the stored value, so the label shows whatever
                    // AppPreferences holds when the load reports back.
                    valueLabel.setText(AppPreferences.getGuestCount(getContext()) + "/" +
                            reader.getGuestPassLimit(getContext()));
                }
            });

            checker.loadInvitedCount(getContext());

            AlphaTouchListener touchListener = new AlphaTouchListener(button, true);
            touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {

                @Override
                public boolean onTouched(View v) {
                    if (getContext() == null) {
                        return false;
                    }

                    // A remaining free count of zero locks the button, using the same check as row
                    // 17 in the settings list.
                    if (AppUtils.getRemainingFreeCount(getContext()) != 0) {

                        // Replacing the listener drops the label refresh for this checker. The
                        // count is loaded again so the decision rests on a fresh value.
                        checker.setListener(new NetworkChecker.GuestPassCallback() {
                            @Override
                            public void onInviteCountLoaded(int count) {
                                // With a limit of 5, a count of 4 creates a pass, and a count of 5
                                // or more shows the maximum-reached message.
                                if (count < new RemoteConfigReader().getGuestPassLimit(getContext())) {
                                    checker.createGuestPass(getContext());
                                } else {
                                    new MessageDialog2().showMessage(getContext(),
                                            getString(ResourceIds2.titleMaxReached),
                                            getString(ResourceIds2.messageMaxReached));
                                }
                            }
                        });

                        checker.loadInvitedCount(getContext());

                    } else {
                        new MessageDialog2().showMessage(getContext(),
                                getString(ResourceIds2.titleLocked),
                                getString(ResourceIds2.messageLocked));
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Null until setOnDoneListener or ensureCallbackHolder runs, which is why the back handler
     * checks it.
     */
    public CallbackHolder callbackHolder;

    /**
     * Returns the existing holder when there is one, so a later setOnDoneListener replaces the
     * earlier callback rather than adding a second.
     */
    public final CallbackHolder ensureCallbackHolder() {
        if (callbackHolder != null) {
            return callbackHolder;
        }

        callbackHolder = new CallbackHolder();
        return callbackHolder;
    }

    public interface Callback {
        void onComplete();
    }

    public void setOnDoneListener(Callback callback) {
        CallbackHolder holder = ensureCallbackHolder();
        CallbackHolder.setCallback(holder, callback);
    }


    public static class CallbackHolder {
        public Callback callback;

        public static Callback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static void setCallback(CallbackHolder holder, Callback callback) {
            holder.callback = callback;
        }
    }
}
