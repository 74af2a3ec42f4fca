/*
 * Shows the screen that follows a finished subtopic. It reads topic, subtopic and colour theme
 * from the arguments, then shows a themed background, the topic icon and the subtopic name. One
 * button, visible only when the app mode is non-zero, replaces this fragment with an
 * EndGameFragment for game 29. The other asks the host wpActivity to open fragment 33 or 23
 * depending on the game-loop setting. The back key and an EditSlot event with slot index 4 both
 * call openSubtopicGame; EventBus registration runs from onStart to onStop.
 */
package app.endgame;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;
import app.game.WordGameFragment;
import app.model3.EditSlot;
import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This screen is shown after the subcategory is finished
 */
public class EndGameSubtopicFragment extends WordGameFragment
{
    public int subtopicId;
    public int topicId;
    public int colorTheme;
    /**
     * Captured in onViewCreated and later used by the touch callbacks for settings lookups and the
     * host cast.
     */
    public Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(ResourceIdsMain.Q1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        context = getContext();

        if (context == null)
        {
            return;
        }

        ImageView icon = view.findViewById(ViewIds.Zk);
        TextView subtopicName = view.findViewById(ViewIds.al);
        LinearLayout selectSubtopicBtn = view.findViewById(ViewIds.Xi);
        LinearLayout practiceSubtopicBtn = view.findViewById(ViewIds.N2);
        ImageView background = view.findViewById(ViewIds.og);

        // The select button is shown only when getAppMode returns something other than 0.
        selectSubtopicBtn.setVisibility(AppUtils.getAppMode(context) != 0 ? View.VISIBLE : View.GONE);

        // Missing keys default to 0. These reads must come before the background and icon lookups
        // below, which depend on colorTheme and topicId.
        if (getArguments() != null)
        {
            subtopicId = getArguments().getInt("SubtopicID", 0);
            topicId = getArguments().getInt("TopicID", 0);
            colorTheme = getArguments().getInt("colorTheme", 0);
        }

        background.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), getThemeBackgroundRes()));
        icon.setImageResource(getTopicIconRes(topicId));

        // Only element 1 of the returned array is displayed.
        String[] names = AppUtils.getTopicAndSubtopicNames(getContext(), appId, topicId, subtopicId, AppUtils.getLanguageId(getContext()));
        subtopicName.setText(names[1]);

        new AlphaTouchListener(selectSubtopicBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {
                // Builds an EndGameFragment for game 29 with the same topic, subtopic, app id and
                // theme.
                EndGameFragment fragment = new EndGameFragment();

                Bundle arguments = new Bundle();
                arguments.putInt("GameID", 29);
                arguments.putInt("TopicID", topicId);
                arguments.putInt("SubtopicID", subtopicId);
                arguments.putInt("AppID", appId);
                arguments.putInt("colorTheme", colorTheme);
                fragment.setArguments(arguments);

                // Assumes the host is an AbstractActivity.
                FragmentManager fragmentManager = ((AbstractActivity) context).getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(AnimRes.v, AnimRes.z);
                // commitAllowingStateLoss lets the replace go through even after the host has
                // saved its state; the transaction is then not restored if the activity is
                // recreated.
                transaction.replace(ViewIds.Bf, fragment).commitAllowingStateLoss();

                return false;
            }
        });

        new AlphaTouchListener(practiceSubtopicBtn, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View view)
            {
                // The game-loop setting decides whether fragment 33 or 23 is opened.
                if (AppUtils.isGameLoopEnabled(context))
                {
                    ((wpActivity) activityRef.get()).openFragment(33, 1);
                }
                else
                {
                    ((wpActivity) activityRef.get()).openFragment(23, 1);
                }
                return false;
            }
        });
    }

    /**
     * Shared by the back key and the slot-4 EditSlot event; it asks the host to open screen 24 for
     * this appId.
     */
    private void openSubtopicGame()
    {
        ((wpActivity) activityRef.get()).openScreen(appId, 24, -1, 1, true);
    }

    /**
     * Looks icons up by name. With appId 2 and topicId 5 the name is "d_words_top_5", and appId 3
     * uses the "d_ph_top_" prefix. Any other appId, or a detached fragment, returns L2.
     */
    private int getTopicIconRes(int topicId)
    {
        if (getContext() == null)
        {
            return ResourceIds.L2;
        }

        if (appId == 2)
        {
            return AppUtils.getDrawableIdOrDefault(getContext(), "d_words_top_" + topicId);
        }
        else if (appId == 3)
        {
            return AppUtils.getDrawableIdOrDefault(getContext(), "d_ph_top_" + topicId);
        }

        return ResourceIds.L2;
    }

    /**
     * Themes 1 to 6 each map to their own background, and 0 or any out-of-range value falls back
     * to the theme-1 background.
     */
    public final int getThemeBackgroundRes()
    {
        switch (colorTheme)
        {
            case 1:
                return ResourceIds.F1;
            case 2:
                return ResourceIds.G1;
            case 3:
                return ResourceIds.H1;
            case 4:
                return ResourceIds.I1;
            case 5:
                return ResourceIds.J1;
            case 6:
                return ResourceIds.K1;
        }

        return ResourceIds.F1;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Registration is guarded because EventBus throws on a second registration of the same
        // subscriber.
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
        new ScreenTracker().logScreenView(getActivity(), "screen_end_game_subtopic");

        // Handle back button on the fragment
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Acts only on ACTION_UP of the back key and consumes it, so the default back
                    // handling does not run as well.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        openSubtopicGame();

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EditSlot event)
    {
        if (event != null)
        {
            // Only slot index 4 leads back to the subtopic game.
            if (event.getSlotIndex() == 4)
            {
                openSubtopicGame();
            }
        }
    }
}
