/*
 * Shows the in-game menu overlay and tears it down again. onViewCreated reads the game arguments
 * and pauses the host activity. It also hides the tutorial hand, fills the flower and bee counters
 * and chooses which counter panels stay visible. It then calls setupViews, which looks up the
 * container views, starts the reveal and overlay animations and builds the option rows. Pressing
 * back or tapping the close area both lead to showMenuAndExit. That method unpauses the activity,
 * posts an event, plays the animations in reverse and removes the top fragment after 260 ms. It
 * does nothing past the unpause until setupViews has assigned the container views.
 */
package app.endgame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import adapters.OptionsAdapter;
import app.anim.CircularRevealHelper;
import app.model3.EditSlot;
import app.progress.HintsRepository;
import app.resources.res.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import game.model.ListItem;
import app.tutorial.HandHintView;
import org.greenrobot.eventbus.EventBus;
import animation.AnimDirection;
import animation.AnimationKit;
import animation.AnimationOptions;

import java.util.ArrayList;
import java.util.List;

public class GameMenuFragment extends Fragment {

    /**
     * rootView is assigned in onViewCreated; the three containers below are assigned in
     * setupViews, and showMenuAndExit returns early while any of them is still null.
     */
    public View rootView;
    public RelativeLayout closeLayout, overlayLayout;
    public LinearLayout menuContainer;

    /**
     * These keep their defaults when the fragment has no arguments bundle.
     */
    public int appId = 0;
    public int gameId = 0;
    public int gameTypeFlag = 0;
    public int circleGameId = 0;
    public int wpId = 0;
    public String topicTitle = "";
    public String subtopicTitle = "";

    /**
     * Counts for the current round, shown beside the stored totals from HintsRepository.
     */
    public int flowers, bees;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(LayoutIds.fragment_camemu_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The view must be focusable and focused to receive key events, or the back-key
            // listener below never fires.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Only the release of back is consumed, so one press triggers one exit; the
                    // ACTION_DOWN returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            requestExit();
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        rootView = v;

        if (getActivity() != null) {

            if (getArguments() != null) {
                Bundle arguments = this.getArguments();
                appId = arguments.getInt("AppID");
                gameId = arguments.getInt("GameID");
                // Falls back to gameId when no "CircleGameID" is given.
                circleGameId = arguments.getInt("CircleGameID", gameId);
                gameTypeFlag = arguments.getInt("gameTypeFlag");
                // Bundle.getString returns null for a missing key, so these titles can become null
                // rather than keep "".
                topicTitle = arguments.getString("TopicTitleGame");
                subtopicTitle = arguments.getString("SubtopicTitleGame");
                wpId = arguments.getInt("wpID", 0);
                flowers = arguments.getInt("Flowers", 0);
                bees = arguments.getInt("Bees", 0);
            }

            // The activity stays paused while the menu is open; showMenuAndExit sets it back to
            // false.
            if (getActivity() instanceof AbstractActivity) {
                ((AbstractActivity) getActivity()).setVocabularPaused(true);
            }

            View parent = getActivity().findViewById(android.R.id.content);
            if (parent != null) {
                // The hand hint is found by tag anywhere under the activity content view, not
                // inside this fragment.
                View handView = parent.findViewWithTag("hand_parent_view");
                if (handView instanceof HandHintView) {
                    ((HandHintView) handView).hideHand(false);
                }
            }

            // data[0] pairs with flowers and data[1] with bees in the visibility rules below.
            int[] data = AppUtils.computeCounts(getContext(), appId, circleGameId, gameId, wpId, "word", 1);
            // Level category decides which panel disappears: 0 hides the flowers filter, 1 the bee
            // filter, 2 the flowers block.
            int levelId = AppUtils.getLevelCategory(gameId);

            View flowersConstrLayout = v.findViewById(ViewIds.flowersvisibility);
            View ResultConstrLayout = v.findViewById(ViewIds.resultvisibility);

            TextView tvFlowers = v.findViewById(ViewIds.flowersround);
            TextView tvBee = v.findViewById(ViewIds.beeround);

            View ResultConestructor = v.findViewById(ViewIds.swipernumbers);

            View resultFilterLayout = v.findViewById(ViewIds.resultlayout);
            View beefilterLayout = v.findViewById(ViewIds.beelayout);
            View flowersfilterLayout = v.findViewById(ViewIds.flowerslayout);

            TextView tvFlowersTotal = v.findViewById(ViewIds.flowerstotal);
            TextView tvBeeTotal = v.findViewById(ViewIds.beetotal);

            HintsRepository repo = new HintsRepository();
            int[] counters = repo.loadHints(getContext());

            tvFlowers.setText(String.valueOf(flowers));
            tvBee.setText(String.valueOf(bees));

            tvFlowersTotal.setText(String.valueOf(counters[0]));
            tvBeeTotal.setText(String.valueOf(counters[1]));

            // With data {0, 0} and no flowers or bees, the result panel is removed and the flowers
            // panel is stretched to full width at ratio 2:0.7.
            boolean hasCounters = data[0] > 0 || data[1] > 0 || flowers > 0 || bees > 0;
            boolean hasTotalFound = data[0] > 0 || flowers > 0;

            if (!hasCounters) {
                resultFilterLayout.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams changeParams = (ConstraintLayout.LayoutParams) flowersfilterLayout.getLayoutParams();
                changeParams.matchConstraintPercentWidth = 1;
                changeParams.dimensionRatio = "2:0.7";
                flowersfilterLayout.setLayoutParams(changeParams);
            }

            // If this also runs after the branch above, both the result and flowers panels end up
            // GONE.
            if (levelId == 0) {
                flowersfilterLayout.setVisibility(View.GONE);
                ConstraintLayout.LayoutParams changeParams = (ConstraintLayout.LayoutParams) resultFilterLayout.getLayoutParams();
                changeParams.matchConstraintPercentWidth = 1;
                changeParams.dimensionRatio = "2:0.7";
                resultFilterLayout.setLayoutParams(changeParams);
            }

            if (data[0] <= 0 && flowers <= 0) {
                ResultConestructor.setVisibility(View.GONE);
            }
            // The result block is hidden when there are no bees at all, or when the language check
            // passes for any app other than 1.
            if ((data[1] <= 0 && bees <= 0) || (AppUtils.isSimilarLanguage(getContext()) && appId != 1)) {
                ResultConstrLayout.setVisibility(View.GONE);
            }

            if (levelId == 1) {
                beefilterLayout.setVisibility(View.GONE);
            }

            if (levelId == 2) {
                flowersConstrLayout.setVisibility(View.GONE);
            }

            // Runs last, so the counters are filled before the animations start.
            setupViews(savedInstanceState);
        }
    }

    public final void setupViews(Bundle savedInstanceState) {
        closeLayout = rootView.findViewById(ViewIds.closeLayout);
        menuContainer = rootView.findViewById(ViewIds.menucontainer);
        overlayLayout = rootView.findViewById(ViewIds.overlaygo);

        List<ListItem> items = new ArrayList<>();

        // The reveal is skipped on recreation, so it does not replay after a configuration change.
        if (savedInstanceState == null) {
            new CircularRevealHelper().reveal(getContext(), menuContainer, true, null, null);
        }

        AnimationKit.AnimatorBuilder animatorBuilder = new AnimationKit.AnimatorBuilder(overlayLayout);
        // 260 ms, the same value as the exit animation and the removal delay in showMenuAndExit.
        animatorBuilder.setOptions(new AnimationOptions().setDuration(260L));
        animatorBuilder.build().start();

        // Flag 1 adds only the subtopic row, flag 2 adds topic and lesson rows, and flag 8 adds
        // category and subcategory rows; for example, flag 2 gives two items.
        if (gameTypeFlag == 1 || gameTypeFlag == 2 || gameTypeFlag == 8) {
            String title;
            String text;
            if (gameTypeFlag == 1) {
                title = getResources().getString(ResourceIds2.topic_label);
                text = getResources().getString(ResourceIds2.subtopic_label);
            } else if (gameTypeFlag == 2) {
                title = getResources().getString(ResourceIds2.topic_label);
                text = getResources().getString(ResourceIds2.lesson_label);
            } else {
                title = getResources().getString(ResourceIds2.category_label);
                text = getResources().getString(ResourceIds2.subcategory_label);
            }

            if(gameTypeFlag != 1 ) items.add(new ListItem(2, -1, topicTitle, title, 1));
            items.add(new ListItem(3, -1, subtopicTitle, text, 1));
        }

        // The tips row is offered only when setting "dm" is not 1 and the game id is one of the
        // listed cases.
        if (AppPreferences.getSettingValue(getContext(), 0, "dm") != 1) {
            switch (gameId) {
                case 101:
                case 116:
                case 201:
                case 301:
                case 303:
                case 305:
                case 307:
                case 311:
                case 213:
                case 214:
                case 105:
                case 106:
                case 107: {
                    items.add(new ListItem(5, -1, "60", getResources().getString(ResourceIds2.tips_label), 2));
                }
                break;
            }
        }

        ListView lv = rootView.findViewById(ViewIds.settingsList);

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExit();
            }
        });

        // With no rows the list is hidden entirely instead of showing an empty adapter.
        if (!items.isEmpty()) {
            lv.setAdapter(new OptionsAdapter(getContext(), appId, items));

            // Click Listener for List
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                }
            });
        } else {
            lv.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the back key and the close area, so both exits follow the same path.
     */
    private void requestExit() {
        showMenuAndExit();
    }

    public final void showMenuAndExit() {

        Context context = getContext();
        if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).setVocabularPaused(false);
        }

        // The unpause above runs even when this guard stops the rest of the exit.
        if (getContext() == null || rootView == null || menuContainer == null || closeLayout == null || overlayLayout == null)
            return;

        EventBus.getDefault().post(new EditSlot(2));

        CircularRevealHelper helper = new CircularRevealHelper();

        // Plays the reveal in reverse, passing the fragment manager and the "menuingame" tag.
        helper.reveal(getContext(), menuContainer, false, ((AbstractActivity) context).getSupportFragmentManager(), "menuingame");

        AnimationKit.AnimatorBuilder animatorBuilder = new AnimationKit.AnimatorBuilder(overlayLayout);
        animatorBuilder.setOptions(new AnimationOptions().setDuration(260L).setDirection(AnimDirection.OUT));
        animatorBuilder.build().start();

        // Disabling the close area stops repeated taps from starting a second exit during the
        // animation.
        closeLayout.setClickable(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // After the 260 ms animation, the container_top fragment is removed only if a
                    // "menuingame" fragment is still registered; commitAllowingStateLoss lets this
                    // commit even after state has been saved.
                    if (getContext() != null && getParentFragmentManager() != null)
                        if (getParentFragmentManager().findFragmentByTag("menuingame") != null) {

                            Fragment fragment = getParentFragmentManager().findFragmentById(ViewIds.container_top);

                            if (fragment != null) {
                                getParentFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                        }
                } catch (Exception e) {
                }
            }
        }, 260L);
    }
}
