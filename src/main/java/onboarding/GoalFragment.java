/*
 * Lets the user pick one of four goal levels from a toggle list during onboarding. On view
 * creation it reads the current course settings and builds one Lesson per game mode, from 4 down
 * to 1, with localized texts. The item whose id matches the stored game mode starts out marked.
 * Tapping an item writes that mode into the settings and uploads it under the key "go". The list
 * is then re-marked so only the tapped id shows as selected. The settings field must be loaded
 * before buildGoalItems runs, because every item reads from it.
 */
package onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters4.ToggleAdapter;
import app.data.Lesson;
import app.games.model.GameSettings2;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

import screen.AdConfig;
import screen.OnboardingBaseFragment;

import app.sync.UserSyncManager;

public class GoalFragment extends OnboardingBaseFragment {

    /**
     * Null until onViewCreated loads it, so buildGoalItems and isGoalSelected depend on that
     * order.
     */
    public GameSettings2 settings;

    /**
     * Items come in mode order 4, 3, 2, 1, with title numbers 3, 6, 9 and 12. Each item's id is
     * the game mode it sets, and its detail text comes from settings.buildLabel for that mode.
     */
    private ArrayList buildGoalItems(Context c) {
        ArrayList items = new ArrayList();

        items.add(new Lesson(4, ResourceIds.goalIconLight, c.getResources().getString(ResourceIds2.goalTitleFormat, "3"), c.getResources().getString(ResourceIds2.goalDescriptionLight), c.getResources().getString(ResourceIds2.goalDetailFormat, String.valueOf(settings.buildLabel(c, 4))), isGoalSelected(4)));
        items.add(new Lesson(3, ResourceIds.goalIconRegular, c.getResources().getString(ResourceIds2.goalTitleFormat, "6"), c.getResources().getString(ResourceIds2.goalDescriptionRegular), c.getResources().getString(ResourceIds2.goalDetailFormat, String.valueOf(settings.buildLabel(c, 3))), isGoalSelected(3)));
        items.add(new Lesson(2, ResourceIds.goalIconSerious, c.getResources().getString(ResourceIds2.goalTitleFormat, "9"), c.getResources().getString(ResourceIds2.goalDescriptionSerious), c.getResources().getString(ResourceIds2.goalDetailFormat, String.valueOf(settings.buildLabel(c, 2))), isGoalSelected(2)));
        items.add(new Lesson(1, ResourceIds.goalIconIntense, c.getResources().getString(ResourceIds2.goalTitleFormat, "12"), c.getResources().getString(ResourceIds2.goalDescriptionIntense), c.getResources().getString(ResourceIds2.goalDetailFormat, String.valueOf(settings.buildLabel(c, 1))), isGoalSelected(1)));

        return items;
    }

    /**
     * If the stored mode is not one of 1 to 4, no item starts selected.
     */
    private boolean isGoalSelected(int id) {
        return id == settings.getGameMode();
    }

    @Override
    public void logScreenView() {
        // Logs screen id 315 when isScreenState returns 1, otherwise 231, and passes the localized
        // goal title.
        int screenId = AppUtils.isScreenState(getActivity()) == 1 ? 315 : 231;
        stepListener.logScreen(new AdConfig("screen_onb_goal", ResourceIds.onboardingScreenImage, screenId, null, getString(ResourceIds2.goalScreenTitle)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.goalLayout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        settings = AppPreferences.getSettingsForCurrentCourse(getActivity());
        ArrayList items = buildGoalItems(getActivity());

        RecyclerView rv = v.findViewById(ViewIds.goalList);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter holds the same items list that onGoalSelected changes, so those changes show
        // after notifyDataSetChanged.
        ToggleAdapter adapter = new ToggleAdapter(getContext(), items, true);
        rv.setAdapter(adapter);
        adapter.setListener((item, position) -> onGoalSelected(items, adapter, item, position));
    }

    public final void onGoalSelected(ArrayList items, ToggleAdapter adapter, Lesson item, int position) {
        Context context = getContext();

        // A tap that arrives after the fragment has detached is dropped, because there is no
        // context to save the setting with.
        if (context == null) {
            return;
        }

        settings.setGameMode(context, item.getId());
        // Uploads the mode as read back from settings rather than the raw item id.
        new UserSyncManager().uploadSimpleSetting(context, "go", settings.getGameMode());

        // Marks every item whose id equals the tapped one and clears all others. For example,
        // tapping the id-2 item leaves only that item with setCompleted(true).
        for (int i = 0; i < items.size(); i++) {
            ((Lesson) items.get(i)).setCompleted(((Lesson) items.get(i)).getId() == item.getId());
        }
        // A full refresh covers both the newly selected row and the previously selected one.
        adapter.notifyDataSetChanged();
    }
}
