/*
 * Presents the post-placement trial offer. Depending on two flags, it sends the user on to the
 * courses list or the beginner screen, or starts a yearly subscription purchase through
 * BillingManager2. onViewCreated computes needsSubscription and isPremium, and setupButtons stores
 * the placement difficulty in levelCount; both run before any tap because the click handlers and
 * unlockAllLevels read these fields. A completed purchase goes from the billing purchase listener
 * to unlockAllLevels. That records levelCount, may start downloads for categories 2 and 3, then
 * finishes the host the same way skip and back do.
 */
package app.onboarding;

import achievements.AlphaTouchListener;
import achievements.PlacementTest;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import app.courses.ui.LevelsFragment2;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds2;
import app.resources.AnimRes;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.android.billingclient.api.Purchase;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.FileDownloaderUtil;

import events2.LessonResult;

import model3.Setting;

import java.util.ArrayList;

public class SubscriptionPlacementFragment extends Fragment
{
    /**
     * Placement difficulty set in setupButtons. It drives the reached-level label and is the level
     * passed to the state lookup and download after a purchase.
     */
    public int levelCount;
    public boolean fromSplash;
    /**
     * True when the subscription manager reports an active subscription for the stored language;
     * saveProgressForLevel recomputes it.
     */
    public boolean isPremium;
    /**
     * True when AppPreferences has no purchase record for the product id read in onViewCreated.
     */
    public boolean needsSubscription;

    // ===== Lifecycle =====

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (getActivity() != null)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return inflater.inflate(ResourceIdsMain.placementTrialLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if (args != null)
            fromSplash = args.getBoolean("splash");

        // The id checked against AppPreferences is taken from the purchase the subscription
        // manager holds for the fixed subscription product.
        String purchaseId = SubscriptionManager.getInstance(getContext())
                .getPurchaseByProductId("com.fel.all.subscription").getDetails().getProductId();
        needsSubscription = !AppPreferences.isProductPurchased(getActivity(), purchaseId);
        isPremium = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(AppUtils.getStoredLanguageId(getActivity()));

        setupButtons(view);

        // Outside the splash flow the host is cast to wpActivity and its content layout is hidden,
        // so the host must be a wpActivity there.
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
                // The rebuild reruns setupButtons, which re-reads levelCount; needsSubscription
                // and isPremium keep their values from onViewCreated. A NullPointerException
                // during the rebuild is ignored.
                root.removeAllViewsInLayout();
                View child = onCreateView(getActivity().getLayoutInflater(), root, null);
                if (child != null)
                {
                    setupButtons(child);
                    root.addView(child);
                }
            }
        }
        catch (NullPointerException e) { /* no-op */ }
    }

    // ===== UI =====

    private void setupButtons(View view)
    {
        // Example: difficulty 3 shows the reached-level text with "3". Difficulty 1 or lower hides
        // the label with INVISIBLE, so it still takes up its space.
        levelCount = PlacementTest.getInstance(getActivity()).getDifficulty();

        TextView tvLevelCount = view.findViewById(ViewIds.trialLevelText);
        if (levelCount > 1)
            tvLevelCount.setText(getString(ResourceIds2.trialLevelReached, String.valueOf(levelCount)));
        else
            tvLevelCount.setVisibility(View.INVISIBLE);

        TextView tvPrivateCourseTitle = view.findViewById(ViewIds.trialDescription);

        LinearLayout privateBtn = view.findViewById(ViewIds.trialButton);
        new AlphaTouchListener(privateBtn, true).setTouchListener(touched ->
        {
            // If either flag is set, the main button opens the courses list. A purchase starts
            // only when both are false, that is, when the product has a stored purchase record but
            // no active subscription for the course.
            if (isSubscriptionNeeded(SubscriptionPlacementFragment.this) || isPremium(SubscriptionPlacementFragment.this))
                chooseCourses(SubscriptionPlacementFragment.this);
            else
                purchaseWithSpinner(SubscriptionPlacementFragment.this, privateBtn);
            return false;
        });

        LinearLayout skipBtn = view.findViewById(ViewIds.trialSkipButton);
        new AlphaTouchListener(skipBtn, true).setTouchListener(touched ->
        {
            // Uses the same flags as the main button: with either set, skip opens the beginner
            // screen; otherwise it finishes the host.
            if (isSubscriptionNeeded(SubscriptionPlacementFragment.this) || isPremium(SubscriptionPlacementFragment.this))
                chooseBeginner(SubscriptionPlacementFragment.this);
            else
                dismissSubscription(SubscriptionPlacementFragment.this);
            return false;
        });

        // With either flag set, the button title and description switch to the continue wording;
        // otherwise the layout's own texts stay.
        if (needsSubscription || isPremium)
        {
            TextView tvBonusTitle = view.findViewById(ViewIds.trialButtonTitle);
            tvBonusTitle.setText(getString(ResourceIds2.trialContinueTitle));
            tvPrivateCourseTitle.setText(ResourceIds2.trialContinueDescription);
        }
    }

    // ===== Navigation =====

    public static void chooseCourses(SubscriptionPlacementFragment fragment)
    {
        fragment.showCoursesList();
    }

    private void showCoursesList()
    {
        // Returns early when detached, because the fragment manager comes from the activity.
        if (getActivity() == null) return;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);
        ft.add(ViewIds.fragmentContainer, LevelsFragment2.newInstance(
                AppUtils.getStoredLanguageId(getActivity()),
                2, false, fromSplash), "courses_all_list_fragment").commit();
    }

    public static void chooseBeginner(SubscriptionPlacementFragment fragment)
    {
        fragment.showBeginnerPlacement();
    }

    public final void showBeginnerPlacement()
    {
        if (getActivity() == null) return;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);

        Bundle args = new Bundle();
        args.putBoolean("splash", fromSplash);
        Fragment fragment = new BeginnerPlacementFragment();
        fragment.setArguments(args);

        // Uses add rather than replace, so this fragment stays underneath, and forwards fromSplash
        // for the beginner screen's exit.
        ft.add(ViewIds.fragmentContainer, fragment, "placement_beginner_fragment_tag").commit();
    }

    // ===== Purchase =====

    public static boolean isSubscriptionNeeded(SubscriptionPlacementFragment fragment) { return fragment.needsSubscription; }
    public static boolean isPremium(SubscriptionPlacementFragment fragment) { return fragment.isPremium; }
    public static void completePurchase(SubscriptionPlacementFragment fragment) { fragment.unlockAllLevels(); }
    public static void purchaseWithSpinner(SubscriptionPlacementFragment fragment, View button) { fragment.startPurchase(button); }

    public final void startPurchase(View button)
    {
        // The loading dialog stays up until the query returns results or an error.
        LoadingDialog2 loading = new LoadingDialog2();
        loading.show(getContext());

        String productId = "com.fel.all.subscription";
        BillingManager2 billing = BillingManager2.getInstance(getContext());

        // The listener is registered before querySubscription is called so the query's outcome
        // reaches it.
        billing.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener()
        {
            @Override
            public void onSuccess(ArrayList list)
            {
                // Results are handled only while the context is an Activity. UI work is posted
                // with runOnUiThread so it runs on the main thread whichever thread delivers the
                // callback.
                if (getContext() instanceof Activity)
                {
                    ((Activity) getContext()).runOnUiThread(() ->
                    {
                        // The button is dimmed to half alpha while the billing flow is open and
                        // restored to full alpha on a purchase or a billing result.
                        if (button != null) button.setAlpha(0.5f);
                        loading.dismiss();

                        if (list != null && !list.isEmpty())
                        {
                            // The first list element is cast to Setting and its yearly offer is
                            // launched. For a null or empty list nothing further happens and no
                            // purchase listener is set.
                            PurchaseInfo.SubscriptionOffer offer = ((Setting) list.get(0)).getDetails().getYearlyOffer();
                            billing.signInAndLaunchSubscription(getActivity(), offer);

                            // The purchase listener is installed right after the flow is launched;
                            // a purchase it reports leads to completePurchase.
                            billing.setPurchaseListener(new BillingManager2.PurchaseUpdateListener()
                            {
                                @Override
                                public void onPurchase(Purchase purchase)
                                {
                                    if (button != null) button.setAlpha(1.0f);
                                    // The hot-offer value is reset to 0 before the levels are
                                    // unlocked.
                                    AppPreferences.setHotOffer(getContext(), 0L);
                                    completePurchase(SubscriptionPlacementFragment.this);
                                }

                                @Override
                                public void onBillingResult(com.android.billingclient.api.BillingResult billingResult)
                                {
                                    if (button != null) button.setAlpha(1.0f);
                                    // Dismisses only while attached, since the fragment may have
                                    // gone by the time billing answers.
                                    if (getContext() != null)
                                        loading.dismiss();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onError(String error)
            {
                // When attached, the error text is formatted into the purchase error message and
                // shown in a dialog; when detached the error is dropped.
                if (getContext() != null)
                {
                    loading.dismiss();
                    new MessageDialog2().showMessage(getContext(),
                            getResources().getString(ResourceIds2.purchaseErrorTitle),
                            getResources().getString(ResourceIds2.purchaseErrorMessage, error));
                }
            }
        });

        // Starts the query whose result drives the listener above.
        billing.querySubscription(productId);
    }

    // ===== After Purchase =====

    public final void unlockAllLevels()
    {
        // Stores levelCount, prepares categories 2 and 3, then finishes the host. levelCount must
        // already have been set by setupButtons, otherwise the field's default of 0 is stored.
        AppPreferences.setPlacementLevelReady(getActivity(), levelCount);
        saveProgressForLevel(2);
        saveProgressForLevel(3);
        closeWithResult();
    }

    public final void saveProgressForLevel(Integer category)
    {
        // Refreshed so the state lookup and the downloader see the subscription status as it is
        // after the purchase.
        isPremium = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(AppUtils.getStoredLanguageId(getActivity()));

        int subjectId = AppUtils.getStoredLanguageId(getActivity());
        LevelStateStore store = new LevelStateStore(getActivity());
        LessonResult levelResult = AppUtils.getDefaultCategory(getActivity(), category, subjectId);

        // With no default category for this category and language, nothing is prepared.
        if (levelResult != null)
        {
            // Any exception from the state lookup or the download start is swallowed, so
            // unlockAllLevels still goes on to close the host.
            try
            {
                int categoryId = levelResult.getCategoryId();
                // start the download when the level is in state 5
                if (store.getLevelState(subjectId, category.intValue(), categoryId, levelCount, isPremium) == 5)
                    FileDownloaderUtil.getInstance(getActivity(), isPremium).startLevelDownload(category, subjectId, categoryId, levelCount);
            }
            catch (Exception e) { /* no-op */ }
        }
    }

    // ===== Exit =====

    public static void dismissSubscription(SubscriptionPlacementFragment fragment)
    {
        fragment.closeWithResult();
    }

    private void closeWithResult()
    {
        if (getActivity() instanceof AbstractActivity)
        {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            // Result 888 is set only when the fragment came from the splash screen, before the
            // host finishes with its animation.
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
                // The back key always takes the dismiss path and closes the host, whatever
                // needsSubscription and isPremium hold.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dismissSubscription(SubscriptionPlacementFragment.this);
                    return true;
                }
                return false;
            });
        }
    }
}
