/*
 * Shows the placement test result as a star count with an animated progress bar, then sends the
 * user onward. Each onResume re-reads the difficulty from PlacementTest and whether the stored
 * language has an active course subscription. These go into starCount and hasCourses, which the
 * card tap handler and the ad click callback both use to choose the next page. When the course
 * list is shown, it is added to the activity's main container, and the onboarding page change
 * follows 500 ms later.
 */
package onboarding;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import achievements.AlphaTouchListener;
import achievements.PlacementTest;

import androidx.cardview.widget.CardView;

import app.courses.ui.LevelsFragment2;
import app.progress.SubscriptionManager;
import app.resources.AnimRes;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.fragments.startup.data.PartialOverlayView;
import com.norvotix.utils.AppUtils;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

public class PlacementResultFragment extends OnboardingBaseFragment {

    /**
     * Difficulty from PlacementTest. A value of 1 selects the level-one texts and routing.
     */
    public int starCount;
    /**
     * True when the subscription manager reports the stored language's course as active.
     */
    public boolean hasCourses;

    /**
     * The inflated layout is kept so that bindContent can find views when called from onResume.
     */
    public View rootView;

    /**
     * Copies the animator's current float value into the overlay's fraction on each update.
     */
    public static void updateOverlayFraction(PartialOverlayView overlayView, ValueAnimator valueAnimator) {
        float newFraction = (float) valueAnimator.getAnimatedValue();
        overlayView.setFraction(newFraction);
    }

    @Override
    public void trackScreen() {
        // The stored counter picks the page id: 805 when it is 1, otherwise 825.
        int pageId = AppUtils.getStoredCounter(getActivity()) == 1 ? 805 : 825;
        AdConfig config = new AdConfig(
                "screen_onb_placement_end",
                ResourceIds.onboardingIcon,
                pageId,
                null,
                getString(ResourceIds2.resultButtonLabel)
        );

        config.setClickCallback(new ClickCallback() {
            @Override
            public void onClick(View view) {

                // Routing for the ad button. A one-star result goes to page 26, or 28 when the
                // counter is not 1. Otherwise subscribers see the course list and then page 26 or
                // 28, and everyone else goes to page 25 or 27.
                if (starCount == 1) {
                    listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 26 : 28);
                } else if (hasCourses) {
                    //show courses list
                    openCourses();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 26 : 28);
                        }
                    }, 500);
                } else {
                    listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 25 : 27);
                }
            }
        });

        listener.showAd(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIdsMain.fragmentPlacementResult, container, false);
        return rootView;
    }

    @Override
    public void onResume() {
        // Content is bound before super.onResume and again on every resume, so the fields follow
        // the latest test result and subscription state.
        bindContent();
        super.onResume();
    }

    public void bindContent() {
        starCount = PlacementTest.getInstance(getActivity()).getDifficulty();

        hasCourses = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(AppUtils.getStoredLanguageId(getActivity()));

        TextView title = rootView.findViewById(ViewIds.resultTitleText);
        String stars = String.valueOf(starCount);
        // The star count is passed as text into an HTML format string, so markup in the resource
        // shows as styled text.
        title.setText(Html.fromHtml(getString(ResourceIds2.resultTitleFormat, stars), Html.FROM_HTML_MODE_LEGACY));

        TextView subtitle = rootView.findViewById(ViewIds.resultSubtitleText);

        // A one-star result uses a fixed subtitle, and any other count is formatted into an HTML
        // subtitle.
        if (starCount == 1)
            subtitle.setText(getString(ResourceIds2.resultSubtitleLevelOne));
        else
            subtitle.setText(Html.fromHtml(getString(ResourceIds2.resultSubtitleFormat, stars), Html.FROM_HTML_MODE_LEGACY));

        CardView cardView = rootView.findViewById(ViewIds.continueCard);
        new AlphaTouchListener(cardView, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View v) {

                if (listener != null) {
                    // Routing for the card. With one star, subscribers see the course list and
                    // then page 26 or 28, and others go to page 25 or 27. With more stars the card
                    // goes to page 26 or 28 without checking hasCourses. The first page of each
                    // pair is used when the counter is 1.
                    if (starCount == 1) {
                        if (hasCourses) {
                            //show courses list
                            openCourses();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 26 : 28);
                                }
                            }, 500);
                        } else {
                            listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 25 : 27);
                        }
                    } else {
                        listener.openPage(AppUtils.getStoredCounter(getActivity()) == 1 ? 26 : 28);
                    }
                }

                return false;
            }
        });

        cardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.cardBackground));

        TextView cardTitle = cardView.findViewById(ViewIds.buttonText);
        // The card label, like the subtitle, switches to its level-one text when starCount is 1.
        cardTitle.setText(getString(starCount == 1 ? ResourceIds2.resultCardTextLevelOne : ResourceIds2.resultCardText));
        cardTitle.setTextColor(androidx.core.content.ContextCompat.getColor(getActivity(), ColorRes.cardText));

        PartialOverlayView overlayView = rootView.findViewById(ViewIds.progressOverlay);
        // Both bitmaps are decoded from resources on each bind and passed to the overlay view.
        Bitmap background = BitmapFactory.decodeResource(getResources(), ResourceIds.progressBackground);
        Bitmap overlay = BitmapFactory.decodeResource(getResources(), ResourceIds.progressForeground);
        overlayView.setImages(background, overlay);

        // The target is 8.9 percent per star plus 3.3 percent. For example, 3 stars give (26.7 +
        // 3.3) / 100 = 0.30, and 1 star gives 0.122.
        float fraction = (float) ((starCount * 8.9 + 3.3) / 100.0);

        // Animates the fraction from 0 to the target over 1000 ms, starting from 0 again on each
        // resume.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, fraction);
        animator.setDuration(1000);
        animator.addUpdateListener(valueAnimator -> updateOverlayFraction(overlayView, valueAnimator));
        animator.start();
    }

    private void openCourses() {
        if (getActivity() != null) {
            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();

            // Custom animations apply only to operations added after this call, so the call must
            // come before add.
            transaction.setCustomAnimations(AnimRes.enterAnim, AnimRes.exitAnim);

            LevelsFragment2 fragment = LevelsFragment2.newInstance(AppUtils.getStoredLanguageId(getActivity()), 2, false, true);
            // The list is added on top of the main container under a tag instead of replacing it,
            // so the current screen stays underneath.
            transaction.add(ViewIds.mainContainer, fragment, "courses_all_list_fragment").commit();
        }
    }
}
