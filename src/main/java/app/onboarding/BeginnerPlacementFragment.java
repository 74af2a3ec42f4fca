/*
 * Shows the beginner placement screen locked to portrait, and finishes the host activity when its
 * back button is tapped or the hardware back key is released. The "splash" argument read in
 * onViewCreated decides in closeWithResult whether result code 888 is set before finishing. Each
 * close path also gives orientation control back to the user.
 */
package app.onboarding;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.AbstractActivity;

public class BeginnerPlacementFragment extends Fragment
{
    /**
     * Filled from the "splash" argument and stays false when the fragment has no arguments.
     */
    public boolean fromSplash;

    // ===== Lifecycle =====

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Portrait is forced on every inflate, including the rebuild in onConfigurationChanged,
        // and is released only in closeWithResult.
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return inflater.inflate(ResourceIdsMain.placementBeginnerLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null)
            fromSplash = args.getBoolean("splash");

        setupBackButton(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try
        {
            ViewGroup root = (ViewGroup) getView();
            if (root != null && getActivity() != null)
            {
                // On a configuration change the layout is rebuilt inside the existing root: old
                // children are dropped, a fresh layout is inflated and the back button is rewired
                // on the new views. Any NullPointerException during the rebuild is ignored.
                root.removeAllViewsInLayout();
                View child = onCreateView(getActivity().getLayoutInflater(), root, null);
                if (child != null)
                {
                    setupBackButton(child);
                    root.addView(child);
                }
            }
        }
        catch (NullPointerException e) { /* no-op */ }
    }

    // ===== UI =====

    private void setupBackButton(View view)
    {
        LinearLayout backBtn = view.findViewById(ViewIds.beginnerBackButton);
        new AlphaTouchListener(backBtn, true).setTouchListener(touched ->
        {
            closeFragment(this);
            return false;
        });
    }

    // ===== Exit =====

    public static void closeFragment(BeginnerPlacementFragment fragment)
    {
        fragment.closeWithResult();
    }

    private void closeWithResult()
    {
        // Nothing happens unless the host is an AbstractActivity, so orientation and result are
        // untouched under any other host.
        if (getActivity() instanceof AbstractActivity)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            if (fromSplash)
                getActivity().setResult(888);
            ((AbstractActivity) getActivity()).finishWithAnimation();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getView() != null)
        {
            // The key listener receives events only while the view holds focus, so the view is
            // made focusable in touch mode and focused on every resume.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) ->
            {
                // Acting only on ACTION_UP closes once per press instead of on both the down and
                // the up event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    closeFragment(BeginnerPlacementFragment.this);
                    return true;
                }
                return false;
            });
        }
    }
}
