/*
 * Hosts the privacy consent flow inside this fragment. It first places a headerless
 * PrivacyFragment in the child container; declining there swaps in a ConsentSettingsFragment in
 * the same container. Agreeing in either child, like pressing the back key, calls
 * handleAction(55), so the base class picks the next screen. Declining in the settings child does
 * nothing.
 */
package app.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.consent.BaseConsentFragment;
import app.consent.BaseConsentFragment.ConsentListener;
import app.consent.ConsentSettingsFragment;
import app.consent.PrivacyFragment;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class ChildHostFragment extends MoreBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                ResourceIdsMain.fragment_child_host,
                container,
                false
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            // The view takes focus first because a key listener only fires on the focused view.
            getView().setOnKeyListener(this::handleKey);
        }
    }

    private boolean handleKey(
            View v,
            int keyCode,
            KeyEvent event) {

        // Acts only on back key release and consumes it; every other key returns false and passes
        // on.
        if (event.getAction() == KeyEvent.ACTION_UP &&
                keyCode == KeyEvent.KEYCODE_BACK) {

            handleAction(55);
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        try
        {
            setupHeader(55);

            BaseConsentFragment privacy =
                    new PrivacyFragment();

            // The child's own header is hidden because this fragment already shows one through
            // setupHeader(55).
            privacy.setShowHeader(false);

            privacy.setListener(new ConsentListener() {

                @Override
                public void onAgree() {
                    handleAction(55);
                }

                @Override
                public void onDecline() {

                    // ✅ SWITCH TO SETTINGS
                    BaseConsentFragment settings =
                            new ConsentSettingsFragment();

                    settings.setListener(new ConsentListener() {
                        @Override
                        public void onAgree() {
                            handleAction(55);
                        }

                        @Override
                        public void onDecline() { }
                    });

                    settings.setShowHeader(false);

                    // Uses the child fragment manager, so the settings screen replaces the privacy
                    // screen inside this fragment's container rather than in the activity.
                    getChildFragmentManager()
                            .beginTransaction()
                            .replace(ViewIds.child_container,
                                    settings,
                                    null)
                            .commit();
                }
            });

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(ViewIds.child_container,
                            privacy,
                            null)
                    .commit();
        }
        catch (Exception ignored) { }
    }
}
