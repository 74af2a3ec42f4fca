/*
 * Once the view exists, creates the bottom bar, binds its parts to this layout's views, starts a
 * product query and opens step 1. openStep builds a new page from STEPS, gives it the bar and the
 * current purchases, puts it in the container and records the step in history. openNextStep and
 * goBack both work from history's last entry, so history and the child back stack grow and shrink
 * together. Opening any step above the list's size leaves onboarding through SplashActivity.
 */
package app.onboarding2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.R;
import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.BillingManager2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import app.progress.SubscriptionManager;
import bottombar.BottomBar;

/**
 * Hosts the third onboarding flow: the pages of this package are its steps 1 to 31, in the order
 * that they name each other. Each page sets up the bar below it and moves the flow through the
 * bar's navigator; back returns to the page before, which shows its content again, and a step past
 * the last starts the app.
 */
public class OnboardingFragment3 extends Fragment implements BottomBar.Navigator {

    /**
     * Entry i makes step i + 1, and all 31 are suppliers, so each visit to a step builds a new
     * page instead of reusing an old one.
     */
    private static final List<Supplier<BaseFragment>> STEPS = Arrays.asList(
            HintFragment::new, ScrollableListFragment::new, CarouselFragment::new, ScrollableListFragment2::new,
            LevelInfoFragment::new, PracticeSelectionFragment::new, InstructionFragment::new, GoalPickerFragment::new,
            NotificationFragment::new, NotificationPermissionFragment::new, OnboardingInfoFragment::new, ChoiceListFragment::new,
            ProfileCheckFragment::new, TitleFragment::new, ProgressCardFragment::new, AnimatedSvgFragment::new,
            ResultFragment::new, WeekCalendarFragment::new, ReminderFragment::new, BirthYearFragment::new,
            HelpFragment::new, SignUpFragment::new, AutoSlideFragment::new, SubscriptionFragment::new,
            SubscriptionFragment2::new, DialogHostFragment::new, TypingHintFragment::new, MenuFragment::new,
            SplashFragment::new, SignInFragment::new, SearchFragment::new);

    /**
     * Steps opened so far, oldest first; the last entry is the current step.
     */
    private final ArrayList<Integer> history = new ArrayList<>();
    private BottomBar bar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_steps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bar = new BottomBar(this);
        BottomBar.Part[] parts = {BottomBar.Part.BAR, BottomBar.Part.ICON, BottomBar.Part.TITLE, BottomBar.Part.PROGRESS, BottomBar.Part.MESSAGE,
                BottomBar.Part.REPLY, BottomBar.Part.SUBTITLE, BottomBar.Part.BACK, BottomBar.Part.BUTTON, BottomBar.Part.BUTTON_TEXT};
        // Paired with parts by index, so both BUTTON and BUTTON_TEXT bind to stepsNext.
        int[] views = {R.id.stepsBar, R.id.stepsIcon, R.id.stepsTitle, R.id.stepsProgress, R.id.stepsMessage,
                R.id.stepsReply, R.id.stepsSubtitle, R.id.stepsBack, R.id.stepsNext, R.id.stepsNext};
        for (int i = 0; i < parts.length; i++) bar.bind(parts[i], view.findViewById(views[i]));
        // The paywall steps read the store's plans from the bar.
        BillingManager2.getInstance(getActivity().getApplicationContext()).queryAllProducts(1);
        // history is still empty here, so the first page is not put on the back stack, and back
        // from it finishes the activity.
        openStep(1);
    }

    @Override
    public void openStep(int step) {
        // For example, openNextStep on step 31 calls openStep(32), which is above the 31 steps, so
        // the app starts and history is not changed.
        if (step > STEPS.size()) {
            ((SplashActivity) getActivity()).startApp(true);
            return;
        }
        // Steps count from 1, so step must be at least 1.
        BaseFragment page = STEPS.get(step - 1).get();
        page.setToolbarController(bar);
        // Purchases are read again each time a step opens, so the bar always gets the latest list.
        bar.subscriptions = SubscriptionManager.getInstance(getActivity()).getAllPurchases();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction().replace(R.id.stepsContainer, page);
        // Each page after the first is pushed, so goBack can pop it.
        if (!history.isEmpty()) transaction.addToBackStack(null);
        transaction.commit();
        history.add(step);
    }

    @Override
    public void openNextStep() {
        // Always moves one step on from the current one; reaching any other step needs a direct
        // call to openStep.
        openStep(history.get(history.size() - 1) + 1);
    }

    @Override
    public void goBack() {
        // On the first page there is nothing to pop, so back closes the activity.
        if (history.size() < 2) {
            getActivity().finish();
            return;
        }
        history.remove(history.size() - 1);
        // Pops at once so that the container already holds the previous page when showContent is
        // called on it.
        getChildFragmentManager().popBackStackImmediate();
        ((BaseFragment) getChildFragmentManager().findFragmentById(R.id.stepsContainer)).showContent();
    }
}
