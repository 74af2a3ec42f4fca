/*
 * Hosts the onboarding pager and owns navigation between its pages. Child pages reach it through
 * the Callback handed to LessonPagerAdapter: they can request a page, go back or next, or apply an
 * AdConfig that restyles the shared header icon, progress bar, title and bottom button. Requested
 * and forward moves pass through resolvePage, which skips pages based on preferences, subscription
 * state, remote config and SDK level. addPage records visited pages in history and persists that
 * list, so setupPager can restore it on the next launch. Back moves walk that history through
 * popHistory, and moving forward past page 27 hands off to SplashActivity.startApp.
 */
package onboarding;

import achievements.AlphaTouchListener;
import achievements.LanguageGroups;
import achievements.RemoteConfigReader;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import events2.NavigationEvent;

import java.util.ArrayList;

import app.options.LessonPagerAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.progress.EarningsStore;
import app.progress.SubscriptionManager;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class OnboardingFragment extends Fragment {

    public View rootView;
    public ViewPager2 pager;
    public View backgroundView;
    public ImageView iconView;
    public LinearLayout nextButton;
    public ProgressBar progressBar;
    public TextView titleText;
    public View primaryButton;
    public TextView descriptionText;
    public View skipButton;
    public CardView cardView;

    /**
     * Start position. setupPager takes it from the last visited onboarding preference, or uses 0
     * when that preference is -1.
     */
    public int page = 0;
    /**
     * Pages visited, in order and without duplicates, since addPage skips entries that are already
     * present. Each change is written to AppPreferences, and popHistory replaces the list rather
     * than changing it in place. navigateBack reads its last entry, so the list must not be empty
     * then.
     */
    public ArrayList<Integer> history;

    /**
     * Primary button action of the current page, taken from the last applied AdConfig. When it is
     * null, the primary button just calls onNextPressed.
     */
    public OnboardingBaseFragment.ActionListener actionListener;
    public LessonPagerAdapter adapter;

    /**
     * Contract that child pages use to drive this host. The anonymous implementation below is the
     * instance the adapter receives.
     */
    public interface Callback {
        void onPageRequested(int targetPage);
        void onBackPressed();
        void onNextPressed();

        void onConfigure(AdConfig config);
    }

    /** The same callback under the names that the second onboarding uses. */
    public interface StepListener extends Callback {
        void onStepChanged(int newPosition);
        void onPageConfigured(AdConfig config);
        void onFinished();

        /**
         * Each default maps a Callback method onto its renamed counterpart. An implementer
         * therefore supplies only onStepChanged, onPageConfigured, onFinished and onBackPressed.
         */
        default void onPageRequested(int targetPage) { onStepChanged(targetPage); }
        default void onNextPressed() { onFinished(); }
        default void onConfigure(AdConfig config) { onPageConfigured(config); }
    }

    Callback callback = new Callback() {
        @Override
        public void onPageRequested(int targetPage) {
            // Requesting page 0 starts history over, and the addPage call below then records the
            // resolved page as the first entry.
            if(targetPage == 0 && !history.isEmpty())
            {
                history.clear();
            }

            targetPage = resolvePage(targetPage);

            int current = pager.getCurrentItem();
            int diff = Math.abs(targetPage - current);

            // Animates only a step of exactly one page, and never into page 18 or 19. For example,
            // 3 to 4 slides, while 3 to 7 jumps.
            boolean smooth = diff == 1 && !(targetPage == 18 || targetPage == 19);

            // An already visited page keeps its original place in history instead of being
            // appended again.
            addPage(targetPage);

            pager.setCurrentItem(targetPage, smooth);
        }

        @Override
        public void onBackPressed() {
            // On page 4, with the hard-pay preference at 1, back clears that flag, shows the
            // promotion notification and closes the activity instead of walking history. After
            // that the flag is 0, so back behaves normally.
            if (getActivity() != null && pager.getCurrentItem() == 4 && AppPreferences.getHardPayValue(getActivity()) == 1) {
                AppPreferences.setHardPayValue(getActivity(), 0);

                AppUtils.showPromotionNotification(getActivity());
                getActivity().finish();
            } else {
                navigateBack();
            }
        }

        @Override
        public void onNextPressed() {
            navigateForward();
        }

        @Override
        public void onConfigure(AdConfig config) {
            // A layoutDirection of 1 forces LTR, -1 forces RTL and 0 leaves the direction alone.
            // Progress resets to 0 only when the direction actually changes.
            switch (config.layoutDirection) {
                case 0:
                    break;
                case 1:
                    if(rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_LTR)
                    {
                        rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        progressBar.setProgress(0);
                    }
                    break;
                case -1:
                    if(rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL)
                    {
                        rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        progressBar.setProgress(0);
                    }
                    break;
            }

            backgroundView.setBackgroundColor(
                    ContextCompat.getColor(getActivity(), config.backgroundColor));

            progressBar.setProgressDrawable(
                    config.altProgressDrawable ? ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawableAlt) : ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawableDefault));

            // An icon of -1 hides the image but keeps its space, and the button stays visible but
            // unclickable. An icon of -100 removes both. Any other value is used as a drawable
            // resource.
            if(config.icon == -1 || config.icon == -100)
            {
                iconView.setVisibility(config.icon == -1 ? View.INVISIBLE : View.GONE);
                nextButton.setClickable(false);
                nextButton.setVisibility(config.icon == -100 ? View.GONE : View.VISIBLE);
            }
            else
            {
                nextButton.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(config.icon);
                nextButton.setClickable(true);

                // The tag decides what a tap on this button does in setupPager: "Next" moves
                // forward, and anything else goes back.
                nextButton.setTag(config.iconIsNext ? "Next" : "");
            }

            // Uses the same two sentinels as the icon: -1 keeps the bar's space and -100 removes
            // it.
            if(config.progress == -1 || config.progress == -100)
            {
                progressBar.setVisibility(config.progress == -1 ? View.INVISIBLE : View.GONE);
                progressBar.setProgress(config.progress);
            }
            else
            {
                int currentVisibility = progressBar.getVisibility();

                progressBar.setVisibility(View.VISIBLE);

                // Animates only when the bar was already showing; a bar that has just appeared
                // jumps straight to its value. For example, going from 40 to 70, fraction 0.5
                // gives 40 + 15 = 55 during the 350 ms accelerating run.
                if(currentVisibility == View.VISIBLE)
                {
                    int startProgress = progressBar.getProgress();
                    int endProgress = config.progress;

                    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.setDuration(350);
                    animator.setInterpolator(new AccelerateInterpolator());

                    animator.addUpdateListener(animation -> {
                        float fraction = (float) animation.getAnimatedValue();

                        // The delta is always taken as a non-negative number before the int cast,
                        // so truncation never passes the end value. For example, going from 70
                        // down to 40 at fraction 0.5 gives 70 - 15 = 55.
                        if (startProgress < endProgress)
                        {
                            progressBar.setProgress(startProgress + (int) ((endProgress - startProgress) * fraction));
                        }
                        else
                        {
                            progressBar.setProgress(startProgress - (int) ((startProgress - endProgress) * fraction));
                        }
                    });

                    animator.start();
                }
                else
                {
                    progressBar.setProgress(config.progress);
                }
            }

            if(config.title == null)
            {
                // Hiding is queued on the view rather than applied at once, so it happens after
                // the current main-thread work.
                titleText.post(() -> titleText.setVisibility(View.GONE));
            }
            else
            {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(config.title);
            }

            // A null buttonText hides the whole button container. Otherwise the card colour shows
            // whether the button is active, but taps still reach actionListener, so the page's own
            // handler decides what happens.
            if(config.buttonText == null)
            {
                skipButton.setVisibility(View.GONE);
            }
            else
            {
                cardView.setCardBackgroundColor(
                        ContextCompat.getColor(getActivity(),  config.buttonActive ? ColorRes.buttonActive : ColorRes.buttonInactive));

                skipButton.setVisibility(View.VISIBLE);
                descriptionText.setText(config.buttonText);
            }

            // Replaced on every configure, including with null, so a page that sets no action
            // falls back to onNextPressed.
            actionListener = config.getActionListener();

            if(config.screenName != null)
            {
                // Logs a Firebase screen_view for each configure that names a screen, so
                // refreshing the same page logs it again.
                logScreenView(config.screenName);
            }
        }
    };

    /**
     * Jumps straight to page 27 without animation and without resolvePage, so no skip rules apply.
     */
    public void openPage27() {
        addPage(27);
        pager.setCurrentItem(27, false);
    }

    /**
     * Same as openPage27, but for page 24.
     */
    public void openPage24() {
        addPage(24);
        pager.setCurrentItem(24, false);
    }

    /**
     * Pages 21 and 20 have fixed back targets and are never popped. On 21, a stored family offer
     * id drops 21 and any earlier 15, then shows 15 as the newest entry; with no offer id the app
     * starts. On 20, the target is 15 when an offer id exists, 16 in an EU country, and 23
     * otherwise.
     */
    public final void navigateBack() {

        // history must hold at least one entry here, because get on an empty list throws.
        int screenType = history.get(history.size() - 1);

        if (screenType == 21 && getActivity() != null) {
            if (!AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty()) {
                history.remove(history.size() - 1);
                // Removes the value 15, not the entry at index 15. addPage then appends it, so 15
                // becomes the newest entry.
                history.remove(Integer.valueOf(15));
                addPage(15);
                pager.setCurrentItem(15, false);
            } else {
                ((SplashActivity) getActivity()).startApp(true);
            }

            return;
        } else if (history.get(history.size() - 1) == 20) {
            boolean isFreeOffer = AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty();
            boolean isEuCountry = AppUtils.isEuCountry(getActivity());

            int page = 23;

            if (!isFreeOffer) {
                page = 15;
            } else if (isEuCountry) {
                page = 16;
            }

            addPage(page);
            pager.setCurrentItem(page, false);
            return;
        }

        int previousPage = popHistory();

        // A result of -1 from popHistory means there is nothing to go back to, so the activity
        // closes.
        if (previousPage == -1) {
            if(getActivity() != null) {
                getActivity().finish();
            }
            return;
        }

        int diff = Math.abs(previousPage - pager.getCurrentItem());

        // Slides only for a step of exactly one page, and never when landing on 17 or 12.
        boolean smooth = diff == 1 && previousPage != 17 && previousPage != 12;

        addPage(previousPage);

        // The history change above applies even when the pager has no adapter yet.
        if(pager.getAdapter() != null) {
            pager.setCurrentItem(previousPage, smooth);
        }
    }

    public final void navigateForward() {

        // Example: from page 10 the target is 11. Below SDK 33 that resolves to 12. If the user is
        // over 13 and not signed in, 12 is kept, and with a difference of 2 the switch is not
        // animated.
        int targetPage = resolvePage(pager.getCurrentItem() + 1);

        // An index of 28 or more means the last page has been passed, so the app starts.
        if (targetPage < 28) {
            int diff = Math.abs(targetPage - pager.getCurrentItem());

            boolean smooth = diff == 1 && !(targetPage == 18 || targetPage == 19);

            addPage(targetPage);

            // Both groups do the same thing: pages 4, 21 and 12 to 19 start with the button
            // container hidden. A later configure that sets buttonText shows it again.
            switch (targetPage) {
                case 4:
                case 21:
                    skipButton.setVisibility(View.GONE);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    skipButton.setVisibility(View.GONE);
                    break;
            }

            // Any exception from the page switch is dropped, and by then history already contains
            // targetPage.
            try {
                pager.setCurrentItem(targetPage, smooth);
            } catch (Exception e) {
            }
        }
        else {
            if(getActivity() != null) {
                ((SplashActivity) getActivity()).startApp(true);
            }
        }
    }

    // Skips pages that do not apply to the current user.
    public final int resolvePage(int targetPage)
    {
        // Each case either returns the index or recurses on a replacement, so one call can chain
        // several skips. For example, page 4 with hands-free status 0 becomes resolvePage(7), and
        // since 7 has no case, 7 is returned.
        switch (targetPage) {
            case 2:
                // Page 2 becomes 3 only when the flag is on and the language is ungrouped. In that
                // case the group fallback is also applied.
                if (AppUtils.isFlagEnabled(getActivity())) {
                    LanguageGroups languageGroups = new LanguageGroups();
                    if (languageGroups.isLanguageUngrouped(getActivity())) {
                        AppUtils.applyGroupFallback(getActivity());
                        targetPage = 3;
                        return targetPage;
                    }
                }
                break;
            case 23:
            case 4:
                // Pages 23 and 4 share a case label but take separate branches.
                if(targetPage == 4)
                {
                    if(AppUtils.getHandsFreeStatus(getActivity()) == 0)
                    {
                        return resolvePage(7);
                    }

                    PurchaseInfo purchaseYearlyInfo = SubscriptionManager
                            .getInstance(getActivity())
                            .getPurchaseByProductId("com.fel.one.subscription").getPurchaseInfo();

                    PurchaseInfo purchaseFamilyInfo = SubscriptionManager
                            .getInstance(getActivity())
                            .getPurchaseByProductId("com.fel.one.family").getPurchaseInfo();

                    boolean activeForCourse = SubscriptionManager
                            .getInstance(getActivity())
                            .isActiveForCourse(AppUtils.getStoredLanguageId(getActivity()));

                    // Any one of these sends page 4 to 7: a yearly purchase whose one-month offer
                    // is not eligible, a family purchase whose yearly 7-day trial is not eligible,
                    // a signed-in user, a subscription active for the stored course, or no
                    // subscription plan in remote config.
                    if (
                            ((purchaseYearlyInfo != null) && !purchaseYearlyInfo.getOneMonthOffer().isEligible())
                                    || ((purchaseFamilyInfo != null) && !purchaseFamilyInfo.getYearlyTrial7Offer().isEligible())
                                    || (((SplashActivity) getActivity()).isUserSignedIn())
                                    || activeForCourse
                                    || (new RemoteConfigReader().getSubscriptionPlan(getActivity()) == null)
                    ) {
                        return resolvePage(7);
                    }
                }
                else
                {
                    // Page 23 becomes 27 when the language is similar, when the level is not
                    // special, or when the second course total is above zero.
                    int[] countArray = new EarningsStore().getCourseTotals(getActivity(), AppUtils.getStoredLanguageId(getActivity()));

                    if(AppUtils.isSimilarLanguage(getActivity()) || !AppUtils.isSpecialLevel(getActivity()) || countArray[1] > 0)
                    {
                        return resolvePage(27);
                    }
                }
                break;
            case 5:
            case 6:
                // Pages 5 and 6 are shown only when remote config's offer screen value is 7.
                if (new RemoteConfigReader().getOfferScreen(getActivity()) != 7) {
                    return resolvePage(7);
                }
                break;
            case 12:
            case 13:
            case 14:
                // For a user aged 13 or under, or a signed-in user, pages 12 to 14 become 16 in an
                // EU country and 23 elsewhere, and 23 is resolved again, so it may become 27.
                // Otherwise, resolving one of these pages hides the button container as a side
                // effect.
                if (AppPreferences.getUserAge(getActivity()) <= 13 || ((SplashActivity) getActivity()).isUserSignedIn()) {
                    targetPage = 23;
                    if (AppUtils.isEuCountry(getActivity())) {
                        targetPage = 16;
                    }
                    return resolvePage(targetPage);
                } else {
                    skipButton.setVisibility(View.GONE);
                }
                break;
            case 11:
                // Page 11 is used only on SDK 33 and above; below that it resolves to 12.
                if (Build.VERSION.SDK_INT < 33) {
                    return resolvePage(12);
                }
                break;
        }

        return targetPage;
    }

    /**
     * Needs at least two entries. When the newest entry is 7 it returns -1, and when it is 4 it
     * returns 7, leaving history untouched in both cases. Otherwise it drops the newest two
     * entries and returns the second-newest, which navigateBack's addPage appends again. For
     * example, [0,1,3] returns 1 and leaves [0], which becomes [0,1] after addPage.
     */
    public int popHistory() {

        if (history.size() > 1) {

            int targetPage = 0;
            int screenType = history.get(history.size() - 1);

            if (screenType == 7) {
                return -1;
            } else if (screenType == 4) {
                return 7;
            }

            // With exactly two entries, [0,3] returns 0 and leaves an empty list, which addPage
            // then refills with [0].
            if (history.size() == 2) {
                targetPage = history.get(0);
                history = new ArrayList<>();
            } else {
                targetPage = history.get(history.size() - 2);
                history = new ArrayList<>(history.subList(0, history.size() - 2));
            }

            AppPreferences.setScreenViewList(getActivity(), history);

            return targetPage;
        }

        // A list with one entry, or none, yields -1, and the list is still persisted unchanged.
        AppPreferences.setScreenViewList(getActivity(), history);
        return -1;
    }

    /**
     * Only a page not already listed is appended and written out. A revisited page keeps its first
     * position.
     */
    public final void addPage(int targetPage) {
        Integer page = new Integer(targetPage);

        if (!history.contains(page)) {
            history.add(page);
            AppPreferences.setScreenViewList(getActivity(), history);
        }
    }

    /**
     * A type 7 event jumps to page 19 without animation or skip rules, then posts a type 3 event
     * carrying the same data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event != null) {
            if (event.getType() == 7) {
                addPage(19);
                pager.setCurrentItem(19, false);
                EventBus.getDefault().post(new NavigationEvent(3, event.getData()));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on resume and unregistered on stop. The check avoids a second register, which
        // EventBus rejects for a subscriber that is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsMain.onboardingFragment, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        bindViews(view);
        setupPager();
    }

    private void bindViews(View v) {
        // Starts empty; setupPager fills it.
        history = new ArrayList<>();

        pager = v.findViewById(ViewIds.onboardingPager);
        // State saving is turned off so the pager does not restore its own position; setupPager
        // sets the position from AppPreferences.
        pager.setSaveEnabled(false);
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);

        backgroundView = v.findViewById(ViewIds.onboardingBackground);
        iconView = v.findViewById(ViewIds.onboardingIcon);
        nextButton = v.findViewById(ViewIds.onboardingIconButton);
        progressBar = v.findViewById(ViewIds.onboardingProgress);
        titleText = v.findViewById(ViewIds.onboardingTitle);
        primaryButton = v.findViewById(ViewIds.onboardingPrimaryButton);
        descriptionText = v.findViewById(ViewIds.onboardingButtonText);
        skipButton = v.findViewById(ViewIds.onboardingButtonContainer);
        cardView = v.findViewById(ViewIds.onboardingButtonCard);
    }

    private void setupPager() {
        if (getActivity() == null) {
            return;
        }

        int lastVisitedPosition = AppPreferences.getLastVisitedOnboarding(getActivity());

        // A saved value of -1 means no position was stored, so onboarding starts at page 0.
        page = lastVisitedPosition != -1 ? lastVisitedPosition : 0;

        BillingManager2.getInstance(getActivity().getApplicationContext()).queryAllProducts(1);

        if (lastVisitedPosition != -1) {
            // Restores the saved history, or seeds the list with the start page when the saved
            // list is empty.
            ArrayList<Integer> pageViewList = new ArrayList<>(AppPreferences.getScreenViewList(getActivity()));

            if (!pageViewList.isEmpty()) {
                history = new ArrayList<>(pageViewList);
            } else {
                history.add(page);
            }

        } else {
            history.add(page);
        }

        // Swiping is off, so only these callbacks move between pages.
        pager.setUserInputEnabled(false);

        adapter = new LessonPagerAdapter(getActivity(), callback);

        pager.setAdapter(adapter);
        // The restored position is shown directly, without going through resolvePage.
        pager.setCurrentItem(page, false);

        AlphaTouchListener startButtonListener = new AlphaTouchListener(primaryButton, true);

        startButtonListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Runs the current page's action, or moves forward when the page set none.
                if (actionListener != null) {
                    actionListener.onAction(primaryButton);
                } else {
                    callback.onNextPressed();
                }

                return false;
            }
        });

        AlphaTouchListener nextButtonListener = new AlphaTouchListener(nextButton, true);

        nextButtonListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Taps do nothing while the icon is hidden or gone, even if the button itself is
                // still visible.
                if (iconView.getVisibility() == View.VISIBLE){
                    if (nextButton.getTag() != null && nextButton.getTag().equals("Next")) {
                        callback.onNextPressed();
                    } else {
                        navigateBack();
                    }
                }

                return false;
            }
        });
    }

    public final void logScreenView(String eventName) {
        if(getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, eventName);
            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }
}
