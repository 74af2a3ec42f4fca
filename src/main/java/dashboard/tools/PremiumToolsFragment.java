/*
 * Runs a tap-driven premium upsell sequence. Each tap on the title moves the stage field through 1
 * (intro), 2 (premium graphic), 3 (purchase layout) and 4 (trial details), and a tap at stage 4
 * starts a subscription purchase. Each step's animate method checks the current stage before the
 * matching show method sets stage to 0, so the two must run in that order. Stage 0 ignores taps
 * until a delayed Handler callback sets the next stage. The purchase and trial layouts are
 * inflated asynchronously into containers of the root view, and the trial texts come from the
 * subscription offer loaded in onViewCreated.
 */
package dashboard.tools;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.games.model.RangeInfo;
import app.notifications.AlarmScheduler;
import app.progress.SubscriptionManager;
import app.resources.ColorRes;
import app.resources.IntegerIds;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.billingclient.api.Purchase;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.BillingManager2;
import com.norvotix.utils.PurchaseInfo;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

public class PremiumToolsFragment extends Fragment {
    // Step of the intro sequence, advanced by taps on the title; 0 while a transition runs
    public int stage = 1;
    public final long delayMs = 400;
    /**
     * Read from the animations preference in onViewCreated. When true, the intro plays entrance
     * animations and a delayed rocket launch; when false, the rocket is stopped and the transition
     * starts at once.
     */
    public boolean compact;
    /**
     * Best offer of the subscription product, loaded in onViewCreated. It supplies the trial days,
     * price and months shown at stage 4, and it is passed to the price-availability check and to
     * the billing launch.
     */
    public PurchaseInfo.SubscriptionOffer subscription;

    /**
     * Removes this fragment through the animated replace helper; called when the back key is
     * released.
     */
    private void closeScreen() {
        AppUtils.replaceFragmentAnimated(getActivity(), PremiumToolsFragment.this);
    }

    /**
     * Slides the view 300 px down over 400 ms and, through one reversed repeat, back up over
     * another 400 ms. A Handler callback swaps the text at 400 ms, when the view is at its lowest
     * point.
     */
    public final void animateTextChange(final TextViewCustom view, final String newText) {
        if (getActivity() == null)
            return;
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, 300);
        slide.setDuration(400);
        slide.setRepeatCount(1);
        slide.setRepeatMode(Animation.REVERSE);
        view.startAnimation(slide);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setText(newText);
            }
        }, 400);
    }

    /**
     * Acts only at stage 1, so it must run before startTransition, which sets stage to 0.
     */
    public final void animateRocket(View rootView) {
        if (getActivity() != null && stage == 1) {
            // Switches the root to the rocket background for the launch; animateSlideOut later
            // restores the normal background.
            rootView.findViewById(ViewIds.premium_tools_root).setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.premium_tools_rocket_background));
            final LottieAnimationView rocket = rootView.findViewById(ViewIds.premium_tools_animation);
            ConstraintLayout rocketLayout = rootView.findViewById(ViewIds.premium_tools_rocket_container);

            // With compact set, the rocket container's children fly up in 133 ms and the rocket is
            // hidden after 1499 ms, while the text transition in startTransition begins at 1199
            // ms. Otherwise the rocket only fades out in 150 ms.
            if(compact) {
                rocket.setAnimation("rocket2_3x4.json");
                rocket.setRepeatCount(0);

                for (int i = 0; i < rocketLayout.getChildCount(); i++) {
                    // Each child moves up by half the measured root height; with a 2000 px root it
                    // ends at -1000 px.
                    rocketLayout.getChildAt(i).animate().translationY(-(float) rootView.getMeasuredHeight()/2).setDuration(133).setInterpolator(new AccelerateInterpolator()).start();
                }

                rocket.setAnimation("rocket2_3x4.json");
                rocket.setRepeatCount(0);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rocket.setVisibility(View.INVISIBLE);
                    }
                }, 1499);

            }else{
                // showPremiumGraphic sets alpha back to 1 and makes the rocket visible, which
                // undoes this fade.
                rocket.animate().alpha(0).setDuration(150).start();
            }


            String RocketLen = rocket.getDuration() + "";
        }
    }

    public final void animateSlideOut(View rootView) {
        // Acts only at stage 2, which is why onTouched calls it before showPurchaseDialog resets
        // the stage.
        if (getActivity() != null && stage == 2) {
            rootView.findViewById(ViewIds.premium_tools_root).setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.premium_tools_background));
            final ConstraintLayout slideOutLayout = rootView.findViewById(ViewIds.premium_tools_slide_container);
            final LottieAnimationView rocket = rootView.findViewById(ViewIds.premium_tools_animation);

            // The rocket and the slide container both move up by the full measured height in 400
            // ms, clearing space for the purchase layout.
            rocket.animate().translationY(-rootView.getMeasuredHeight()).setDuration(400).setInterpolator(new AccelerateInterpolator()).start();
            slideOutLayout.animate().translationY(-rootView.getMeasuredHeight()).setDuration(400).setInterpolator(new AccelerateInterpolator()).start();
        }
    }

    public final void animateChildrenOut(View rootView) {
        // Acts only at stage 3 and is called before showStatsDialog. Each purchase child leaves
        // upward with a 50 ms stagger per index, so with four children the last one starts at 150
        // ms.
        if (getActivity() != null && stage == 3) {
            ConstraintLayout slideOutLayout = rootView.findViewById(ViewIds.premium_tools_purchase_content);

            // The content exists only after the asynchronous inflation in showPurchaseDialog has
            // finished, hence the null and empty checks.
            if (slideOutLayout != null && slideOutLayout.getChildCount() > 0) {
                final AccelerateInterpolator interpolator = new AccelerateInterpolator();

                for (int i = 0; i < slideOutLayout.getChildCount(); i++) {
                    slideOutLayout.getChildAt(i).animate().translationY(-rootView.getMeasuredHeight()).setInterpolator(interpolator).setDuration(400).setStartDelay(i * 50).start();
                }
            }
        }
    }

    public final void startTransition(final View rootView) {
        if (getActivity() != null && stage == 1) {
            // Setting stage to 0 first blocks further taps until showPremiumGraphic sets stage 2.
            stage = 0;

            final LottieAnimationView rocket = rootView.findViewById(ViewIds.premium_tools_animation);
            // The strings are read here, under the activity check above; the delayed callback uses
            // them without calling getResources.
            final String newMotivationText = getResources().getString(StringIds.premium_tools_motivation);
            final String newExplanation = getResources().getString(StringIds.premium_tools_explanation);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateTransition(rootView, newMotivationText, newExplanation, rocket);
                }
            }, compact ? 1199 : 0);
        }
    }
    /**
     * Swaps the title text and moves the slide container down by the measured root height and
     * back, taking 400 ms each way. The graphic is shown at the 400 ms mark, when the container is
     * at its lowest point.
     */
    public final void animateTransition(final View rootView, final String newMotivationText, final String newExplanation, final LottieAnimationView rocket) {
        final TextViewCustom motivationText = rootView.findViewById(ViewIds.premium_tools_title);
        final ConstraintLayout slideOutLayout = rootView.findViewById(ViewIds.premium_tools_slide_container);

        animateTextChange(motivationText, newMotivationText);

        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, rootView.getMeasuredHeight());
        slide.setDuration(400);
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setRepeatCount(1);
        slide.setRepeatMode(Animation.REVERSE);
        slideOutLayout.startAnimation(slide);

        new Handler().postDelayed(() -> showPremiumGraphic(rootView, newExplanation, rocket), 400);
    }

    public final void showPremiumGraphic(final View rootView, final String newExplanation, final LottieAnimationView rocket) {
        // Entering stage 2 here re-enables taps. The explanation gets new text, a new size and a
        // 20 dp top margin, and the rocket view is reused for an endlessly looping graphic.
        stage = 2;
        final TextViewCustom explanation = rootView.findViewById(ViewIds.premium_tools_explanation);

        explanation.setNewTextSize(8);
        ((ConstraintLayout.LayoutParams) explanation.getLayoutParams()).setMargins(0, AppUtils.dpToPixels(20), 0, 0);

        explanation.setText(newExplanation);

        // Animates the explanation back to its laid-out vertical position in 133 ms.
        explanation.animate().translationY(0).setDuration(133).setInterpolator(new AccelerateInterpolator()).start();

        // Undoes the fade or hiding applied in animateRocket.
        rocket.setAlpha(1f);
        rocket.setVisibility(View.VISIBLE);
        rocket.setAnimation("premium_tools_graphic.json");
        rocket.setRepeatCount(LottieDrawable.INFINITE);
        rocket.setPadding(AppUtils.dpToPixels(50),AppUtils.dpToPixels(50),AppUtils.dpToPixels(50),AppUtils.dpToPixels(50));
        rocket.animate().translationY(rootView.getMeasuredHeight()).setDuration(0).start();
        rocket.animate().translationY(0).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * hasPurchase picks the title: the purchase title when the price offer is available, otherwise
     * the unavailable title. The purchase layout is inflated in both cases.
     */
    public final void showPurchaseDialog(final View rootView, final boolean hasPurchase) {
        if (getActivity() != null && stage == 2) {
            // Stage 0 blocks taps during the 180 ms delay. Stage 3 is set only when the callback
            // runs with the activity still attached.
            stage = 0;
            final TextView animateTitle = rootView.findViewById(ViewIds.premium_tools_title);
            final String purchaseTitle = getResources().getString(hasPurchase ? StringIds.premium_tools_purchase_title : StringIds.premium_tools_purchase_unavailable_title);

            animateTextChange((TextViewCustom) animateTitle, purchaseTitle);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        // Sets both bar colors to the normal background, replacing the rocket
                        // color set in onViewCreated.
                        AppUtils.applyActivityBarColors(getActivity(), ColorRes.premium_tools_background,ColorRes.premium_tools_background);

                        stage = 3;

                        final RelativeLayout purchaseLayout = rootView.findViewById(ViewIds.premium_tools_purchase_container);

                        // Inflation runs off the main thread and its callback runs on the main
                        // thread. A tap at stage 3 before the callback arrives finds no content in
                        // animateChildrenOut.
                        androidx.asynclayoutinflater.view.AsyncLayoutInflater purchaseInflater = new androidx.asynclayoutinflater.view.AsyncLayoutInflater(getActivity());
                        int layoutId = ResourceIdsMain.premium_tools_purchase;

                        purchaseInflater.inflate(layoutId, null, (inflatedView, layoutId1, parent) -> {
                            // The layout is inflated without a parent, then added to the container
                            // filling its width and height.
                            purchaseLayout.addView(inflatedView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            final ConstraintLayout childrenLayout = purchaseLayout.findViewById(ViewIds.premium_tools_purchase_content);

                            // The first child is handled apart from the others and starts from an
                            // offset of 300 px above.
                            childrenLayout.getChildAt(0).animate().translationY(-300).setDuration(0).start();
                            childrenLayout.getChildAt(0).animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(400).start();

                            // Children after the first are staggered by (i - 1) * 50 ms, so child
                            // 1 starts at once and child 3 after 100 ms.
                            for (int i = 1; i < childrenLayout.getChildCount(); i++) {
                                View currentView = childrenLayout.getChildAt(i);

                                currentView.animate().translationY(rootView.getMeasuredHeight()).setDuration(0).start();
                                currentView.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(400).setStartDelay((i - 1) * 50).start();
                            }

                        });
                    }
                }
            }, 180);
        }
    }

    public final void showStatsDialog(final View rootView) {
        // Acts only at stage 3. Like showPurchaseDialog, it holds stage 0 during its 200 ms delay,
        // then moves to stage 4 and inflates the trial details.
        if (getActivity() != null && stage == 3) {
            stage = 0;

            final TextView animateTitle = rootView.findViewById(ViewIds.premium_tools_title);
            final String statsTitle = getResources().getString(StringIds.premium_tools_stats_heading);

            animateTextChange((TextViewCustom) animateTitle, statsTitle);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        stage = 4;

                        final RelativeLayout statsLayout = rootView.findViewById(ViewIds.premium_tools_stats_container);

                        statsLayout.removeAllViews();

                        androidx.asynclayoutinflater.view.AsyncLayoutInflater statsInflater = new androidx.asynclayoutinflater.view.AsyncLayoutInflater(getActivity());
                        int layoutId = ResourceIdsMain.premium_tools_stats;

                        statsInflater.inflate(layoutId, null, (inflatedView, layoutId1, parent) -> {
                            statsLayout.addView(inflatedView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                            final TextViewCustom statsSubtitle = inflatedView.findViewById(ViewIds.premium_tools_stats_title);
                            final TextViewCustom statsDescription = inflatedView.findViewById(ViewIds.premium_tools_stats_description);
                            final TextViewCustom statsSummary = inflatedView.findViewById(ViewIds.premium_tools_stats_date);
                            final LottieAnimationView statsGraphic = inflatedView.findViewById(ViewIds.premium_tools_stats_animation);

                            // These texts take the trial days, formatted price and months from the
                            // offer as format arguments.
                            statsSubtitle.setText(getResources().getString(StringIds.premium_tools_trial_days, String.valueOf(subscription.getTrialDays())));
                            statsDescription.setText(getResources().getString(StringIds.premium_tools_trial_terms, String.valueOf(subscription.getTrialDays()), String.valueOf(subscription.getFormattedPrice()), String.valueOf(subscription.getMonths())));
                            // The end date is the time from getTrueTimeMillis plus the trial
                            // length in ms. The L suffix keeps the product in long, so 30 days
                            // gives 2,592,000,000 without int overflow.
                            statsSummary.setText(getResources().getString(StringIds.premium_tools_trial_end, AppUtils.formatDate(AppUtils.getTrueTimeMillis() + subscription.getTrialDays() * 86400000L, "MMMM dd")));

                            // Without compact, the trial graphic is stopped instead of playing.
                            if(!compact){
                                statsGraphic.setRepeatCount(0);
                                statsGraphic.cancelAnimation();
                            }

                            // The inflated root is cast to ConstraintLayout. Children of rows with
                            // the row id wait i * 50 + ii * 50 ms, so the second child of a row at
                            // index 2 waits 150 ms; other children wait i * 50 ms.
                            for (int i = 0; i < ((ConstraintLayout) inflatedView).getChildCount(); i++) {
                                View currentView = ((ConstraintLayout) inflatedView).getChildAt(i);

                                if (currentView.getId() == ViewIds.premium_tools_stats_row) {
                                    for (int ii = 0; ii < ((LinearLayout) currentView).getChildCount(); ii++) {
                                        ((LinearLayout) currentView).getChildAt(ii).animate().translationY(rootView.getMeasuredHeight()).setDuration(0).start();
                                        ((LinearLayout) currentView).getChildAt(ii).animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(400).setStartDelay(i * 50 + ii * 50).start();
                                    }
                                }
                                else{
                                    currentView.animate().translationY(rootView.getMeasuredHeight()).setDuration(0).start();
                                    currentView.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(400).setStartDelay(i * 50).start();
                                }

                            }
                        });
                    }
                }
            }, 200);
        }
    }
    public abstract static class PlaceholderBase {
    }

    private PlaceholderBase resolveStub() {
        PlaceholderBase stubRefKey = null;

        return stubRefKey;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIdsMain.fragment_premium_tools, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Restores the orientation forced in onViewCreated and sets both bars to the normal
        // background, only while an activity is still attached.
        if (getActivity() != null){
            AppUtils.resetScreenOrientation(getActivity());
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.premium_tools_background,ColorRes.premium_tools_background);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_dashboard_tools");

        if (getView() != null) {
            // The root must be focusable and focused to receive key events for the back handler
            // below.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Acts only on key release, so one back press closes the screen once.
                    // Returning false leaves the event unconsumed.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            closeScreen();
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        // The trace covers view setup and is stopped at the end even when the activity is null.
        Trace trace = PerformanceTracer.startTrace("ReviewFragment");
        super.onViewCreated(rootView, savedInstanceState);

        if (getActivity() != null) {
            compact = AppPreferences.isAnimationsEnabled(getActivity());

            // Forces orientation value 1 when the screen_orientation resource differs from it;
            // onDestroy resets this.
            if (getResources().getInteger(IntegerIds.screen_orientation) != 1) {
                AppUtils.setScreenOrientation(getActivity(), 1);
            }
            // The bars start in the rocket color paired with the normal background;
            // showPurchaseDialog later sets both to the normal background.
            AppUtils.applyActivityBarColors(getActivity(), ColorRes.premium_tools_rocket_background,ColorRes.premium_tools_background);

            // The offer is looked up once and stored; later taps and the stats layout read this
            // field.
            subscription = SubscriptionManager.getInstance(getActivity()).getPurchaseByProductId("com.fel.one.subscription").getDetails().getBestOffer();

            final ConstraintLayout slideLayout = rootView.findViewById(ViewIds.premium_tools_slide_container);
            final TextView animateTitle = rootView.findViewById(ViewIds.premium_tools_title);
            final LottieAnimationView rocket = rootView.findViewById(ViewIds.premium_tools_animation);

            // The root starts on the normal background, and animateRocket swaps in the rocket
            // color on the first tap.
            rootView.findViewById(ViewIds.premium_tools_root).setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.premium_tools_background));

            // With compact set, the title, slide container and rocket animate to their laid-out
            // positions. Otherwise the rocket's Lottie animation is stopped so it stays still.
            if (compact) {
                animateTitle.animate().translationY(500).setDuration(0).start();
                animateTitle.animate().translationY(0).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
                slideLayout.animate().translationY(-800).setDuration(0).start();
                slideLayout.animate().translationY(0).setDuration(400).setInterpolator(new DecelerateInterpolator()).start();
                rocket.animate().translationY(1000).setDuration(0).start();
                rocket.animate().translationY(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                rocket.setRepeatCount(0);
                rocket.cancelAnimation();
            }

            AlphaTouchListener motivationTouchListener = new AlphaTouchListener(animateTitle, true);
            motivationTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                @Override
                public boolean onTouched(View v) {
                    // animateRocket must run before startTransition, because startTransition sets
                    // stage to 0 and animateRocket would then skip.
                    if (stage == 1) {
                        animateRocket(rootView);
                        startTransition(rootView);
                        return false;
                    }

                    // Checked on every tap after stage 1. If the price offer is unavailable, the
                    // flow stops at stage 3 or 4 and the range event is posted instead.
                    boolean hasPurchase = AppPreferences.isPriceOfferAvailable(getActivity(), subscription);

                    // At stage 0, while a transition runs, every branch falls through and nothing
                    // happens, since the final else acts only on stages 3 and 4.
                    if (stage == 2) {
                        animateSlideOut(rootView);
                        showPurchaseDialog(rootView, hasPurchase);
                    } else if (stage == 3 && hasPurchase) {
                        animateChildrenOut(rootView);
                        showStatsDialog(rootView);
                    } else if (stage == 4 && hasPurchase && !SubscriptionManager.getInstance(getActivity()).hasCrossCoursePurchase()) {
                        PlaceholderBase interstitialBannerExtended = resolveStub();
                        BillingManager2 billingController = new BillingManager2(getActivity());

                        // On a completed purchase, this screen is replaced by a new
                        // ToolsPagerFragment added to the dashboard container under a tag ending
                        // in the tools id, and a trial-end notification is scheduled.
                        billingController.setPurchaseListener(new BillingManager2.PurchaseUpdateListener() {
                            @Override
                            public void onPurchase(Purchase purchase) {
                                if (getActivity() != null) {
                                    AppUtils.replaceFragmentAnimated(getActivity(), PremiumToolsFragment.this);
                                    FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                                    Fragment fragment = new ToolsPagerFragment();

                                    // commitAllowingStateLoss lets the transaction commit even if
                                    // the activity state was saved before the billing callback
                                    // arrived.
                                    fragmentManager.beginTransaction().add(ViewIds.dashboard_container, fragment, "dash_bottom_fragment_" + ViewIds.dashboard_tools).commitAllowingStateLoss();

                                    new AlarmScheduler().scheduleTrialEndNotification(getActivity());
                                }
                            }

                            @Override
                            public void onBillingResult(com.android.billingclient.api.BillingResult billingResult) {
                                getActivity();
                            }
                        });

                        // Sign-in and the subscription flow start here, and results come back
                        // through the listener above.
                        billingController.signInAndLaunchSubscription(getActivity(), subscription);

                    } else {
                        if (stage == 3 || stage == 4) {
                            // Reached at stage 3 or 4 when the offer is unavailable, or at stage 4
                            // when a cross-course purchase already exists.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(3, 3));
                        }
                    }

                    return false;
                }
            });
        }
        trace.stop();
    }

}
