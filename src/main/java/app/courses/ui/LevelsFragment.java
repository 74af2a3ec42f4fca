/*
 * Builds the level list for one course. languageId and groupId come from the arguments set by
 * newInstance, and groupId picks the words database (2) or the phrases database (3). Each distinct
 * GroupID in that course's Category table becomes a LessonResult holding its levels up to a cap,
 * and the result goes to a LevelsAdapter together with whether the course subscription is active.
 * While the fragment is started, it listens on the EventBus for subscription updates and re-checks
 * that flag after a delay.
 */
package app.courses.ui;

import achievements.ScreenTracker;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.courses.ui2.LevelsAdapter;

import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDbHelper;

import app.progress.SubscriptionManager;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;

import events2.LessonResult;
import events2.NavigationEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LevelsFragment extends Fragment {

    public Integer languageId, groupId;

    public boolean purchased = false;

    public LevelsAdapter adapter;

    public LevelsFragment() {
        // Required empty public constructor
    }

    /**
     * Both ids must be non-null, because they are unboxed into int arguments for putInt.
     */
    public static LevelsFragment newInstance(Integer languageId, Integer groupId) {

        LevelsFragment f = new LevelsFragment();

        Bundle args = new Bundle();
        args.putInt("level_from_course_arg_1", languageId);
        args.putInt("level_from_course_arg_2", groupId);

        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_levels, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {

        // Only SUBSCRIPTION_UPDATED matters, and only once an adapter exists, which means
        // onViewCreated found at least one group.
        if (event != null && event.getType() == NavigationEvent.SUBSCRIPTION_UPDATED && adapter != null) {

            // The re-check runs 3500 ms later on this main-thread handler. It tests the activity
            // and the adapter again because the screen may have closed in the meantime.
            Handler handler = new Handler();

            Runnable r = new Runnable() {
                public void run() {
                    if(getActivity() != null && !getActivity().isFinishing()) {

                        if (adapter != null) {
                            purchased = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(languageId);

                            adapter.setPurchased(purchased);

                            // Rebinds every row so each one shows the new purchased state.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            };

            handler.postDelayed(r, 3500);
        }

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // EventBus throws when the same subscriber registers twice, and onStart can run again
        // after onStop.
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        RecyclerView levelsList = view.findViewById(ViewIds.levels_list);
        levelsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<LessonResult> item = new ArrayList<>();

        Bundle fragmentArguments = getArguments();

        // Fields stay null for missing keys, and the switch below unboxes groupId, so
        // newInstance's keys are expected to be present.
        if(fragmentArguments != null){

            if(fragmentArguments.containsKey("level_from_course_arg_1"))
                languageId = fragmentArguments.getInt("level_from_course_arg_1");

            if(fragmentArguments.containsKey("level_from_course_arg_2"))
                groupId = fragmentArguments.getInt("level_from_course_arg_2");
        }

        purchased = SubscriptionManager.getInstance(getActivity()).isActiveForCourse(languageId);

        LearningDatabase db = null;

        // Any groupId other than 2 or 3 leaves db null, so no list or adapter is built and only
        // the screen view is logged.
        switch (groupId){
            case 2:
                db = WordsDbHelper.getWordsInstance(getActivity());
                break;
            case 3:
                db = PhrasesDatabase.getInstance(getActivity());
                break;
        }

        if(db != null) {

            int userLanguageId = AppUtils.getLanguageId(getActivity());
            // The course maximum is read with languageId and the user maximum with userLanguageId.
            // Example: a course maximum of 10 and a user maximum of 4 give min 4, so only rows
            // with LevelID at most 4 are listed.
            int maxLevel = AppUtils.getCourseMaxLevel(getActivity(), groupId, languageId );

            int userLevel = AppUtils.getUserMaxLevel(getActivity(), groupId, userLanguageId);

            int min = Math.min(maxLevel, userLevel);

            // languageId is placed directly into the SQL text.
            Cursor categories = db.query("Select Distinct GroupID from Category where LanguageID = " + languageId);

            if (categories != null) {

                if (categories.getCount() > 0) {
                    categories.moveToFirst();
                    while (categories.isAfterLast() == false) {

                        // The lookup uses groupId and userLanguageId, not the row's GroupID, so
                        // every group receives the same group-level value.
                        int groupLevels = AppUtils.getUserGroupLevel(getActivity(), groupId, userLanguageId);

                        LessonResult group = new LessonResult(categories.getInt(0), groupLevels);

                        Cursor levels = db.query("Select LevelID, NewLevel from Category where GroupID = " + group.getGroupId() + " and LanguageID = " + languageId);

                        if (levels != null) {

                            if (levels.getCount() > 0) {
                                levels.moveToFirst();
                                while (levels.isAfterLast() == false) {

                                    int level = levels.getInt(0);

                                    // Levels above min are skipped, but the cursor still advances.
                                    // Each kept level carries the user's value for that level and
                                    // is marked new when the NewLevel column is 1.
                                    if (level <= min) {
                                        int dLevel = AppUtils.getUserLevel(getActivity(), groupId, userLanguageId, level);

                                        LessonResult.LessonEntry levelEntry = new LessonResult.LessonEntry(level, dLevel);

                                        levelEntry.setNewLevel(levels.getInt(1) == 1);

                                        group.addLevel(levelEntry);
                                    }

                                    levels.moveToNext();
                                }
                            }
                            // Each inner cursor is closed whether or not it had rows.
                            levels.close();
                        }

                        // A group is added even if none of its levels passed the cap.
                        item.add(group);

                        categories.moveToNext();
                    }
                }

                categories.close();
            }

            // An empty result leaves adapter null, which also makes onMessageEvent ignore later
            // updates.
            if(item.size() > 0) {

                // Example: six listed levels with min 5 run the loop for i = 0 to 2 and clear
                // those three marks. With three or fewer levels, or with min of 3 or less, every
                // mark stays.
                if(item.get(0).getLevels() != null && item.get(0).getLevels().size() > 3){

                    if(min > 3){
                        // only the last three levels of the first group keep their "new" mark
                        for(int i = 0; i < item.get(0).getLevels().size() - 3; i++){
                            item.get(0).getLevels().get(i).setNewLevel(false);
                        }
                    }
                }

                adapter = new LevelsAdapter(getActivity(), languageId, item, groupId, purchased);
                levelsList.setAdapter(adapter);
            }
        }

        new ScreenTracker().logScreenView(getActivity(), "screen_courses_level");
    }
}
