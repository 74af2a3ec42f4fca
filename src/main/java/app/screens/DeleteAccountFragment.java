/*
 * Presents one tappable row that, once the user confirms in a dialog, calls handleAction(21),
 * signs the user out and resets the host to the dashboard. onCreateView inflates the layout.
 * onViewCreated sets the header, wires the row and logs a screen view. onResume installs a
 * back-key listener each time, and it routes back presses through the same handleAction(21).
 */
package app.screens;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.dialog.ConfirmDialog;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.MainActivity;

public class DeleteAccountFragment extends MoreBaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.layoutDeleteAccount, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested on every resume because the root view receives key events only while
        // it is focused. getView() is null when no view was created, so nothing is installed then.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {

                // Acting only on ACTION_UP makes one back press fire once instead of on both down
                // and up. Any other key returns false and keeps its default handling.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handleAction(21);
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            setupHeader(21);
        }

        View row = view.findViewById(ViewIds.deleteAccountRow);

        // Each touch callback builds a new ConfirmDialog, so every tap on the row opens a fresh
        // dialog.
        AlphaTouchListener touchListener = new AlphaTouchListener(row, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {

            @Override
            public boolean onTouched(View view) {
                ConfirmDialog dialog = new ConfirmDialog(getActivity());

                dialog.showSimple(
                        getResources().getString(ResourceIds2.titleDeleteAccount),
                        getResources().getString(ResourceIds2.messageDeleteAccount),
                        getResources().getString(ResourceIds2.buttonDelete),
                        getResources().getString(ResourceIds2.buttonCancel),
                        true
                );

                dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                    @Override
                    public boolean onPositive() {
                        // handleAction runs with the same 21 used for the back key and the header.
                        // signOutUser and then resetToDashboard(false) run only when the host is a
                        // MainActivity.
                        handleAction(21);

                        if (getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).signOutUser();
                            ((MainActivity) getActivity()).resetToDashboard(false);
                        }

                        return false;
                    }

                    @Override
                    public boolean onNegative() {
                        return false;
                    }
                });

                return false;
            }
        });

        // Logged once each time the view is created, not on every resume.
        new ScreenTracker().logScreenView(getActivity(), "screen_more_delete_account");
    }
}
