/*
 * Shows the end-of-game streak screen. After the list's first layout pass it loads a week of study
 * durations, then fills a horizontal seven-column list, the streak number and a day label, and
 * replaces a looping loading animation. The arguments read in onViewCreated (app id, game type,
 * showGoal, seeStats) decide where onBackRequested navigates. That method is reached from the
 * button touch, from the hardware back key set up in onResume, and from an EditSlot event with
 * slot index 4. The event arrives over EventBus while the fragment sits between onStart
 * registration and onStop unregistration.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.dashboard2.TextItemAdapter;
import app.games.model.RangeInfo;
import app.model3.EditSlot;
import app.progress.StudyTimeTracker;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.SpeedyLinearLayoutManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the user's streak with a row of seven day items in a {@link RecyclerView}; a Lottie
 * loading animation is shown while the data is loading.
 */
public class EndGameStreakFragment extends Fragment
{
    /**
     * Read from "AppID", defaulting to 2 when the key is absent; only the value 1 selects the
     * first branch of onBackRequested.
     */
    public int appId;
    public boolean showGoal;
    public boolean seeStats;
    /**
     * Checked against 1 when appId is 1, and against 13 otherwise; stays 0 when the key is
     * missing.
     */
    public int gameType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.O1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Returns early when the fragment is detached, before any resources or arguments are
        // touched.
        if (getContext() == null)
        {
            return;
        }

        // Without an arguments bundle the fields keep their Java defaults (0 and false), so appId
        // 0 sends back navigation through the non-1 branch.
        if (getArguments() != null)
        {
            appId = getArguments().getInt("AppID", 2);
            gameType = getArguments().getInt("gameType");
            showGoal = getArguments().getBoolean("showGoal", false);
            seeStats = getArguments().getBoolean("seeStats", false);
        }

        RecyclerView recyclerView = view.findViewById(ViewIds.Ug);
        View streakBtn = view.findViewById(ViewIds.N2);
        TextView streakNumberTxt = view.findViewById(ViewIds.Nk);
        TextView streakDayTxt = view.findViewById(ViewIds.Kk);
        LottieAnimationView alphaAnimationView = view.findViewById(ViewIds.ug);

        // The loading animation asset is picked by whether dark mode is enabled.
        alphaAnimationView.setAnimation(AppUtils.isDarkModeEnabled(getContext()) ? "loading_data_general_dark.json" : "loading_data_general.json");
        alphaAnimationView.playAnimation();

        alphaAnimationView.setVisibility(View.VISIBLE);
        alphaAnimationView.animate().alpha(1.0f).setDuration(350).start();

        recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(getContext(), SpeedyLinearLayoutManager.HORIZONTAL, false));
        // Shows a count of "0" as a placeholder until the durations arrive and the label is
        // replaced.
        streakDayTxt.setText(getResources().getString(ResourceIds2.Ak, "0"));

        // The list width is only known after layout, so item sizing and data loading wait for the
        // first global layout pass.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Remove the listener to prevent continuous calls
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Get the width of the RecyclerView
                int recyclerViewWidth = recyclerView.getMeasuredWidth();

                // Calculate the width for each of the seven items based on the RecyclerView width
                int itemWidth = recyclerViewWidth / 7;

                // Integer division drops the remainder: a 1080 px wide list gives 154 px per item,
                // leaving 2 px unused.
                StudyTimeTracker studyTimeTracker = new StudyTimeTracker();
                studyTimeTracker.setListener(new StudyTimeTracker.DurationListener()
                {
                    @Override
                    public void onDurationsLoaded(ArrayList durationMap)
                    {
                        // The callback can arrive after the fragment has been detached; in that
                        // case nothing is updated.
                        if (getContext() != null)
                        {
                            StudyTimeTracker myStudyTimeTracker = new StudyTimeTracker();
                            // Element 1 of the array returned by getStreak is the number shown.
                            int streakCount = myStudyTimeTracker.getStreak(getContext(), AppUtils.getStoredLanguageId(getContext()))[1];
                            streakNumberTxt.setText(String.valueOf(streakCount));
                            // Uses Bk when the count is exactly 1 and Ak otherwise; both are
                            // formatted with the count.
                            streakDayTxt.setText(getResources().getString(streakCount == 1 ? ResourceIds2.Bk : ResourceIds2.Ak, String.valueOf(streakCount)));

                            alphaAnimationView.cancelAnimation();
                            alphaAnimationView.setVisibility(View.GONE);
                            alphaAnimationView.animate().alpha(0.0f).setDuration(350).start();

                            TextItemAdapter adapter;
                            // The flag passed here is true only when the view is created fresh,
                            // not when it is recreated from saved state.
                            adapter = new TextItemAdapter(getContext(), durationMap, itemWidth, savedInstanceState == null, true);
                            recyclerView.setAdapter(adapter);
                            // Suppressing layout freezes the list so the seven sized items are not
                            // laid out or scrolled again until suppression is lifted.
                            recyclerView.suppressLayout(true);
                        }
                    }
                });
                // The listener is attached before loadWeek is called, so it is already in place
                // when loading starts.
                studyTimeTracker.loadWeek(getContext());
            }
        });

        // The touch runs the same back navigation as the hardware back key and returns false after
        // navigating.
        new AlphaTouchListener(streakBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {
                onBackRequested();
                return false;
            }
        });
    }

    /**
     * Gives code that holds a fragment reference a way to trigger the private back handling.
     */
    public static void onBackRequested(EndGameStreakFragment fragment)
    {
        fragment.onBackRequested();
    }

    /**
     * With appId 1, an AbcActivity host with gameType 1 moves to the next game and a RulesActivity
     * host advances the game. Any other host has this fragment replaced, and the cast assumes that
     * host is a FragmentActivity.
     */
    private void onBackRequested()
    {
        if (appId == 1)
        {
            if (gameType == 1 && getContext() instanceof AbcActivity)
            {
                ((AbcActivity) getContext()).goToNextGame(-1, 0L);
            }
            else if (getContext() instanceof RulesActivity)
            {
                ((RulesActivity) getContext()).advanceGame(-1, 0L);
            }
            else
            {
                FragmentActivity activity = (FragmentActivity) getContext();
                AppUtils.replaceFragmentAnimated(activity, this);
            }
        }
        else
        {
            // For other app ids, gameType 13 either opens the goal screen or finishes the host;
            // every other gameType opens screen 24 or replaces the fragment.
            if (gameType == 13)
            {
                if (getContext() instanceof wpActivity)
                {
                    if (showGoal)
                    {
                        Bundle arguments = new Bundle();
                        // Carries seeStats on to the goal screen under the same key.
                        arguments.putBoolean("seeStats", seeStats);

                        ((wpActivity) getContext()).openNewFragment(appId, 31, -1, 1, true, arguments);
                    }
                    else
                    {
                        ((wpActivity) getContext()).finishWithAnimation();

                        if (seeStats)
                        {
                            // Posts RangeInfo(36) 150 ms after finishing, on a Handler bound to
                            // the calling thread's looper.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    EventBus.getDefault().post(new RangeInfo(36));
                                }
                            }, 150);
                        }
                    }
                }
                else if (getContext() instanceof AbstractActivity)
                {
                    ((AbstractActivity) getContext()).finishWithAnimation();
                }
            }
            else
            {
                if (getContext() instanceof wpActivity)
                {
                    ((wpActivity) getContext()).openScreen(appId, 24, -1, 1, true);
                }
                else
                {
                    FragmentActivity activity = (FragmentActivity) getContext();
                    AppUtils.replaceFragmentAnimated(activity, this);
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when it is not already registered.
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_streak");

        // Handle back button on the fragment
        if (getView() != null)
        {
            // The view must be focusable and focused for its key listener to receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Acting only on ACTION_UP makes one press navigate once, and returning true
                    // consumes the key so default back handling does not also run.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        onBackRequested();

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Delivered on the main thread; only slot index 4 triggers back navigation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event)
    {
        if (event != null)
        {
            if (event.getSlotIndex() == 4)
            {
                onBackRequested();
            }
        }
    }
}
