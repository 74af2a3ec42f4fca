/*
 * Presents the placement-test result screen of onboarding and routes the user either onward or
 * into a subscription purchase. onViewCreated reads the difficulty into itemCount and computes
 * notPurchased and isPremium; these flags then pick the title, the card button's target step, the
 * ad button label and what the ad action does. When either flag is true, the user goes on toward
 * the course list. Otherwise the ad action queries billing and launches the yearly offer; a
 * purchase then runs finishOnboarding, which stores the placement level, checks two lessons for
 * download and moves to the next step. updateScreen writes to itemsCountText, which is set at the
 * end of onViewCreated, so it must run after the view exists.
 */
package onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import achievements.AlphaTouchListener;
import achievements.PlacementTest;

import app.courses.ui.LevelsFragment2;
import app.dialog.LoadingDialog2;
import app.dialog.MessageDialog2;
import events2.LessonResult;
import app.progress.LevelStateStore;
import app.progress.SubscriptionManager;

import resources.AnimIds;
import resources.Colors;
import resources.DrawableIds;
import resources.LayoutId;
import resources.StringIds;
import app.resources.ViewIds;

import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.FileDownloaderUtil;

import model3.Setting;

import onboarding.OnboardingHost.StepListener;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import java.util.ArrayList;

public class PlacementTrialFragment extends OnboardingBaseFragment {

    /**
     * Difficulty read in onViewCreated. It is reused as the displayed item count, the stored
     * placement level size and the level argument when checking lessons.
     */
    public int itemCount;
    /**
     * Both are set in onViewCreated, and isPremium is recomputed in saveLessonScore. The test
     * (notPurchased || isPremium) selects the continue path everywhere in this class.
     */
    public boolean notPurchased, isPremium;
    /**
     * Assigned at the end of onViewCreated and written in updateScreen.
     */
    public TextView itemsCountText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutId.placement_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        itemCount = PlacementTest.getInstance(getActivity()).getDifficulty();
        // True when preferences do not mark the subscription's configured product id as purchased.
        notPurchased = !AppPreferences.isProductPurchased(getActivity(), SubscriptionManager.getInstance(getContext()).getPurchaseByProductId("com.fel.one.subscription").getConfig().getProductId());
        // Checks the subscription against the currently stored language id.
        isPremium = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(AppUtils.getStoredLanguageId(getActivity()));

        final TextView title = view.findViewById(ViewIds.dialog_title_text);

        // The header text is replaced only on the continue path; otherwise the layout's own title
        // stays.
        if (notPurchased || isPremium) {
            title.setText(StringIds.placement_list_header_text);
        }

        CardView cv = view.findViewById(ViewIds.dialog_btn);
        cv.setCardBackgroundColor(ContextCompat.getColor(getActivity(), Colors.green));
        TextView btnText = cv.findViewById(ViewIds.dialog_btn_text);
        btnText.setText(StringIds.placement_list_button_text);
        btnText.setTextColor(ContextCompat.getColor(getActivity(), Colors.white));


        // The card picks its step with the same flags as the ad action: 27 or 29 on the continue
        // path, 26 or 28 otherwise. It takes the first of each pair when the stored counter is 1.
        new AlphaTouchListener(cv, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Navigation is skipped while no step listener is attached.
                if (getNavigatorForCheck(PlacementTrialFragment.this) != null) {
                    if (notPurchased || isPremium) {
                        getNavigatorForClick(PlacementTrialFragment.this).goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 27 : 29);
                    } else {
                        getNavigatorForSkip(PlacementTrialFragment.this).goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 26 : 28);
                    }
                }
                return false;
            }
        });

        itemsCountText = view.findViewById(ViewIds.dialog_text);
    }

    @Override
    public void updateScreen() {
        // The skip text is shown only on the purchase path, where the action starts a purchase;
        // the continue path shows the got-premium text.
        String btnText = getString((!notPurchased && !isPremium) ? StringIds.skip_btn_text : StringIds.got_premium);

        // A stored counter of 1 gives 875; any other value gives 891.
        int screenId;
        if (AppUtils.getStoredCounter(getActivity()) == 1) {
            screenId = 875;
        } else {
            screenId = 891;
        }
        AdConfig dataAd = new AdConfig("screen_onb_placement_trial", DrawableIds.onboarding, screenId, null, btnText);
        dataAd.setActionListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                // On the continue path the courses list is added first, and the step change runs
                // 500 ms later on a Handler bound to the current thread's looper.
                if (notPurchased || isPremium) {
                    showCoursesList(PlacementTrialFragment.this);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getNavigatorForDelayed(PlacementTrialFragment.this).goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 27 : 29);
                        }
                    }, 500L);
                } else {
                    startPurchaseFlow(PlacementTrialFragment.this, view);
                }
            }
        });
        stepListener.showAd(dataAd);

        // A count of 0 or 1 hides the label with INVISIBLE, which keeps its layout space; for
        // example, itemCount 4 fills the format argument with "4".
        if (itemCount > 1) {
            itemsCountText.setText(getString(StringIds.placement_items_count, String.valueOf(itemCount)));
        } else {
            itemsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds, rather than replaces, the levels fragment in the main container with slide animations,
     * under the tag courses_all_list_fragment. Nothing happens when the fragment has no activity.
     */
    private void openCoursesFragment() {
        if (getActivity() != null) {
            FragmentManager fragManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragManager.beginTransaction();
            transaction.setCustomAnimations(AnimIds.slide_in_right, AnimIds.slide_out_left);
            transaction.add(ViewIds.main_fragment_container, LevelsFragment2.newInstance(AppUtils.getStoredLanguageId(getActivity()), 2, false, true), "courses_all_list_fragment").commit();
        }
    }

    /**
     * For one lesson id, looks up the default category for the stored language and passes its
     * category id as the score argument. A level download starts only when the level state equals
     * 5. isPremium is refreshed first so the state check and the downloader both get the current
     * value. Any exception inside the try is swallowed, so a failure on lesson 2 does not stop
     * lesson 3.
     */
    private void saveLessonScore(Integer lessonId) {
        isPremium = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(AppUtils.getStoredLanguageId(getActivity()));
        int languageID = AppUtils.getStoredLanguageId(getActivity());
        LevelStateStore levelStateStore = new LevelStateStore(getActivity());

        LessonResult item = AppUtils.getDefaultCategory(getActivity(), lessonId, languageID);
        if (item != null) {
            try {
                int score = item.getCategoryId();
                int currentLevelState = levelStateStore.getLevelState(languageID, lessonId.intValue(), score, itemCount, isPremium);
                if (currentLevelState == 5) {
                    FileDownloaderUtil.getInstance(getActivity(), isPremium).startLevelDownload(lessonId, languageID, score, itemCount);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Dims the pressed view to half alpha, shows a loading dialog, then queries the subscription;
     * each callback path restores full alpha. The query listener is registered before
     * querySubscription is called.
     */
    private void purchaseSubscription(View view) {

        if (view != null) {
            view.setAlpha(0.5f);
        }

        LoadingDialog2 dialog = new LoadingDialog2();
        dialog.show(getContext());

        BillingManager2 billingManager = BillingManager2.getInstance(getContext());
        billingManager.setSubscriptionListener(new BillingManager2.SubscriptionQueryListener() {
            @Override
            public void onSuccess(ArrayList subsData) {
                // The success handling runs on the UI thread only when the context is an Activity.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();

                            // Success with a non-empty list launches the yearly offer of the first
                            // entry, cast to Setting, and then registers the purchase listener. An
                            // empty or null list only dismisses the dialog.
                            if (subsData != null && !subsData.isEmpty()) {
                                billingManager.signInAndLaunchSubscription(getActivity(), ((Setting) subsData.get(0)).getConfig().getYearlyOffer());

                                billingManager.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                                    @Override
                                    public void onPurchase(Purchase purchase) {
                                        if (view != null) {
                                            view.setAlpha(1.0f);
                                        }

                                        // A completed purchase resets the hot-offer preference to
                                        // 0 before finishing onboarding.
                                        AppPreferences.setHotOffer(getContext(), 0L);
                                        completeOnboardingStep(PlacementTrialFragment.this);
                                    }

                                    @Override
                                    public void onBillingResult(com.android.billingclient.api.BillingResult resultCode) {
                                        if (view != null) {
                                            view.setAlpha(1.0f);
                                        }

                                        // A billing result dismisses the dialog only while the
                                        // fragment still has a context.
                                        if (getContext() != null) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                if (view != null) {
                    view.setAlpha(1.0f);
                }

                // The error dialog formats the billing message into the description, and is shown
                // only while a context is attached.
                if (getContext() != null) {
                    dialog.dismiss();

                    MessageDialog2 infoDialog = new MessageDialog2();
                    infoDialog.showMessage
                            (
                                    getContext(),
                                    getResources().getString(StringIds.dialog_error_title),
                                    getResources().getString(StringIds.dialog_error_description, message)
                            );
                }
            }
        });
        billingManager.querySubscription("com.fel.one.subscription");
    }


    /**
     * Stores itemCount as the placement level size and checks lessons 2 and 3 in that order. It
     * then moves to step 27 or 29, the same steps as the continue path.
     */
    private void finishOnboarding() {
        int levelSize = itemCount;

        AppPreferences.setPlacementLevelReady(getActivity(), levelSize);

        saveLessonScore(2);
        saveLessonScore(3);

        stepListener.goToStep(AppUtils.getStoredCounter(getActivity()) == 1 ? 27 : 29);
    }


    /**
     * The four getters all return the same stepListener and differ only in the name used at each
     * call site.
     */
    public static StepListener getNavigatorForCheck(PlacementTrialFragment fragment) {
        return fragment.stepListener;
    }

    public static StepListener getNavigatorForClick(PlacementTrialFragment fragment) {
        return fragment.stepListener;
    }

    public static StepListener getNavigatorForSkip(PlacementTrialFragment fragment) {
        return fragment.stepListener;
    }

    public static StepListener getNavigatorForDelayed(PlacementTrialFragment fragment) {
        return fragment.stepListener;
    }

    /**
     * The static forwarders let the anonymous callbacks reach private members through the fragment
     * instance.
     */
    public static void startPurchaseFlow(PlacementTrialFragment trialFragment, View listener) {
        trialFragment.purchaseSubscription(listener);
    }

    public static void showCoursesList(PlacementTrialFragment trialFragment) {
        trialFragment.openCoursesFragment();
    }

    public static void completeOnboardingStep(PlacementTrialFragment trialFragment) {
        trialFragment.finishOnboarding();
    }
}
