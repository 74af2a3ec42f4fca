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

import app.options.ModulePagerAdapter;
import app.progress.EarningsStore;
import app.progress.SubscriptionManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import events2.NavigationEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class OnboardingFragment2 extends Fragment {


    private View rootView;
    private ViewPager2 pager;
    private ModulePagerAdapter adapter;
    private ImageView iconView;
    private View backgroundView;
    private LinearLayout nextButton;
    private ProgressBar progressBar;
    private TextView messageText;
    private TextView subtitleText;
    private View hintView;
    private CardView cardView;
    private View backButton;


    ArrayList history;
    private int startPage = 0;

    

    /**
     * Walks back through the page history. Pages 23 and 22 never pop the stack; they jump forward
     * to a fixed page instead. Assumes the history holds at least one entry, so an empty list
     * throws here.
     */
    private void goBack() {

        int historySize = history.size();

        if ((int) history.get(historySize - 1) == 23 && getActivity() != null) {

            // With a saved selection the user returns to page 18; without one, page 23 leaves
            // onboarding and starts the app.
            if (!AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty()) {

                history.remove(historySize - 1);
                history.remove(Integer.valueOf(18));
                addToHistory(18);

                pager.setCurrentItem(18, false);

            } else {
                ((SplashActivity) getActivity()).startApp(true);
            }

        } else if ((int) history.get(historySize - 1) == 22) {

            int newPosition;

            // Page 22 goes back to 25 when nothing is selected and to 18 otherwise. Either way it
            // is recorded as a new history entry, not a pop.
            if (AppPreferences.getFamilySubscriptionOfferId(getActivity()).isEmpty()) {
                newPosition = 25;
            } else {
                newPosition = 18;
            }

            addToHistory(newPosition);

            pager.setCurrentItem(newPosition, false);


        } else {

            // popHistory removes both the current page and the one before it, and addToHistory
            // puts the target back on top. With history [0, 3, 7], the result is 3 and the history
            // becomes [0, 3].
            int newPosition = popHistory();

            // -1 means there was at most one entry left, so back leaves the activity.
            if (newPosition == -1) {
                if (getActivity() != null)
                    getActivity().finish();
            } else {

                // Only adjacent pages animate. Pages 19 and 15 always jump without animation even
                // when they are neighbours.
                boolean smoothScroll = (Math.abs(newPosition - pager.getCurrentItem()) == 1) && newPosition != 19 && newPosition != 15;

                addToHistory(newPosition);

                if (pager.getAdapter() != null) {
                    pager.setCurrentItem(newPosition, smoothScroll);
                }
            }
        }
    }

    /**
     * Advances to the next applicable page. Any target of 30 or more is past the last page and
     * starts the app instead.
     */
    private void goNext() {

        int current = pager.getCurrentItem();

        int newSlide = resolveTarget(current + 1);

        if (newSlide < 30){

            // Pages 20 and 21 always jump without animation. onStepChanged applies the same rule.
            boolean smoothScroll = (Math.abs(newSlide - pager.getCurrentItem()) == 1) && newSlide != 20 && newSlide != 21;

            addToHistory(newSlide);

            // These pages carry no hint card, so it is hidden before the page changes rather than
            // waiting for onPageConfigured.
            switch (newSlide) {
                case 10:
                case 13:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 23:
                    hintView.setVisibility(View.GONE);
                    break;
            }

            try {
                pager.setCurrentItem(newSlide, smoothScroll);
            } catch (Exception ignored) {
            }
        } else {
            if (getActivity() != null)
                ((SplashActivity) getActivity()).startApp(true);
        }
    }


    private void bindViews(View view) {
        history = new ArrayList<Integer>();

        pager = view.findViewById(ViewIds.onboardingPager);
        // Pager state is not restored by the framework. Position and history come from
        // AppPreferences in setupPager instead.
        pager.setSaveEnabled(false);
        pager.setOffscreenPageLimit(2);
        backgroundView = view.findViewById(ViewIds.onboardingBackground);
        iconView = view.findViewById(ViewIds.onboardingIcon);
        nextButton = view.findViewById(ViewIds.onboardingNextButton);
        progressBar = view.findViewById(ViewIds.onboardingProgress);
        messageText = view.findViewById(ViewIds.onboardingMessage);
        backButton = view.findViewById(ViewIds.onboardingBackButton);
        subtitleText = view.findViewById(ViewIds.onboardingSubtitle);
        hintView = view.findViewById(ViewIds.onboardingHint);
        cardView = view.findViewById(ViewIds.onboardingCard);
    }

    /**
     * The history never holds a page twice, so revisiting a page leaves its older position in
     * place. Every change is persisted so onboarding can resume after restart.
     */
    private void addToHistory(int index) {

        Integer intObject = new Integer(index);

        if(!history.contains(intObject)) {
            history.add(intObject);
            AppPreferences.setScreenViewList(getActivity(), history);
        }
    }

    /**
     * The back button defers to the current page's action listener when one is set; without a
     * listener it moves forward, not back.
     */
    private boolean onBackClick(View view) {

        if(currentNavigationListener != null)
            currentNavigationListener.onAction(backButton);
        else
            goNext();

        return false;
    }

    private boolean onNextClick(View view) {

        // The next button reacts only while its icon is visible. Its "Next" tag, set in
        // onPageConfigured, picks forward over backward.
        if(iconView.getVisibility() == View.VISIBLE) {
            if(nextButton.getTag() != null && nextButton.getTag().equals("Next"))
                goNext();
            else
                goBack();
        }

        return false;
    }

    private void setupPager() {
        if(getActivity() != null) {

            // -1 means no saved position, so onboarding starts at page 0.
            int savedPos = AppPreferences.getLastVisitedOnboarding(getActivity());

            if (savedPos != -1) {
                startPage = savedPos;
            } else {
                startPage = 0;
            }

            BillingManager2.getInstance(getActivity().getApplicationContext()).queryAllProducts(1);

            if (savedPos != -1) {
                // A saved position restores the saved history. If that history is empty, it starts
                // a fresh one at the saved page, so goBack always has an entry to read.
                ArrayList saved = new ArrayList(AppPreferences.getScreenViewList(getActivity()));

                if (!saved.isEmpty()) {
                    history = new ArrayList(saved);

                } else
                    history.add(startPage);
            } else {
                history.add(startPage);
            }

            // Swiping is disabled; every page change goes through the history-aware methods here.
            pager.setUserInputEnabled(false);

            adapter = new ModulePagerAdapter(getActivity(), new OnboardingFragment.StepListener() {
                @Override
                public void onStepChanged(int newPosition) {
                    // Going to page 0 restarts the flow, so earlier history is dropped.
                    if (newPosition == 0 && !history.isEmpty()) {
                        history.clear();
                    }

                    newPosition = resolveTarget(newPosition);

                    boolean smoothScroll = (Math.abs(newPosition - pager.getCurrentItem()) == 1) && newPosition != 20 && newPosition != 21;

                    addToHistory(newPosition);

                    pager.setCurrentItem(newPosition, smoothScroll);

                }

                @Override
                public void onBackPressed() {
                    // In onboarding mode 1, back on page 10 resets onboarding and closes the
                    // activity instead of navigating.
                    if (getActivity() != null && pager.getCurrentItem() == 10
                            && AppPreferences.getHardPayValue(getActivity()) == 1) {

                        AppPreferences.setHardPayValue(getActivity(), 0);
                        AppUtils.resetOnboarding(getActivity());

                        getActivity().finish();
                    } else
                        goBack();
                }

                @Override
                public void onPageConfigured(AdConfig config) {


                    // -1 forces RTL and 1 forces LTR; any other value keeps the current direction.
                    // The progress bar is reset on a flip, so the next animation starts from 0.
                    switch (config.layoutDirection){
                        case -1:
                            if(rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_RTL) {
                                rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                progressBar.setProgress(0);
                            }
                            break;
                        case 1:
                            if(rootView.getLayoutDirection() != View.LAYOUT_DIRECTION_LTR) {
                                rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                                progressBar.setProgress(0);
                            }
                            break;
                        default:

                            break;
                    }

                    backgroundView.setBackgroundColor(ContextCompat.getColor(getActivity(), config.backgroundColor));


                    progressBar.setProgressDrawable(config.altProgressDrawable ? ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawableAlt) : ContextCompat.getDrawable(getActivity(), ResourceIds.progressDrawableDefault));

                    // -1 hides the icon, -100 hides the whole button
                    if (config.icon != -1 && config.icon != -100) {
                        nextButton.setVisibility(View.VISIBLE);
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageResource(config.icon);
                        nextButton.setClickable(true);
                        if (config.iconIsNext) {
                            nextButton.setTag("Next");
                        } else {
                            nextButton.setTag("");
                        }
                    } else {
                        iconView.setVisibility((config.icon == -1 ? View.INVISIBLE : View.GONE));
                        nextButton.setClickable(false);
                        nextButton.setVisibility(config.icon == -100 ? View.GONE : View.VISIBLE);
                    }

                    if (config.progress != -1 && config.progress != -100) {
                        int previousProgress = progressBar.getVisibility();

                        progressBar.setVisibility(View.VISIBLE);

                        // The bar animates only when it was already showing; a newly shown bar
                        // jumps straight to its value. For example, going from 40 to 70 steps
                        // through 40 + 30·t over 350 ms.
                        if (previousProgress == View.VISIBLE) {
                            final int startProgress = progressBar.getProgress();
                            final int targetProgress = config.progress;

                            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                            animator.setDuration(350);
                            animator.setInterpolator(new AccelerateInterpolator());

                            animator.addUpdateListener(animation -> {
                                float value = (float) animation.getAnimatedValue();
                                if (startProgress < targetProgress) {
                                    progressBar.setProgress(startProgress + (int) ((targetProgress - startProgress) * value));
                                } else
                                    progressBar.setProgress(startProgress - (int) ((startProgress - targetProgress) * value));
                            });

                            animator.start();
                        } else {
                            progressBar.setProgress(config.progress);
                        }

                    } else {
                        progressBar.setVisibility(config.progress == -1 ? View.INVISIBLE : View.GONE);
                        progressBar.setProgress(config.progress);
                    }

                    if (config.title == null) {
                        // Hiding is posted so it runs after pending layout work on the text view.
                        messageText.post(()->messageText.setVisibility(View.GONE));
                    } else {
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText(config.title);
                    }

                    if (config.buttonText == null) {
                        hintView.setVisibility(View.GONE);
                    } else {
                        cardView.setCardBackgroundColor(ContextCompat.getColor(getActivity(),
                                config.buttonActive ? ColorRes.cardHighlightColor : ColorRes.cardDefaultColor));
                        hintView.setVisibility(View.VISIBLE);
                        subtitleText.setText(config.buttonText);
                    }

                    // Replaced on every page, so onBackClick always uses the listener of the page
                    // shown last.
                    currentNavigationListener = config.getActionListener();

                    if(config.screenName != null)
                        logScreenView(config.screenName);
                }

                @Override
                public void onFinished() {
                    goNext();
                }
            });

            pager.setAdapter(adapter);
            pager.setCurrentItem(startPage, false);

            AlphaTouchListener touch = new AlphaTouchListener(backButton, true);
            touch.setTouchListener(this::onBackClick);

            touch = new AlphaTouchListener(nextButton, true);
            touch.setTouchListener(this::onNextClick);
        }
    }

    private void logScreenView(String name) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);

            FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(getActivity());
            firebase.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        }
    }

    private OnboardingBaseFragment.ActionListener currentNavigationListener;

    // Skips pages that do not apply and returns the first page to show
    private int resolveTarget(int newPosition) {
        // Skipping recurses forward, so a chain of skipped pages resolves to the first page that
        // applies. For example, 10 can go to 13, then 14, then 15, then 25, then 29.
        switch (newPosition) {
            case 1: {
                // Page 1 is skipped only once. The pending flag is cleared when it jumps to page
                // 2.
                if (AppUtils.isLanguageGroupPending(getActivity()) && new LanguageGroups().isLanguageUngrouped(getActivity())){
                    newPosition = 2;
                    AppUtils.clearLanguageGroupPending(getActivity());
                }
                break;
            }
            case 13: {
                if(!AppUtils.isFeatureStepEnabled(getActivity()))
                    newPosition = resolveTarget(14);
                break;
            }
            case 14: {
                // Page 14 is shown only on API 33 and later.
                if (Build.VERSION.SDK_INT < 33)
                    newPosition = resolveTarget(15);
                break;
            }
            case 11:
            case 12: {
                if(new RemoteConfigReader().getOfferScreen(getActivity()) != 7)
                    newPosition = resolveTarget(13);
                break;
            }
            case 10: {
                if (AppUtils.getOfferMode(getActivity()) == 0) {
                    newPosition = resolveTarget(13);
                    break;
                }

                PurchaseInfo subscription = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getPurchaseInfo();
                PurchaseInfo family = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.family").getPurchaseInfo();

                boolean courseIsSubscribed = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(AppUtils.getCourseId(getActivity()));

                // The offer page is dropped when any offer is no longer valid, the user is signed
                // in, the course is already subscribed, or no plan is configured.
                if((subscription != null && !subscription.getOneMonthOffer().isEligible())
                        || (family != null && !family.getYearlyTrial7Offer().isEligible())
                        || ((SplashActivity)getActivity()).isUserSignedIn()
                        || courseIsSubscribed
                        || new RemoteConfigReader().getSubscriptionPlan(getActivity()) == null)
                    newPosition = resolveTarget(13);
                break;
            }
            case 15:
            case 16:
            case 17: {
                // Pages 15 to 17 apply only to users over 13 who are not signed in; everyone else
                // goes on to 25.
                if(AppPreferences.getUserAge(getActivity()) > 13
                        && !((SplashActivity)getActivity()).isUserSignedIn())
                    hintView.setVisibility(View.GONE);
                else
                    newPosition = resolveTarget(25);

                break;
            }
            case 25: {
                int[] totals = new EarningsStore().getCourseTotals(getActivity(), AppUtils.getCourseId(getActivity()));

                // totals[1] above 0 counts as existing course progress, which skips page 25.
                if(AppUtils.isPremiumUser(getActivity()) || !AppUtils.isProgressStepEnabled(getActivity()) || totals[1] > 0)
                    newPosition = resolveTarget(29);
                break;
            }
        }
        return newPosition;
    }

    public void showPage29(){
        addToHistory(29);

        pager.setCurrentItem(29, false);
    }

    public void showPage26(){
        addToHistory(26);

        pager.setCurrentItem(26, false);
    }

    /**
     * Returns the page before the current one and drops both from the history. Returns the first
     * page when exactly two remain and clears the list; returns -1 when at most one remains,
     * leaving the history unchanged.
     */
    public int popHistory() {
        int result = 0;
        if (history.size() > 1) {
            int sizeHistory = history.size();
            int currentPage = (int) history.get(sizeHistory - 1);
            if (history.size() == 2) {
                result = (int) history.get(0);
                history = new ArrayList<>();
            } else {
                result = (int) history.get(sizeHistory - 2);
                List newHistory = history.subList(0, sizeHistory - 2);
                history = new ArrayList<>(newHistory);
            }

            AppPreferences.setScreenViewList(getActivity(), history);

        } else {
            AppPreferences.setScreenViewList(getActivity(), history);

            result = -1;
        }

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsMain.onboardingFragmentLayout, container, false);

        return rootView;
    }



    /**
     * Type 7 jumps straight to page 21 and forwards the payload as a type 3 event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {

        if (event == null)
            return;

        switch (event.getType()) {
            case 7:{
                addToHistory(21);
                pager.setCurrentItem(21,false);
                EventBus.getDefault().post(new NavigationEvent(3,event.getPayload()));
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registers only when not already registered, because onResume can run again without a
        // matching onStop.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        bindViews(view);

        setupPager();
    }


}
