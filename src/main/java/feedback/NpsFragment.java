/*
 * Runs the NPS survey as a ViewPager2 of four pages. Pages change through the action card, the
 * back key and the FeedbackEvent messages the pages post on the EventBus, not through swipes. The
 * mark and the comment text arrive through events, and feedbackGiven gates the action card so each
 * step needs input first. After the comment step the result page is shown. The report is sent at
 * once, or, for marks at or above the remote-config offer score, deferred until the view is
 * destroyed. Every exit goes through finishWithResult, which returns the mark as the activity
 * result code.
 */
package feedback;

import achievements.RemoteConfigReader;
import achievements.ScreenTracker;

import com.google.firebase.functions.FirebaseFunctions;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import app.resources.StringIds;
import app.resources.ViewIds;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NpsFragment extends Fragment {

    public CardView actionCard;
    public ViewPager2 pager;
    public TextView titleText;
    /**
     * Score from the scale page, 0 to 10, or -1 until one is picked; it is also the activity
     * result code.
     */
    public int mark = -1;
    /**
     * Set when sending the report is deferred; onDestroyView sends it then.
     */
    public boolean reportPending = false;
    public boolean finishOnResume = false;
    public String feedbackText = null;
    /**
     * Gates the action card: true once a mark is picked, reset on entering the comment page, and
     * true again only while the comment text is non-empty.
     */
    public boolean feedbackGiven = false;

    public NpsFragment() {
        // Required empty public constructor
    }

    /**
     * Binds the pager, title and action card from a freshly inflated layout. It runs from
     * onViewCreated and again after a configuration change, so the listeners and the adapter are
     * rebuilt each time.
     */
    private void setupViews(View view){
        pager = view.findViewById(ViewIds.npsPager);

        // Swiping between pages is off, so pages change only through setCurrentItem; touches on
        // the pager drive the drag-to-dismiss below.
        pager.setUserInputEnabled(false);
        pager.setOnTouchListener(new View.OnTouchListener() {

            // startY is the pager's resting Y and is kept across gestures; touchOffset keeps the
            // finger's distance from the pager's top so the pager follows without jumping.
            float startY = 0, touchOffset = 0, endY;
            boolean startRecorded = false;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The choice page swallows the gesture, so that page cannot be dragged away.
                if (pager.getCurrentItem() == 1)
                    return true;

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Recorded only on the first touch, so a later touch that starts
                        // mid-animation does not shift the resting position.
                        if (!startRecorded) {
                            startY = pager.getY();
                            startRecorded = true;
                        }

                        touchOffset = pager.getY() - event.getRawY();

                        break;

                    case MotionEvent.ACTION_MOVE:

                        float newY = event.getRawY() + touchOffset;

                        // Only downward drags move the pager; a finger above the resting position
                        // leaves it in place.
                        if (newY > startY) {
                            pager.animate()
                                    .x(pager.getX())
                                    .y(newY)
                                    .setDuration(0)
                                    .start();
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        endY = pager.getY();

                        // The pager is dismissed once dragged past half its height. With startY 0
                        // and height 800, a release at Y 450 slides it out, while a release at 390
                        // springs it back over 240 ms.
                        if (endY > startY + (pager.getHeight() / 2f)) {
                            pager.animate()
                                    .x(pager.getX())
                                    .y(startY + pager.getHeight())
                                    .setDuration(75)
                                    .start();

                            // The finish runs after 50 ms, before the 75 ms slide has completed.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithResult();
                                }
                            }, 50);
                        } else {
                            pager.animate()
                                    .x(pager.getX())
                                    .y(startY)
                                    .setDuration(240)
                                    .setInterpolator(new FastOutSlowInInterpolator())
                                    .start();
                        }

                        break;
                }

                return true;
            }

        });

        // The adapter is attached only while an activity exists; it receives the current mark and
        // comment so rebuilt pages show them.
        if (getActivity()!=null) pager.setAdapter(new FeedbackPagerAdapter(getActivity(), mark, feedbackText));

        titleText = view.findViewById(ViewIds.npsTitle);
        actionCard = view.findViewById(ViewIds.npsActionCard);

        actionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing until input is given: a mark on page 0, or non-empty text on
                // page 2.
                if (!feedbackGiven)
                    return;

                switch (pager.getCurrentItem()) {
                    case 0:
                        // Leaving the scale page stores survey preference value 1 and hides the
                        // card, since the choice page posts its own events.
                        AppPreferences.setShowSurvey(getActivity(), 1);
                        pager.setCurrentItem(1, true);
                        actionCard.setVisibility(View.GONE);
                        break;

                    case 1:

                        break;

                    case 2:
                        // The keyboard is hidden first, and the switch to the result page runs 250
                        // ms later.
                        AppUtils.hideKeyboardFromActivity(getActivity());

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (actionCard != null) {
                                    actionCard.setVisibility(View.VISIBLE);
                                    // Marks above 8, that is 9 or 10, get the high-mark title; 0
                                    // to 8 get the low-mark one.
                                    titleText.setText(mark > 8 ? getResources().getString(StringIds.npsTitleHighMark) : getResources().getString(StringIds.npsTitleLowMark));
                                }
                                pager.setCurrentItem(3, true);

                                // The in-app review flag is set only for 9 or 10; ResultFragment
                                // reads it to choose its close button, image and text.
                                if (mark > 8)
                                    AppPreferences.setNeedShowGoogleInAppReview(getActivity(), true);

                                // Example: with an offer score of 7, a mark of 8 defers the report
                                // to onDestroyView, while a mark of 5 sends it now; either way
                                // rated is false.
                                if (mark >= new RemoteConfigReader().getNpsOfferScore(getActivity()))
                                    reportPending = true;
                                else sendReport(false);
                            }
                        }, 250);
                        break;

                    case 3:
                        // The result page's card closes the survey, calling markFirstRunTime first
                        // for marks of 9 or 10.
                        if (getActivity() != null) {
                            if (mark > 8)
                                AppUtils.markFirstRunTime(getActivity());
                            finishWithResult();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Sets the mark as the result code, then closes through AbstractActivity's animated finish
     * when available or a plain finish otherwise. Nothing happens once the fragment is detached.
     */
    private void finishWithResult(){
        if (getActivity()!=null){
            getActivity().setResult(mark);
            if (getActivity() instanceof AbstractActivity)
                ((AbstractActivity) getActivity()).finishWithAnimation();
            else getActivity().finish();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the view for the new configuration while keeping what is visible. The current
        // page, card visibility and title are read before the old views are removed, then
        // reapplied after setupViews has attached the new layout.
        try {
            AppUtils.hideKeyboardFromActivity(getActivity());
            int currentPage = pager.getCurrentItem();
            int visibility = actionCard.getVisibility();
            String remainTitle = titleText.getText().toString();

            ViewGroup viewGroup = (ViewGroup) getView();
            if (getActivity() != null && viewGroup != null) {
                viewGroup.removeAllViewsInLayout();
                View orientedView = onCreateView(getActivity().getLayoutInflater(), viewGroup, null);

                // The new adapter recreates every page, so the scale is preselected with mark and
                // the comment page is refilled with feedbackText.
                setupViews(orientedView);

                viewGroup.addView(orientedView);

                pager.setCurrentItem(currentPage, false);
                actionCard.setVisibility(visibility);
                titleText.setText(remainTitle);
            }
        } catch (NullPointerException ex) {
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentNps, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus rejects registering the same subscriber twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the fragment is stopped are not delivered to it.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A report deferred on the comment step is sent when the view goes away, still with rated
        // false.
        if (reportPending)
            sendReport(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        new ScreenTracker().logScreenView(getActivity(), "screen_nps_screen");

        // If finishOnResume is set, the survey closes on return; otherwise the back-key handler is
        // installed again, since it depends on the root view holding focus.
        if (finishOnResume) {
            finishWithResult();
        } else setupBackKey();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FeedbackEvent event) {
        if (event != null) {
            switch (event.getCode()) {
                case 1: //Mark value selected
                    feedbackGiven = true;
                    // The text is the scale index as a decimal string, so the mark is 0 to 10.
                    mark = Integer.valueOf(event.getText());

                    if (actionCard != null) {
                        actionCard.setVisibility(View.VISIBLE);
                        if (getActivity() != null)
                            actionCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), ColorRes.actionEnabled));
                    }
                    break;

                case 2: //Go to choice page
                    pager.setCurrentItem(1, true);
                    titleText.setText(getResources().getString(StringIds.npsTitleDefault));
                    if (actionCard != null)
                        actionCard.setVisibility(View.GONE);
                    break;

                case 3: //Go to comment page
                    // Entering the comment page resets feedbackGiven and greys the card, so the
                    // card ignores clicks until code 5 delivers non-empty text.
                    feedbackGiven = false;
                    pager.setCurrentItem(2, true);

                    if (actionCard != null)
                        actionCard.setVisibility(View.VISIBLE);

                    titleText.setText(getResources().getString(StringIds.npsTitleComment));

                    if (getActivity() != null)
                        actionCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), ColorRes.actionDisabled));
                    break;

                case 4:
                    // Code 4 jumps to the result page without the title, review flag or report
                    // handling of the card's comment step.
                    pager.setCurrentItem(3, true);
                    break;

                case 5: //Set feedback value
                    feedbackText = event.getText();

                    if (getActivity()!=null){
                        // Clearing the text back to empty greys the card again and blocks its
                        // click.
                        feedbackGiven = (feedbackText != null && !feedbackText.isEmpty());
                        actionCard.setCardBackgroundColor(ContextCompat.getColor(getActivity(), feedbackGiven ? ColorRes.actionEnabled : ColorRes.actionDisabled));
                    }
                    break;

                case 6: //Finish
                    finishWithResult();
                    break;

                case 7: //enable back key
                    setupBackKey();
                    break;
            }
        }
    }

    /**
     * Calls the REPORT_nps_report callable function with platform, package name, mark, comment
     * text (possibly null) and the rated flag. Nothing waits on the returned task, and nothing is
     * sent once the fragment is detached.
     */
    public final void sendReport(boolean isRated) {
        // Sends the NPS result to the report function
        if (getActivity() != null){
            String packageName = getActivity().getPackageName();

            HashMap<String, Object> map = new HashMap<>();
            map.put("platform", 1);
            map.put("package", packageName);
            map.put("mark", mark);
            map.put("feedback", feedbackText);
            map.put("rated", isRated);

            FirebaseFunctions.getInstance().getHttpsCallable("REPORT_nps_report").call(map);
        }

    }

    public final void setupBackKey() {
        // The key listener fires only while the root view has focus, so the view is made focusable
        // in touch mode and focused first; without a view, nothing is installed.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey( View v, int keyCode, KeyEvent event )
                {
                    // Only the release of Back is handled and consumed; other key events return
                    // false and pass on.
                    if( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        // Back walks the pages in reverse. Choice returns to the scale with the
                        // card shown, comment returns to choice with the card hidden, and scale or
                        // result closes the survey.
                        switch (pager.getCurrentItem()){
                            case 0:
                                finishWithResult();
                                break;

                            case 1:
                                actionCard.setVisibility(View.VISIBLE);
                                pager.setCurrentItem(0, true);
                                titleText.setText(getResources().getString(StringIds.npsTitleDefault));
                                break;

                            case 2:
                                actionCard.setVisibility(View.GONE);
                                pager.setCurrentItem(1, true);
                                break;

                            case 3:
                                finishWithResult();
                                break;
                        }

                        return true;
                    }
                    return false;
                }
            } );
        }
    }
}
