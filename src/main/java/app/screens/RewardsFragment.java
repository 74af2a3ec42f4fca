/*
 * Shows a list of course rows and one flowers row that the user can tick and send, and drives that
 * send. On view creation it fills the list from the local OldPhrases table, then reads the server
 * flowers amount, and after that the newest answers for each course, refreshing rows as each
 * Firebase callback lands. A tap on the bottom bar passes ticked courses to SyncController and
 * claims the flowers through a Firebase transaction. SyncController reports back through the
 * SyncListener methods, and the controller's transferring flag decides how statuses are computed
 * and whether taps are honoured. Each row's stars value is its status and isCompleted is its tick;
 * updateSelectionState turns these into the state of the select-all box, the footer and the bottom
 * bar.
 */
package app.screens;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DataSnapshot;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.Application;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;

import achievements.AlphaTouchListener;
import app.adapter.LottieItemHolder;
import app.adapters4.TaskAdapter;
import app.anim.ResizeAnimation;
import app.database.CoursesDatabase;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.dialog.InfoDialog;
import app.dialog.MessageDialog2;
import app.model.dashboard.DashboardEvent;
import app.progress.CourseRepository;
import app.progress.EarningsStore;
import app.progress.OldPhrasesRepository;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ViewIds;
import stats.StatsTracker;
import app.sync.SyncController;
import model3.Exercise;

import java.util.ArrayList;

/**
 * Registers itself as the SyncController listener in onViewCreated, so the callbacks near the end
 * run for the sync this screen starts; they post their UI work to the activity's UI thread.
 */
public class RewardsFragment extends MoreBaseFragment implements SyncController.SyncListener {

    /**
     * Set once in setupAdapter over items; rows are read back as getTasks copies and written with
     * updateTask, so no method here edits items directly.
     */
    public TaskAdapter adapter;
    public ArrayList<Exercise> items = new ArrayList<>();
    public RecyclerView recyclerView;

    /**
     * Holds the signed-in FirebaseUser, not an id; when it is null, loadEarnings and
     * addFlowersEarnings do nothing.
     */
    public FirebaseUser userId;

    /**
     * Pixel height from DimenRes.bottom_bar_height, read in onViewCreated and passed to the
     * ResizeAnimation in showBar and hideBar.
     */
    public int barHeight = 0;
    public CheckBox selectAllBox;
    public LinearLayout bottomBar;
    /**
     * Filled by queryLanguageIds before setupAdapter, which hands it to TaskAdapter.
     */
    public ArrayList<Integer> languageIds = new ArrayList<>();

    /**
     * Its public transferring flag is read throughout: it picks statuses in computeStatus, blocks
     * bar taps and row-click refreshes while a sync runs, and is cleared in onComplete.
     */
    public SyncController transferManager;
    public ProgressBar progressBar;
    public RelativeLayout transferBanner, footer;
    /**
     * True after showBar and until hideBar, so each animation starts only on a real change of
     * state.
     */
    public boolean barVisible = false;
    /**
     * Local store for course statuses, timestamps and flower counts; created in onViewCreated
     * before any load method uses it.
     */
    public OldPhrasesRepository progressStore;
    public TextView titleText, subtitleText;
    public CardView card;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_rewards, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested so the root view receives key events; the back key is consumed on
        // release, and every other key falls through.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        if (keyCode == KeyEvent.KEYCODE_BACK) {

                            // Back goes through the inherited handleAction with the same value
                            // that onViewCreated passes to setupHeader.
                            handleAction(24);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything below needs a context, so no UI is built without one.
        if (getContext() != null) {
            setupHeader(24);

            languageIds = queryLanguageIds(getContext());

            barHeight = getResources().getDimensionPixelSize(DimenRes.bottom_bar_height);

            // The cast means this fragment must be hosted by a BaseAuthActivity; the user fetched
            // here gates both Firebase paths.
            userId = ((BaseAuthActivity) getContext()).getCurrentUser();
            progressStore = new OldPhrasesRepository();
            // The banner visibility and title chosen just below read this controller's
            // transferring flag right after it is created.
            transferManager = new SyncController();
            transferManager.setListener(this);


            selectAllBox = view.findViewById(ViewIds.select_all_check);
            progressBar = view.findViewById(ViewIds.transfer_progress);
            titleText = view.findViewById(ViewIds.transfer_title);
            subtitleText = view.findViewById(ViewIds.transfer_subtitle);
            card = view.findViewById(ViewIds.transfer_card);

            transferBanner = view.findViewById(ViewIds.transfer_banner);
            transferBanner.setVisibility(transferManager.transferring ? View.VISIBLE : View.GONE);

            footer = view.findViewById(ViewIds.select_all_layout);

            recyclerView = view.findViewById(ViewIds.transfer_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setNestedScrollingEnabled(false);

            // Both the bar and the percent text start at zero; onProgressUpdate in this class
            // returns without touching them.
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setTag("transferProgressTag");
            }

            TextView transferTextCount = view.findViewById(ViewIds.transfer_progress_count);
            if (transferTextCount != null) {
                transferTextCount.setText("0%");
                transferTextCount.setTag("transferProgressCountTag");
            }

            if (titleText != null)
                titleText.setText(getResources().getString(transferManager.transferring ? ResourceIds2.transfer_in_progress_title : ResourceIds2.transfer_title));
            if (subtitleText != null && transferManager.transferring)
                subtitleText.setVisibility(View.GONE);

            // A tap anywhere in the footer flips the select-all box, and that flip runs the box's
            // change listener below.
            if (footer != null)
                new AlphaTouchListener(footer, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {

                        if (selectAllBox != null)
                            selectAllBox.setChecked(!selectAllBox.isChecked());

                        return false;
                    }
                });

            if (selectAllBox != null) {
                Drawable customDrawableChecked = androidx.core.content.ContextCompat.getDrawable(getContext(), ResourceIds.selector_check_new);

                selectAllBox.setButtonDrawable(customDrawableChecked);
                selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Only rows at stars 0 are ticked or unticked, and rows already at the
                        // wanted tick are skipped, so updateTask runs only for real changes.
                        // Example: stars 0,0,3 with ticks false,true,false and isChecked true
                        // changes only the first row.
                        if (adapter != null) {
                            ArrayList<Exercise> data = new ArrayList<>(adapter.getTasks());
                            if (!data.isEmpty()) {

                                for (int i = 0; i < data.size(); i++) {
                                    if (data.get(i).getStars() == 0 && data.get(i).isCompleted() != isChecked) {
                                        data.get(i).setCompleted(isChecked);
                                        adapter.updateTask(data.get(i));
                                    }
                                }
                            }
                            // Runs after every flip so the footer and bar follow the new tick
                            // count.
                            updateSelectionState();
                        }
                    }
                });
            }

            bottomBar = view.findViewById(ViewIds.transfer_button);
            if (bottomBar != null) {

                // The bar starts collapsed to height 0 and dimmed to 0.7; showBar opens it, and
                // updateSelectionState moves its alpha between 0.7 and 1.
                bottomBar.setAlpha(0.7f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
                params.height = 0;
                bottomBar.setLayoutParams(params);

                new AlphaTouchListener(bottomBar, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View v) {

                        // Taps are ignored while a sync runs; transferSelectedItems also returns
                        // early when no stars-0 row is ticked.
                        if (!transferManager.transferring)
                            transferSelectedItems();

                        return false;
                    }
                });
            }

            setupAdapter();

            // loadItems fills the adapter synchronously from the local database. With no local
            // rows the card is hidden and the flowers read starts at once; otherwise that read is
            // posted 300 ms later on this thread's Handler.
            loadItems(getContext());
            if (adapter != null && adapter.getItemCount() == 0) {
                if (card != null) card.setVisibility(View.GONE);
                loadEarnings(getContext());
            } else new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadEarnings(getContext());
                }
            }, 300);

            // Sets the footer and bar for the rows loadItems added; the later Firebase callbacks
            // call it again.
            updateSelectionState();
        }
    }

    private void setupAdapter() {

        // The click listener only refreshes the footer and bar, and skips even that while a sync
        // runs.
        adapter = new TaskAdapter(getContext(), items, languageIds);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new TaskAdapter.OnTaskClickListener() {
            @Override
            public void onTaskClick(LottieItemHolder holder, int position) {

                if (!transferManager.transferring)
                    updateSelectionState();
            }
        });
    }

    // While a transfer runs, unfinished items show as pending; otherwise they show as selectable.
    public final int computeStatus(int responseStatus) {

        // Example: with no sync running, 1 and 2 become 0 and 3 stays 3; while a sync runs, 0
        // becomes 2 and 1 and 3 stay. Status 3 is returned unchanged in both cases.
        if (!transferManager.transferring) {

            if (responseStatus == 1 || responseStatus == 2)
                responseStatus = 0;
        } else if (responseStatus != 3 && responseStatus != 1)
            responseStatus = 2;

        return responseStatus;
    }

    public final void transferSelectedItems() {

        // A status of 0 from getConnectionStatus is treated as offline and shows the no-connection
        // dialog instead.
        if (AppUtils.getConnectionStatus(getContext()) != 0) {
            if (adapter != null && getContext() != null) {

                boolean flowersAdd = false;
                ArrayList<Exercise> data = new ArrayList<>(adapter.getTasks());
                // The bar is enabled only while a selectable row (stars 0) is checked, as in
                // updateSelectionState. A tap on the disabled bar changes nothing.
                boolean anyChecked = false;
                for (Exercise task : data) {
                    if (task.getStars() == 0 && task.isCompleted())
                        anyChecked = true;
                }
                if (!anyChecked)
                    return;

                // On a copy of the rows: a ticked course row not at stars 3 is queued, set to
                // stars 1 and stored as status 1; a ticked flowers row not at 2 or 3 is set to
                // stars 1 and raises flowersAdd; an unticked stars-0 row is set to stars 2.
                // Example: course A ticked at 0, course B unticked at 0 and flowers ticked at 0
                // give A=1 and queued, B=2, flowers=1 with flowersAdd true.
                ArrayList<Integer> selectedCourses = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).isCompleted()) {

                        if (data.get(i).getProgress() == 1 && data.get(i).getStars() != 3) {

                            selectedCourses.add(data.get(i).getLessonId());
                            if (adapter != null) {
                                data.get(i).setStars(1);
                                adapter.updateTask(data.get(i));
                            }
                            progressStore.updateOldPhraseStatus(getContext(), data.get(i).getLessonId(), 1);
                        } else if (data.get(i).getProgress() == 2 && data.get(i).getStars() != 3 && data.get(i).getStars() != 2) {

                            if (adapter != null) {
                                data.get(i).setStars(1);
                                adapter.updateTask(data.get(i));
                            }
                            flowersAdd = true;
                        }
                    } else if (data.get(i).getStars() == 0) {

                        if (adapter != null) {
                            data.get(i).setStars(2);
                            adapter.updateTask(data.get(i));
                        }
                    }
                }

                // The controller is started only when at least one course was queued, after the
                // progress bar is reset and the app object is deactivated; its callbacks below
                // then update the rows.
                if (!selectedCourses.isEmpty()) {

                    if (progressBar != null)
                        progressBar.setProgress(0);

                    Application app = (Application) ((BaseAuthActivity) getContext()).getApplication();
                    if (app != null)
                        app.deactivate();

                    transferManager.startSyncFromList(getContext(), selectedCourses, 3, 4);
                }
                // isEmpty is true when no course was queued; addFlowersEarnings then shows the
                // done dialog once the claim commits and no sync is running.
                if (flowersAdd) addFlowersEarnings(selectedCourses.isEmpty());
            }
        } else
            new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.no_connection_title), getResources().getString(ResourceIds2.no_connection_message));
    }

    /**
     * For each course from progressStore, reads the two newest answers under
     * v_1/<uid>/activity/v_1/<lang>/answers once and rebuilds that course row from the local
     * status and those answer times. Each callback updates only its own row, and only the one for
     * the last course in the list refreshes the footer and bar.
     */
    public final void loadActivity(Context context) {

        if (context != null) {

            LearningDatabase userDb = UserDataDbHelper.getUserInstance(context);
            FirebaseDatabase database = FirebaseDatabase.getInstance("https://phrases-db.example");
            StatsTracker courseNodes = new StatsTracker();
            DatabaseReference activityRef = database
                    .getReference("v_1")
                    .child(AppUtils.getFirebaseUid(context, userId))
                    .child("activity")
                    .child("v_1");

            ArrayList<String> courseList = progressStore.getCourseList(context);
            if (!courseList.isEmpty()) {

                for (int i = 0; i < courseList.size(); i++) {
                    String lang = courseList.get(i);

                    // The local timestamp and status are read before the listener is built, so
                    // each callback compares against the values from request time; index lets the
                    // callback tell whether it belongs to the last course.
                    int courseId = courseNodes.getCourseId(lang);
                    long lastTime = progressStore.getOldPhraseTimestamp(context, courseId);
                    int dbStatus = progressStore.getOldPhraseStatus(userDb, courseId);
                    int index = i;

                    ValueEventListener eventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {

                            // The callback is dropped when the fragment no longer has a context.
                            if (getContext() != null && AppUtils.needsConsentPrompt(context)) {

                                if (snapshot.getValue() != null) {

                                    String jsonResponse = snapshot.getValue().toString();
                                    // Starts from computeStatus of the stored status, then reopens
                                    // the course when either answer is newer than the local
                                    // timestamp, no sync runs and the stored status isn't 1.
                                    // Example: lastTime 100, answer times 90 and 150, stored
                                    // status 3 and no sync give a start of 3 and then 0.
                                    int status = computeStatus(dbStatus);

                                    // Newer answers on the server than the local timestamp make the course selectable again
                                    for (DataSnapshot data : (Iterable<DataSnapshot>) snapshot.getChildren()) {
                                        if (data == null) continue;

                                        long currentTime = Long.parseLong(String.valueOf(data.child("time").getValue()));
                                        if (!transferManager.transferring && lastTime < currentTime && dbStatus != 1)
                                            status = 0;
                                    }

                                    // Only a reopened course is written back, and it keeps the old
                                    // timestamp.
                                    if (status == 0) progressStore.saveOldPhrase(userDb, courseId, lastTime, status);

                                    String valueDescription = getResources().getString(ResourceIds2.course_description);
                                    String valueDescriptionT = getResources().getString(ResourceIds2.course_transferred_description);

                                    // The row is ticked when its status is 1 and gets the
                                    // transferred description when its status is 3.
                                    Exercise task = new Exercise(courseId, getResources().getIdentifier("flag_" + courseId, "drawable", context.getPackageName()), getResources().getString(ResourceIds2.course_title, AppUtils.getLanguageTitle(context, courseId)), status == 3 ? valueDescriptionT : valueDescription, status == 1, 1, status);
                                    if (adapter != null)
                                        adapter.updateTask(task);

                                    if (index == courseList.size() - 1) updateSelectionState();
                                } else {

                                    // When the last course has no answers and the list is still
                                    // empty, nothing can be sent: the card is hidden, the title
                                    // says so, and the bar collapses.
                                    if (index == courseList.size() - 1 && adapter != null && adapter.getItemCount() == 0) {
                                        if (card != null) card.setVisibility(View.GONE);
                                        if (titleText != null)
                                            titleText.setText(getResources().getString(ResourceIds2.nothing_to_transfer));

                                        hideBar();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    };

                    // Ordering by time and keeping the last two yields the two newest answers.
                    activityRef
                            .child(lang)
                            .child("answers")
                            .orderByChild("time")
                            .limitToLast(2)
                            .addListenerForSingleValueEvent(eventListener);
                }
            } else {
                // With no courses in progressStore, the card is hidden, the title says there is
                // nothing to transfer, and the footer and bar are reset.
                if (card != null) card.setVisibility(View.GONE);
                if (titleText != null) titleText.setText(getResources().getString(ResourceIds2.nothing_to_transfer));

                updateSelectionState();
            }
        }
    }

    /**
     * Builds rows from the local OldPhrases table, highest status first, keeping only the courses
     * that CourseRepository lists. The flowers row goes to the adapter first when its status is 3,
     * otherwise just before the first course whose computed status isn't 3, or last when there is
     * none. Example: courses at 3,3,0 and flowers at 0 reach the adapter as course, course,
     * flowers, course.
     */
    public final void loadItems(Context context) {

        LearningDatabase userDb = UserDataDbHelper.getUserInstance(context);

        // The flowers status comes from progressStore with the transferring flag; the title shows
        // the stored value, and at status 3 the description shows the stored count.
        int flowersStatus = progressStore.getCourseState(context, transferManager.transferring);
        Exercise compensation = new Exercise(ResourceIds.ic_flowers, getResources().getString(ResourceIds2.flowers_title, String.valueOf(progressStore.getStoredValue(context))), flowersStatus == 3 ? getResources().getString(ResourceIds2.flowers_transferred_description, String.valueOf(progressStore.getStoredCount(context))) : getResources().getString(ResourceIds2.flowers_description), flowersStatus == 1, 2, flowersStatus, progressStore.getStoredValue(context));
        if (adapter != null && flowersStatus == 3) {
            adapter.updateTask(compensation);
            // Setting compensation to null marks the flowers row as already handed over, so the
            // later checks don't add it twice.
            compensation = null;
        }

        CourseRepository courseStore = new CourseRepository(context);
        ArrayList<Integer> courses = courseStore.getAllCourses();
        Cursor cursor = userDb.query("Select courseID, status from OldPhrases order by status desc");
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                String valueDescription = getResources().getString(ResourceIds2.course_description);
                String valueDescriptionT = getResources().getString(ResourceIds2.course_transferred_description);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (courses.contains(cursor.getInt(0))) {

                        int status = cursor.getInt(1);
                        status = computeStatus(status);

                        if (status != 3 && compensation != null && adapter != null) {
                            adapter.updateTask(compensation);
                            compensation = null;
                        }

                        // The computed status is written back, so when no sync runs, stored
                        // statuses 1 and 2 are saved as 0 each time the screen opens.
                        progressStore.updateOldPhraseStatus(getContext(), cursor.getInt(0), status);

                        // Course rows built here start unticked; only a raw cursor status of 3
                        // picks the transferred description.
                        Exercise task = new Exercise(cursor.getInt(0), getResources().getIdentifier("flag_" + cursor.getInt(0), "drawable", context.getPackageName()), getResources().getString(ResourceIds2.course_title, AppUtils.getLanguageTitle(context, cursor.getInt(0))), cursor.getInt(1) == 3 ? valueDescriptionT : valueDescription, false, 1, status);
                        if (adapter != null)
                            adapter.updateTask(task);
                    }

                    cursor.moveToNext();
                }

                if (compensation != null && adapter != null)
                    adapter.updateTask(compensation);
            }
            cursor.close();
        }
    }

    /**
     * Runs a 260 ms ResizeAnimation on the bar with barHeight; barVisible turns a second call into
     * a no-op until hideBar runs.
     */
    public final void showBar() {

        if (!barVisible && bottomBar != null) {

            ResizeAnimation resizeAnimPlanDown = new ResizeAnimation(bottomBar, barHeight, 1);
            resizeAnimPlanDown.setDuration(260);
            resizeAnimPlanDown.setInterpolator(new AccelerateDecelerateInterpolator());
            bottomBar.startAnimation(resizeAnimPlanDown);

            barVisible = true;
        }
    }

    /**
     * The counterpart of showBar, passing 0 as the animation's last argument; it does nothing
     * unless the bar was shown.
     */
    public final void hideBar() {

        if (barVisible && bottomBar != null) {

            if (barVisible) {
                ResizeAnimation resizeAnimPlanUp = new ResizeAnimation(bottomBar, barHeight, 0);
                resizeAnimPlanUp.setDuration(260);
                resizeAnimPlanUp.setInterpolator(new AccelerateDecelerateInterpolator());
                bottomBar.startAnimation(resizeAnimPlanUp);

                barVisible = false;
            }
        }
    }

    /**
     * Reads LanguageID values from the courses database in ParamID1 order, filtered by fixed AppID
     * and DescriptorID and by the app's current language as the translation target. It returns an
     * empty list when the cursor is null or has no rows.
     */
    public final ArrayList<Integer> queryLanguageIds(Context context) {
        ArrayList<Integer> languages = new ArrayList<>();

        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery("Select LanguageID, LanguageTitle from LanguageDescriptors, LanguageTranslations as x where  AppID = 4 and DescriptorID = 2 and x.LanguageIDFrom == LanguageID and x.LanguageIdTo = " + AppUtils.getLanguageId(context) + " order by ParamID1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    languages.add(cursor.getInt(0));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return languages;
    }

    /**
     * Reads v_1/<uid>/earnings/v_1/flowers once, rebuilds the flowers row from its amount, then
     * starts loadActivity; nothing happens when userId is null. Offline, the card and bar are
     * hidden, and the no-connection dialog appears only when the list is empty.
     */
    public final void loadEarnings(Context context) {

        if (userId != null) {
            if (AppUtils.getConnectionStatus(context) != 0) {

                FirebaseDatabase database = FirebaseDatabase.getInstance("https://phrases-db.example");
                Query flowersRef = database
                        .getReference("v_1")
                        .child(AppUtils.getFirebaseUid(context, userId))
                        .child("earnings")
                        .child("v_1")
                        .child("flowers");

                // The fallback status is read before the request, so a sync that starts while the
                // read is pending does not change it.
                int status = progressStore.getCourseState(context, transferManager.transferring);

                ValueEventListener eventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                        if (getContext() != null && AppUtils.needsConsentPrompt(context)) {

                            int flowersStatus = status;

                            // A positive amount is stored as the count to send, with a sent count
                            // of 0, and the row becomes 2 during a sync or 0 otherwise. Example:
                            // amount 40 with no sync gives flowersStatus 0 and a row carrying 40
                            // points. With amount 0, the status from progressStore is kept.
                            if (snapshot.child("amount").getValue() != null) {

                                int points = Integer.parseInt(String.valueOf(snapshot.child("amount").getValue()));
                                if (points > 0) {

                                    AppPreferences.setFlowersTransferCount(context, points);
                                    AppPreferences.setFlowersTransferCountTransferred(context, 0);
                                    if (transferManager.transferring)
                                        flowersStatus = 2;
                                    else
                                        flowersStatus = 0;
                                }

                                Exercise task = new Exercise(ResourceIds.ic_flowers, getResources().getString(ResourceIds2.flowers_title, String.valueOf(progressStore.getStoredValue(context))), flowersStatus == 3 ? getResources().getString(ResourceIds2.flowers_transferred_description, String.valueOf(progressStore.getStoredCount(context))) : getResources().getString(ResourceIds2.flowers_description), flowersStatus == 1, 2, flowersStatus, points);
                                if (adapter != null)
                                    adapter.updateTask(task);

                                updateSelectionState();
                            }

                            // Within this branch, loadActivity runs whether or not an amount
                            // exists, so course rows are fetched after every flowers read; the
                            // card is then shown again.
                            loadActivity(context);

                            if (card != null) card.setVisibility(View.VISIBLE);
                        }
                    }

                    // A cancelled read leaves the card as it was and never starts loadActivity.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                };
                flowersRef.addListenerForSingleValueEvent(eventListener);
            } else {
                if (card != null) card.setVisibility(View.GONE);
                hideBar();
                updateSelectionState();

                if (adapter != null && adapter.getItemCount() == 0)
                    new MessageDialog2().showMessage(getContext(), getResources().getString(ResourceIds2.no_connection_title), getResources().getString(ResourceIds2.no_connection_message));
            }
        }
    }

    /**
     * Counts the rows at stars 0 and how many of them are ticked, then sets the box, footer and
     * bar. Example: three stars-0 rows with one ticked show the footer and the bar at alpha 1 with
     * the box unchecked; with all three ticked the box is checked. The alpha checks compare exact
     * floats, so they match only the 0.7 and 1 set in this class.
     */
    public final void updateSelectionState() {

        int courseCounter = 0;
        int selectItems = 0;

        if (adapter != null) {
            ArrayList<Exercise> data = new ArrayList<>(adapter.getTasks());
            if (!data.isEmpty()) {

                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).getStars() == 0) {
                        selectItems++;

                        if (data.get(i).isCompleted())
                            courseCounter++;
                    }
                }
            }
        }

        if (selectAllBox != null && footer != null && bottomBar != null) {
            if (selectItems == 0) {
                selectAllBox.setChecked(false);
                if (footer.getVisibility() == View.VISIBLE)
                    footer.setVisibility(View.GONE);

                if (bottomBar.getAlpha() == 1)
                    bottomBar.setAlpha(0.7f);
                hideBar();
            } else {

                showBar();
                if (footer.getVisibility() == View.GONE)
                    footer.setVisibility(View.VISIBLE);

                // setChecked fires the select-all listener whenever the box state flips, and that
                // listener sets the tick of every stars-0 row to match and calls this method
                // again.
                if (selectItems == courseCounter) {
                    selectAllBox.setChecked(true);
                    if (bottomBar.getAlpha() == 0.7F)
                        bottomBar.setAlpha(1f);
                } else {
                    selectAllBox.setChecked(false);

                    if (courseCounter > 0) {
                        if (bottomBar.getAlpha() == 0.7F)
                            bottomBar.setAlpha(1f);
                    } else {
                        if (bottomBar.getAlpha() == 1)
                            bottomBar.setAlpha(0.7f);
                    }
                }
            }
        }
    }

    @Override
    public boolean onStart(int type, int progress) {

        if(getContext() != null)
            ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (transferBanner != null && transferBanner.getVisibility() == View.GONE)
                    transferBanner.setVisibility(View.VISIBLE);

                if (titleText != null)
                    titleText.setText(getResources().getString(ResourceIds2.transfer_in_progress_title));

                updateSelectionState();
            }
        });

        return false;
    }

    /**
     * Progress and error events change nothing on this screen.
     */
    @Override
    public boolean onProgressUpdate(int type, int progress) {
        return false;
    }

    @Override
    public boolean onError(int type, int progress) {
        return false;
    }

    @Override
    public boolean onDownloaded(int type, int progress, boolean local) {

        // Both a downloaded event and a cancel event for a course id go through markItemFailed,
        // which sets that course row to stars 3.
        markItemFailed(type);

        return false;
    }

    @Override
    public boolean onCancel(int type, int progress) {

        markItemFailed(type);

        return false;
    }

    @Override
    public boolean onComplete(int type, int progress) {

        // The flag is cleared before resetTransferState, so any addFlowersEarnings callback that
        // lands later sees no running sync and ends the send itself.
        transferManager.transferring = false;
        resetTransferState();
        return false;
    }

    /**
     * Finds the first course row whose lesson id equals the id from the callback, sets it to stars
     * 3 with the transferred description, and stores status 3. The getProgress() == 1 check skips
     * the flowers row, and an unknown id changes nothing.
     */
    public final void markItemFailed(int courseId) {

        if(getContext() != null)
            ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (adapter != null) {
                    ArrayList<Exercise> data = new ArrayList<>(adapter.getTasks());
                    for (int i = 0; i < data.size(); i++) {

                        if (data.get(i).getLessonId() == courseId && data.get(i).getProgress() == 1) {

                            String statusTitle = getResources().getString(ResourceIds2.course_transferred_description);

                            data.get(i).setStars(3);
                            data.get(i).setDescription(statusTitle);

                            adapter.updateTask(data.get(i));
                            progressStore.updateOldPhraseStatus(getContext(), data.get(i).getLessonId(), 3);

                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Claims the flowers amount at v_1/<uid>/earnings/v_1/flowers in one transaction, then stores
     * the claimed number locally and marks the flowers row as sent. isEmpty says whether no
     * courses were queued; in that case, with no sync running, a done dialog follows one second
     * after the reset.
     */
    public final void addFlowersEarnings(boolean isEmpty) {

        if (getContext() != null && userId != null) {

            FirebaseDatabase database = FirebaseDatabase.getInstance("https://phrases-db.example");
            DatabaseReference flowersNodeRef = database
                    .getReference("v_1")
                    .child(AppUtils.getFirebaseUid(getContext(), userId))
                    .child("earnings")
                    .child("v_1")
                    .child("flowers");

            // A one-item array lets the retried doTransaction pass its latest result to
            // onComplete, because anonymous classes can only capture effectively final locals.
            final int[] taken = new int[1];
            flowersNodeRef.runTransaction(new Transaction.Handler() {

                @Override
                public Transaction.Result doTransaction(MutableData currentData) {

                    // This runs inside a database transaction that can be retried. It reads the
                    // amount and sets the server amount to 0, so the flowers are counted only
                    // once on the server side. Local storing happens in onComplete.
                    taken[0] = 0;
                    if (currentData.child("amount").getValue() != null) {
                        int flowers = Integer.parseInt(String.valueOf(currentData.child("amount").getValue()));

                        if (flowers > 0) {

                            currentData.child("amount").setValue(0);
                            taken[0] = flowers;
                        }
                    }

                    return Transaction.success(currentData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData) {

                    // Only a committed transaction that took a positive amount updates the local
                    // stores and the row. Example: a taken amount of 25 is saved through
                    // saveValue, the stored value is cleared, and 25 is added through
                    // EarningsStore.
                    final int flowers = taken[0];
                    if (databaseError == null && committed && flowers > 0) {

                            if (progressStore != null) {

                                progressStore.saveValue(getContext(), flowers);
                                progressStore.setStoredValue(getContext(), 0);
                            }

                            // Local side effects run once, after the transaction has committed.
                            new EarningsStore().addFlowers(getContext(), flowers);

                            if(getContext() != null)
                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (adapter != null) {

                                        ArrayList<Exercise> tasks = new ArrayList<>(adapter.getTasks());
                                        for (Exercise task : tasks) {
                                            // The first row with getProgress() 2 is treated as the
                                            // flowers row; it gets stars 3, a title with 0 and the
                                            // claimed count in its description.
                                            if (task.getProgress() == 2) {

                                                task.setStars(3);
                                                task.setTitle(getResources().getString(ResourceIds2.flowers_title, "0"));
                                                task.setDescription(getResources().getString(ResourceIds2.flowers_transferred_description, String.valueOf(flowers)));
                                                adapter.updateTask(task);
                                                break;
                                            }
                                        }
                                    }

                                    // While a course sync still runs, that sync's onComplete
                                    // performs the reset instead.
                                    if (!transferManager.transferring) {
                                        resetTransferState();

                                        if(isEmpty){

                                            // The dialog is delayed 1000 ms, then posted to the UI
                                            // thread, with the context checked again because the
                                            // fragment may have lost it by then.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    if(getContext() != null)
                                                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            new InfoDialog().showInfo(getContext(), ResourceIds.ic_transfer_done, getContext().getResources().getString(ResourceIds2.transfer_done_title), getContext().getResources().getString(ResourceIds2.transfer_done_message));
                                                        }
                                                    });
                                                }
                                            }, 1000);
                                        }
                                    }
                                }
                            });
                    } else if (!transferManager.transferring) {
                        // Failed, not committed or nothing to take: a flowers-only transfer is
                        // reset here, as nothing else ends it.
                        resetTransferState();
                    }
                }

            });
        }
    }

    /**
     * Ends a send. It calls the dash tab preference and posts a DashboardEvent on EventBus, then
     * on the UI thread returns course rows at stars 2 to 0 and sets the flowers row to
     * progressStore's no-sync state. After that it hides the banner, restores the title and
     * refreshes the bar. Course rows at 1 or 3 keep their stars.
     */
    public final void resetTransferState() {

        AppPreferences.disableDashTabApp(getActivity(), 3);
        org.greenrobot.eventbus.EventBus.getDefault().post(new DashboardEvent(3, 101));

        if (getContext() != null)
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (adapter != null) {

                        ArrayList<Exercise> data = new ArrayList<>(adapter.getTasks());
                        for (Exercise task : data) {

                            if (task.getProgress() == 1 && task.getStars() == 2) {
                                task.setStars(0);
                                adapter.updateTask(task);
                            } else if (task.getProgress() == 2) {
                                task.setStars(progressStore.getCourseState(getContext(), false));
                                adapter.updateTask(task);
                            }
                        }
                    }

                    if (transferBanner != null && transferBanner.getVisibility() == View.VISIBLE)
                        transferBanner.setVisibility(View.GONE);

                    if (titleText != null)
                        titleText.setText(getResources().getString(ResourceIds2.transfer_title));

                    updateSelectionState();
                }
            });
    }
}
