/*
 * Shows the placement result (the difficulty from PlacementTest) with two buttons whose targets
 * depend on it. At difficulty 1 the next button stacks a courses list and the level button
 * finishes the host. At any other difficulty the next button finishes the host. The level button
 * then opens SubscriptionPlacementFragment when no subscription is active for the stored language,
 * and finishes the host otherwise. The "splash" argument is passed on to every fragment opened
 * here and decides whether the host gets result code 888 on exit.
 */
package app.onboarding;

import achievements.PlacementTest;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.courses.ui.LevelsFragment2;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import achievements.AlphaTouchListener;

public class PlacementChoiceFragment extends Fragment
{
    /**
     * Filled from the "splash" argument and forwarded to the trial and courses screens so they
     * finish the host the same way.
     */
    public boolean fromSplash;

    // ===== Lifecycle =====

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return inflater.inflate(ResourceIdsMain.placementChoiceLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Buttons are bound before fromSplash is read, but the click handlers read the field only
        // when tapped, so they still see the argument value.
        bindButtons(view);

        Bundle args = getArguments();
        if (args != null)
            fromSplash = args.getBoolean("splash");

        // When the fragment is not opened from the splash screen, the host is cast to wpActivity,
        // so it must be one in that case. Its content layout is then hidden.
        if (!fromSplash && getActivity() != null)
            ((wpActivity) getActivity()).mContentLayout.setVisibility(View.GONE);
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
                // Rebuilds the layout inside the existing root on a configuration change and
                // rebinds the buttons, which also re-reads the difficulty. A NullPointerException
                // during the rebuild is ignored.
                root.removeAllViewsInLayout();
                View child = onCreateView(getActivity().getLayoutInflater(), root, null);
                if (child != null)
                {
                    bindButtons(child);
                    root.addView(child);
                }
            }
        }
        catch (NullPointerException e) { /* no-op */ }
    }

    // ===== UI =====

    private void bindButtons(View view)
    {
        // Read once per bind; both click handlers capture this value, so a change to the placement
        // difficulty only shows after the views are rebuilt.
        int difficulty = PlacementTest.getInstance(getActivity()).getDifficulty();
        String levelStr = String.valueOf(difficulty);

        TextView tvLevelTitle = view.findViewById(ViewIds.placementLevelTitle);
        tvLevelTitle.setText(Html.fromHtml(getString(ResourceIds2.placementLevelTitle, levelStr), Html.FROM_HTML_MODE_LEGACY));

        TextView tvLevelDesc = view.findViewById(ViewIds.placementLevelDescription);
        // Difficulty 1 gets a plain beginner string. Any other value is inserted into an HTML
        // format string; difficulty 3, for example, puts "3" into both the title and the
        // description.
        tvLevelDesc.setText(difficulty == 1
                ? getString(ResourceIds2.placementBeginnerDescription)
                : Html.fromHtml(getString(ResourceIds2.placementLevelDescription, levelStr), Html.FROM_HTML_MODE_LEGACY));

        TextView tvNextTitle = view.findViewById(ViewIds.placementNextTitle);
        tvNextTitle.setText(getString(difficulty == 1 ? ResourceIds2.placementNextBeginner : ResourceIds2.placementNextOther));

        LinearLayout levelBtn = view.findViewById(ViewIds.placementLevelButton);
        new AlphaTouchListener(levelBtn, true).setTouchListener(touched ->
        {
            // Example: difficulty 4 with no active subscription for the stored language opens the
            // trial screen. Difficulty 4 with one, or difficulty 1, finishes the host.
            if (difficulty != 1 && !SubscriptionManager.getInstance(getContext())
                    .isActiveForCourse(AppUtils.getStoredLanguageId(getContext())))
                chooseTrial(PlacementChoiceFragment.this);
            else
                exitAndFinish(PlacementChoiceFragment.this);
            return false;
        });

        LinearLayout nextBtn = view.findViewById(ViewIds.placementNextButton);
        new AlphaTouchListener(nextBtn, true).setTouchListener(touched ->
        {
            if (difficulty == 1)
                chooseCourses(PlacementChoiceFragment.this);
            else
                exitAndFinish(PlacementChoiceFragment.this);
            return false;
        });
    }

    // ===== Navigation =====

    public static void chooseTrial(PlacementChoiceFragment fragment)
    {
        fragment.showTrialPlacement();
    }

    public final void showTrialPlacement()
    {
        // Returns early when detached, because the fragment manager comes from the activity.
        if (getActivity() == null) return;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);

        Bundle args = new Bundle();
        args.putBoolean("splash", fromSplash);
        Fragment fragment = new SubscriptionPlacementFragment();
        fragment.setArguments(args);

        // Uses add rather than replace, so this fragment stays in the container underneath the
        // trial screen.
        ft.add(ViewIds.fragmentContainer, fragment, "placement_trial_fragment_tag").commit();
    }

    public static void chooseCourses(PlacementChoiceFragment fragment)
    {
        fragment.showCoursesList();
    }

    public final void showCoursesList()
    {
        if (getActivity() == null) return;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);
        // Stacks the courses list for the stored language id and passes fromSplash so that screen
        // can report the same result.
        ft.add(ViewIds.fragmentContainer, LevelsFragment2.newInstance(AppUtils.getStoredLanguageId(getActivity()), 2, false, fromSplash), "courses_all_list_fragment").commit();
    }

    // ===== Exit =====

    public static void exitAndFinish(PlacementChoiceFragment fragment)
    {
        fragment.closeWithResult();
    }

    private void closeWithResult()
    {
        if (getActivity() instanceof AbstractActivity)
        {
            // Undoes the portrait lock set in onCreateView before the host finishes.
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
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) ->
            {
                // The hardware back key takes the same exit as the buttons, setting result 888
                // when the fragment was opened from the splash screen.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    exitAndFinish(PlacementChoiceFragment.this);
                    return true;
                }
                return false;
            });
        }
    }
}
