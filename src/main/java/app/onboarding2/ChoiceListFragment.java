/*
 * Builds a two-item choice list for an onboarding step and sets up the shared bottom bar for it.
 * onViewCreated reads the stored onboarding language level to decide which item gets a true flag.
 * The adapter's callback stores the picked value and enables Next. The first onStart logs the step
 * and shows the bar with animation, leaving Next disabled until a choice is made; showContent
 * shows the bar again without animation and enables Next. The bar's primary action reads both
 * stored values to pick the step number it completes.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.FilterAdapter;
import app.language.FilterItem;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import bottombar.BottomBar;
import bottombar.BottomBarCallback;

import java.util.ArrayList;

public class ChoiceListFragment extends BaseFragment {

    /**
     * Set on the first onStart so the logging and the animated bar setup run once per fragment
     * instance; later starts skip them.
     */
    public boolean started = false;

    public ChoiceListFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ChoiceListFragment listener = this;
        RecyclerView list = view.findViewById(ViewIds.choiceList);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<FilterItem> choiceList = new ArrayList<>();

        int languageLevel = AppPreferences.getOnboardingLanguageLevel(getActivity());

        String firstTitle = AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.firstChoiceTitle));

        // The last argument is true here when the level is below 3, and true for the second item
        // when it is above 2. For any int level exactly one of the two is true: level 2 flags this
        // item and level 3 flags the second.
        choiceList.add(new FilterItem(1, ResourceIds.firstChoiceIcon, firstTitle, getString(ResourceIds2.firstChoiceDescription), languageLevel < 3));


        String secondTitle = AppUtils.localizeEmbeddedTokens(getActivity(), getString(ResourceIds2.secondChoiceTitle));
        choiceList.add(new FilterItem(2, ResourceIds.secondChoiceIcon, secondTitle, getString(ResourceIds2.secondChoiceDescription), languageLevel > 2));


        FilterAdapter adapter = new FilterAdapter(getActivity(), choiceList);
        // The adapter reports the picked value through this reference, so a selection both enables
        // Next and stores the value that onPrimaryClick later reads.
        adapter.setListener(listener::onChoiceSelected);
        list.setAdapter(adapter);
    }

    private void onChoiceSelected(int type) {
        if (toolbarController != null) {
            toolbarController.setNextEnabled(true);
        }
        AppPreferences.setOnboardingLanguageUserValue(getActivity(), type);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;

            openNextActivity();
            showChoicePanel(true);
            // Runs after showChoicePanel, so on first start Next ends up disabled until
            // onChoiceSelected enables it.
            if (toolbarController != null && getActivity() != null) {
                toolbarController.setNextEnabled(false);
            }
        }
    }

    @Override
    public void showContent() {
        slideInView();
        showChoicePanel(false);
        if (toolbarController != null) {
            toolbarController.setNextEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.choiceListLayout, container, false);
    }

    private void showChoicePanel(boolean animate) {
        if(getActivity() != null){
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.barBackground, ColorRes.barBackground);
        }

        if (toolbarController != null) {
            toolbarController.setToolbarVisibility(BottomBar.Visibility.VISIBLE);

            toolbarController.setIconRes(ResourceIds.onboardingIcon);
            toolbarController.setSubtitleVisibility(BottomBar.Visibility.VISIBLE);
            // Math.round turns the float into 387, the value passed as the height.
            toolbarController.setHeight(Math.round(387.09677F));
            toolbarController.setImageVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setTitle(getString(ResourceIds2.choiceTitle));
            if (animate) {
                // Only the first, animated display schedules the slide-in; showContent passes
                // false and calls slideInView itself.
                scheduleSlideIn(getString(ResourceIds2.choiceTitle));
            }
            toolbarController.setNextVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setBackVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setSkipVisibility(BottomBar.Visibility.VISIBLE);
            toolbarController.setNextText(getString(ResourceIds2.nextText));

            toolbarController.setCallback(new BottomBarCallback() {
                @Override
                public void onPrimaryClick() {
                    int languageLevel = AppPreferences.getOnboardingLanguageLevel(getActivity());
                    int originLang = AppPreferences.getOnboardingLanguageUserValue(getActivity());

                    // Both comparisons are always evaluated, and the result is true only when the
                    // level is above 2 and the stored choice is 1. For example, level 3 with
                    // choice 1 gives true, while level 2 with choice 1 or level 3 with choice 2
                    // gives false.
                    boolean isScratchUser = (languageLevel > 2) & (originLang == 1);

                    // Step 14 for users starting from scratch, 13 otherwise
                    toolbarController.completeStep(isScratchUser ? 14 : 13);
                }

                @Override
                public void onSecondaryClick() {
                    toolbarController.goBack();
                }
            });
            toolbarController.setAnimated(animate);
        }
    }

    /**
     * Logs only when the host activity is a BaseAuthActivity; otherwise does nothing.
     */
    private void openNextActivity() {
        android.app.Activity activity = getActivity();
        if (activity instanceof BaseAuthActivity) {
            ((BaseAuthActivity) activity).logWhereStart();
        }
    }
}
