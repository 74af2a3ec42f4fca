/*
 * Shows the user's language courses in a RecyclerView with two row kinds: position 0 is a header
 * for that course with progress bars, an alphabet download control and shortcuts into its level
 * lists, and each later position is a collapsible card for another course. loadCourseData fills
 * the rows and caches an unlock flag and two titles used by the header; the constructor calls it,
 * and so does the course-switch handler before it rebinds. Two shared fields, selectedPosition and
 * editMode, decide which card is expanded and whether delete controls show. Deleting a course
 * removes its row and repository entry, then wipes its downloaded files and resets its LevelsState
 * rows.
 */
package app.courses.ui2;

import achievements.AlphaTouchListener;
import achievements.ColorThemes;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.anim.ProgressBarAnimation;
import app.courses.ui.MainCoursesFragment;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.dialog.ConfirmDialog;
import app.dialog.MessageDialog2;
import app.endgame.InAppNotifier;
import app.games.model.GameSettings2;
import app.games.model.RangeInfo;
import app.model.dashboard.TopicStats;
import app.progress.CourseRepository;
import app.progress.EarningsStore;
import app.progress.LevelStateStore;
import app.progress.ProgressBarCalculator;
import app.progress.SubscriptionManager;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.sync.UserSyncManager;

import com.norvotix.activities.MainActivity;
import com.norvotix.utils.AppUtils;
import com.norvotix.utils.FileDownloaderUtil;
import com.norvotix.widgets.expendableLayoutExtends.NewExpandableRelativeLayout;
import com.norvotix.widgets.textview.TextViewCustom;

import events2.CourseColor;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows are cast to CourseColor in onBindViewHolder and removeItem, so the raw list may hold only
 * that type.
 */
public class CoursesAdapter extends RecyclerView.Adapter {
    /**
     * Host callbacks: onItemSelected fires when a card is tapped and also whenever the selected
     * card is rebound; onItemRemoved fires after removeItem has updated the list.
     */
    public interface ActionListener {
        void onItemSelected(int position);
        void onItemRemoved();
    }

    /**
     * Only position 0 gets TYPE_PROGRESS (the header layout); every other position gets
     * TYPE_DEFAULT.
     */
    private static final int TYPE_PROGRESS = 0;
    private static final int TYPE_DEFAULT = 1;
    /**
     * Tag the header bind puts on its course image.
     */
    public static String MAIN_COUPE_TAG="main_coupe";

    /**
     * Tag the header bind puts on the alphabet progress parent layout.
     */
    public static String ALPHABET_PROGRESS_TAG="ALPHABET_PROGRESS_PARENT";
    private final Activity activity;
    private final LayoutInflater inflater;
    private final ColorThemes colorProvider;
    private final GameSettings2 navigator;
    /**
     * Worked out once in the constructor; when true, both the card icon and the header icon are
     * mirrored with scaleX -1.
     */
    private final boolean rtl;
    /**
     * Repository used to select, replace and remove courses; the switch handler and removeItem
     * both write through it.
     */
    private final CourseRepository progressStore;

    /**
     * Filled wholesale by loadCourseData; index 0 is always bound as the header.
     */
    private ArrayList items;
    private ActionListener listener;
    /**
     * Cached for the stored language id, not for each row's course, and passed to LevelStateStore
     * and FileDownloaderUtil in the header.
     */
    private boolean courseUnlocked;
    /**
     * -1 means no card is expanded; any other value is the position that binds expanded.
     */
    private int selectedPosition;
    /**
     * Boxed, but the constructor sets it to false before any bind, so the unboxing in the touch
     * handlers never sees null.
     */
    private Boolean editMode;
    /**
     * Header subtitles: app2Title is appended to the word-block subtitle and app3Title to the
     * phrase-block subtitle.
     */
    private String app2Title;
    private String app3Title;

    /**
     * The handlers later cast activity to MainActivity and to AppCompatActivity, so it has to be
     * both; navigator may be null, and the header bind checks for that.
     */
    public CoursesAdapter(Activity activity, GameSettings2 navigator) {
        this.activity = activity;
        this.navigator = navigator;
        selectedPosition = -1;
        editMode = false;
        colorProvider = new ColorThemes();
        inflater = LayoutInflater.from(activity);
        rtl = AppUtils.isRtlLanguage(activity, AppUtils.getLanguageId(activity));
        progressStore = new CourseRepository(activity);
        loadCourseData();
    }

    @Override
    public int getItemCount() {
        // Returns zero while the list is null, for example if getLanguagesWithTitles gives no
        // list.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_PROGRESS : TYPE_DEFAULT;
    }

    /**
     * The order is file deletion first and database changes last. Alphabet rows (AppID 1) are
     * deleted, while Words (AppID 2) and Phrases (AppID 3) rows are kept and reset to states 4 and
     * 5. Runs after removeItem in the delete dialog, keyed by course id rather than position.
     */
    public void resetLanguageProgress(Context context, int languageId) {
        LearningDatabase learningDb = UserDataDbHelper.getLanguagesInstance(context);

        // Alphabet data

        String databaseDirectory = context.getDatabasePath("A").getParent();
        String baseFolder = context.getFilesDir().getAbsolutePath() + "/SoundsDirectory";

        String alphaCardsPrefix = "FEL_Alphabet_Android_" + languageId;

        deleteDbFilesWithPrefix(databaseDirectory, alphaCardsPrefix + "_");
        deleteDbFilesWithPrefix(databaseDirectory, alphaCardsPrefix + ".");

        //delete alphabet db files
        deleteDbFilesWithPrefix(databaseDirectory, "Alphabet_" + languageId + "_");

        // Sound files live in one folder per course under SoundsDirectory; only this course's
        // Alphabet subtree is cleared.
        deleteRecursively(baseFolder + "/Alphabet/" + languageId);

        // Alphabet level rows are removed outright, not reset like the word and phrase rows below.
        learningDb.execute("DELETE FROM LevelsState WHERE AppID = 1 and LanguageID = " + languageId);


        //Words data
        deleteRecursively(baseFolder + "/Words/" + languageId);

        // The default word level is the one row that gets state 5 below; all other rows for the
        // course get 4.
        final int idDefaultWordsLevel = AppUtils.getDefaultLevelId(context, 2);

        // The two updates use disjoint LevelID conditions, so their order does not matter; SQLite
        // accepts == as equality.
        learningDb.execute("UPDATE LevelsState Set State = 4 WHERE AppID = 2 and LanguageID = " + languageId + " and LevelID != " + idDefaultWordsLevel);
        learningDb.execute("UPDATE LevelsState Set State = 5 WHERE AppID = 2 and LanguageID = " + languageId + " and LevelID == " + idDefaultWordsLevel);

        //Phrases data
        deleteRecursively(baseFolder + "/Phrases/" + languageId);

        // Same reset as for words, using the default level of AppID 3.
        final int idDefaultPhrasesLevel = AppUtils.getDefaultLevelId(context, 3);

        learningDb.execute("UPDATE LevelsState Set State = 4 WHERE AppID = 3 and LanguageID = " + languageId + " and LevelID != " + idDefaultPhrasesLevel);
        learningDb.execute("UPDATE LevelsState Set State = 5 WHERE AppID = 3 and LanguageID = " + languageId + " and LevelID == " + idDefaultPhrasesLevel);
    }


    /**
     * Deletes only regular files whose names start with prefix and end in ".db", searching
     * subfolders too. Failed deletes and any exception are ignored, so a run can stop partway with
     * some files left.
     */
    public void deleteDbFilesWithPrefix(String directoryPath, String prefix) {
        try {
            File dir = new File(directoryPath);
            // A missing path or a plain file is treated as nothing to delete.
            if (!dir.exists() || !dir.isDirectory()) return;

            File[] files = dir.listFiles();
            // listFiles gives null for an unreadable folder; that and an empty folder both end the
            // call.
            if (files == null || files.length == 0) return;

            for (File file : files) {
                if (!file.isDirectory()) {
                    String name = file.getName();
                    if (name.startsWith(prefix) && name.endsWith(".db")) {
                        file.delete();
                    }
                } else {
                    // Rekurzivno prolazi kroz subfoldere
                    deleteDbFilesWithPrefix(file.getAbsolutePath(), prefix);
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Deletes the files inside the folder tree; folders are removed only when empty
    private static void deleteRecursively(String filePath) {
        try {
            File file = new File(filePath);

            if (!file.exists())
                return;

            // The starting folder itself is never removed. A subfolder that still has entries is
            // only emptied of files on this pass, so Words/7/a/b.mp3 loses b.mp3 while a and
            // Words/7 stay.
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    if (!f.isDirectory()) {
                        f.delete();
                    } else {
                        if (!(f.listFiles().length > 0)) {
                            f.delete();
                        } else {
                            deleteRecursively(f.getAbsolutePath());
                        }
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the list and cached values without notifying; callers rebind afterwards, as the
     * switch handler does with notifyDataSetChanged.
     */
    public void loadCourseData() {
        items = AppUtils.getLanguagesWithTitles(activity);
        // Checks the stored language id, not the header row's course, so courseUnlocked follows
        // the saved language choice.
        courseUnlocked = SubscriptionManager.getInstance(activity).isActiveForCourse(AppUtils.getStoredLanguageId(activity));
        app2Title = AppUtils.getDescriptorText(activity, 2);
        app3Title = AppUtils.getDescriptorText(activity, 3);
    }

    /**
     * A full rebind is needed so each card's edit block goes back to GONE.
     */
    public void disableEditMode() {
        editMode = false;
        notifyDataSetChanged();
    }

    public Boolean isEditMode() {
        // Read by the host; editMode is also cleared by removeItem when only the header row is
        // left.
        return editMode;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final CourseColor course = (CourseColor) this.items.get(position);
        // Checked for each row's own course: the status text and icon show only when this is true,
        // and hasActiveSubscription then picks the active or inactive icon.
        boolean isPremium = SubscriptionManager.getInstance(activity).isActiveForCourse(course.getId());
        final ColorThemes.ColorTheme theme = colorProvider.findThemeByLanguage(course.getId());
        // Only totals[1] is used, as the number on the card and on the header.
        int[] totals = new EarningsStore().getCourseTotals(activity, course.getId());

        switch (holder.getItemViewType()) {
            case TYPE_DEFAULT:
                final ExpandableViewHolder expandable = (ExpandableViewHolder) holder;
                if (isPremium) {
                    expandable.detailText.setVisibility(View.VISIBLE);
                    expandable.arrowIcon.setVisibility(View.VISIBLE);

                    if(SubscriptionManager.getInstance(activity).hasActiveSubscription(course.getId())){
                        expandable.arrowIcon.setImageResource(ResourceIds.subscriptionActiveIcon);
                    } else {
                        expandable.arrowIcon.setImageResource(ResourceIds.subscriptionInactiveIcon);
                    }
                } else {
                    expandable.detailText.setVisibility(View.INVISIBLE);
                    expandable.arrowIcon.setVisibility(View.INVISIBLE);
                }
                expandable.titleView.setText(course.getTitle());

                // Runs on every bind, so a rebind of the selected card calls onItemSelected again,
                // not just a tap.
                if (selectedPosition == position) {
                    expandable.expandableLayout.expand();

                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                } else {
                    expandable.expandableLayout.collapse();
                }

                if (theme != null) {
                    expandable.leftStripe.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
                    expandable.rightStripe.setBackgroundColor(Color.parseColor(theme.getSecondaryColor()));
                    expandable.leftBlock.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
                }

                expandable.countText.setText(String.valueOf(totals[1]));

                // Tapping a card toggles selection: with 2 selected, tapping 2 sets -1 and
                // collapses it; tapping 3 sets 3 and expands card 3. Ignored in edit mode.
                AlphaTouchListener.AlphaTouchCallback courseListener = new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        if (!editMode) {
                            // position is the value captured at bind time; removeItem's range
                            // rebind refreshes it for rows that shift.
                            selectedPosition = selectedPosition == position ? -1 : position;
                            expandable.expandableLayout.toggle();
                            listener.onItemSelected(position);
                        }

                        return false;
                    }
                };

                new AlphaTouchListener(expandable.cardView, true).setTouchListener(courseListener);

                // Tapping an expanded card's inner area switches to that course. The list is
                // reloaded before notifyDataSetChanged, so the rebind reads the repository's new
                // order, and the selection is cleared first so no card comes back expanded.
                AlphaTouchListener expandableTouchListener = new AlphaTouchListener(expandable.expandableLayout, true);
                expandableTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        ((MainActivity) activity).removeDashboardFragments();
                        selectedPosition = -1;
                        progressStore.selectCourse(course.getId());
                        progressStore.replaceCourses(course.getId());
                        ((MainActivity) activity).refreshLayoutDirection();
                        loadCourseData();
                        notifyDataSetChanged();
                        refreshCoursesFragment();
                        new InAppNotifier().checkUnusedReminder(activity);
                        return false;
                    }
                });

                // Drawables are found by name, e.g. course id 7 gives "flag_7" and "course_7".
                String flagName = "flag_" + course.getId();
                expandable.flagIcon.setImageResource(AppUtils.getDrawableIdOrDefault(activity, flagName));
                String courseName = "course_" + course.getId();
                expandable.courseIcon.setImageResource(AppUtils.getDrawableIdOrDefault(activity, courseName));

                // Only set to -1 when rtl, so a view keeps whatever scale it had otherwise.
                if (rtl) {
                    expandable.courseIcon.setScaleX(-1);
                }

                // The delete button is only wired while editing; out of edit mode the whole edit
                // block is GONE.
                if (editMode) {
                    expandable.editBlock.setVisibility(View.VISIBLE);

                    AlphaTouchListener.AlphaTouchCallback deleteListener = new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            ConfirmDialog message = new ConfirmDialog(activity);
                            String title = course.getTitle();
                            String content = activity.getString(ResourceIds2.deleteCourseMessage);
                            String positive = activity.getString(ResourceIds2.deleteCourseConfirm);;
                            String negative = activity.getString(ResourceIds2.deleteCourseCancel);

                            // The positive label goes first: the first word's button calls onPositive.
                            message.showSimple(title, content, positive, negative, true);
                            message.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                                @Override
                                public boolean onPositive() {
                                    // Removing the row first updates the list and repository; the
                                    // reset uses course.getId(), so the shifted positions after
                                    // removal do not affect it.
                                    removeItem(position);
                                    resetLanguageProgress(activity, course.getId());
                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    return false;
                                }
                            });
                            return false;
                        }
                    };

                    new AlphaTouchListener(expandable.deleteButton, true).setTouchListener(deleteListener);
                } else {
                    expandable.editBlock.setVisibility(View.GONE);
                }
                break;
            // Header row for index 0: same colour, icon and subscription handling as the cards,
            // plus the right block colour, progress bars, alphabet control and the two level
            // shortcuts.
            case TYPE_PROGRESS:
                ProgressViewHolder progress = (ProgressViewHolder) holder;
                if (isPremium) {
                    progress.statusText.setVisibility(View.VISIBLE);
                    progress.statusIcon.setVisibility(View.VISIBLE);

                    if(SubscriptionManager.getInstance(activity).hasActiveSubscription(course.getId())){
                        progress.statusIcon.setImageResource(ResourceIds.subscriptionActiveIcon);
                    } else {
                        progress.statusIcon.setImageResource(ResourceIds.subscriptionInactiveIcon);
                    }
                } else {
                    progress.statusText.setVisibility(View.INVISIBLE);
                    progress.statusIcon.setVisibility(View.INVISIBLE);
                }
                progress.titleView.setText(course.getTitle());

                if (theme != null) {
                    progress.leftStripe.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
                    progress.rightStripe.setBackgroundColor(Color.parseColor(theme.getSecondaryColor()));
                    progress.leftBlock.setBackgroundColor(Color.parseColor(theme.getPrimaryColor()));
                    progress.rightBlock.setBackgroundColor(Color.parseColor(theme.getSecondaryColor()));
                }

                flagName = "flag_" + course.getId();
                progress.flagIcon.setImageResource(AppUtils.getDrawableIdOrDefault(activity, flagName));
                courseName = "course_" + course.getId();
                progress.courseIcon.setImageResource(AppUtils.getDrawableIdOrDefault(activity, courseName));
                // Set on every header bind so the current header image always carries the tag.
                progress.courseIcon.setTag(MAIN_COUPE_TAG);

                if (rtl) {
                    progress.courseIcon.setScaleX(-1);
                }

                ProgressBarCalculator progressBarCalculator = new ProgressBarCalculator();

                // A single value for the whole course, animated into overallBar.
                float totalProgress = progressBarCalculator.getOverallProgress(activity, course.getId(), 3);
                animateProgress(progress.overallBar, totalProgress);

                // The segments stack on segment [2]: the base bar shows it alone and the left and
                // right bars add [0] and [1]. For [0.1, 0.2, 0.3] the bars get left 0.4, right 0.5
                // and base 0.3, animated as 400, 500 and 300.
                float[] app2Progress = progressBarCalculator.getBarSegments(activity, course.getId(), 2);
                float app2Completed = app2Progress[2];
                float app2Achieved = app2Completed + app2Progress[0];
                float app2Earned = app2Completed + app2Progress[1];
                animateProgress(progress.app2LeftBar, app2Achieved);
                animateProgress(progress.app2RightBar, app2Earned);
                animateProgress(progress.app2BaseBar, app2Completed);

                float[] app3Progress = progressBarCalculator.getBarSegments(activity, course.getId(), 3);
                float app3Completed = app3Progress[2];
                float app3Achieved = app3Completed + app3Progress[0];
                float app3Earned = app3Completed + app3Progress[1];
                animateProgress(progress.app3LeftBar, app3Achieved);
                animateProgress(progress.app3RightBar, app3Earned);
                animateProgress(progress.app3BaseBar, app3Completed);

                progress.percentText.setText(String.valueOf(totals[1]));

                // All three blocks are shown first so a recycled header that hid one earlier shows
                // it again; the descriptor checks below hide those that do not apply.
                progress.progressBlock.setVisibility(View.VISIBLE);
                progress.levelBlock.setVisibility(View.VISIBLE);
                progress.phraseBlock.setVisibility(View.VISIBLE);

                // The alphabet block stays only when the course has a language descriptor;
                // otherwise it is GONE.
                if (AppUtils.hasLanguageDescriptor(activity, course.getId())) {
                    LevelStateStore stateStore = new LevelStateStore(activity);
                    // The state comes from the course's default level and the cached
                    // courseUnlocked flag.
                    int state = stateStore.getDefaultLevelState(course.getId(), courseUnlocked);

                    final ProgressBar progressBar = progress.progressBlock.findViewById(ViewIds.alphabetProgressBar);
                    final ImageView completedImage = progress.progressBlock.findViewById(ViewIds.alphabetDownloadImage);
                   final RelativeLayout parentLayout = progress.progressBlock.findViewById(ViewIds.alphabetProgressParent);
                    parentLayout.setTag(ALPHABET_PROGRESS_TAG);

                    // With course id 7 the tags are "1_7_1_1__bar" and "1_7_1_1__img", the double
                    // underscore coming from the trailing "_" here.
                    String progressBarTagId="1_" + course.getId() + "_1_1_";
                    progressBar.setTag(progressBarTagId+"_bar");
                    completedImage.setTag(progressBarTagId+"_img");

                    // States 1 and 2 hide both views, and state 5 shows an empty idle bar with the
                    // download image. Any other state leaves their visibility and drawable as they
                    // already were.
                    if (state == 2 || state == 1) {
                        progressBar.setVisibility(View.GONE);
                        completedImage.setVisibility(View.GONE);
                    } else if (state == 5) {
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(activity, ResourceIds.alphabetProgressIdle));
                        completedImage.setVisibility(View.VISIBLE);
                        completedImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 0 shows a message, 1 asks for confirmation, any other value starts the download at once
                                int promptState = AppUtils.getConnectionType(activity);
                                // Both download paths do the same four steps: switch to the active
                                // drawable, hide the image, start the alphabet download and post
                                // TopicStats(2) on the EventBus.
                                if (promptState != 0) {
                                    if (AppUtils.getConnectionType(activity) == 1) {
                                        final ConfirmDialog dialog = new ConfirmDialog(activity);
                                        final String title = activity.getResources().getString(ResourceIds2.alphabetDownloadTitle);
                                        final String content = activity.getResources().getString(ResourceIds2.alphabetDownloadMessage);
                                        final String confirmButton = activity.getResources().getString(ResourceIds2.alphabetDownloadConfirm);
                                        final String declineButton = activity.getResources().getString(ResourceIds2.alphabetDownloadCancel);

                                        // The confirm label goes first (its button calls onPositive), as in the
                                        // delete dialog.
                                        dialog.showSimple(title, content, confirmButton, declineButton, true);

                                        dialog.setChoiceListeners(new ConfirmDialog.ChoiceListener() {
                                            @Override
                                            public boolean onPositive() {
                                                progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(activity, ResourceIds.alphabetProgressActive));
                                                completedImage.setVisibility(View.GONE);
                                                FileDownloaderUtil.getInstance(activity, courseUnlocked).startAlphabetDownload(true);
                                                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(2));
                                                return false;
                                            }

                                            @Override
                                            public boolean onNegative() {
                                                return false;
                                            }
                                        });
                                    } else {

                                        progressBar.setProgressDrawable(androidx.core.content.ContextCompat.getDrawable(activity, ResourceIds.alphabetProgressActive));
                                        completedImage.setVisibility(View.GONE);
                                        FileDownloaderUtil.getInstance(activity, courseUnlocked).startAlphabetDownload(true);
                                        org.greenrobot.eventbus.EventBus.getDefault().post(new TopicStats(2));
                                    }
                                } else {
                                    // Shown when the connection type is 0; no download starts.
                                    MessageDialog2 message = new MessageDialog2();
                                    message.showMessage(activity, activity.getString(ResourceIds2.downloadUnavailableTitle), activity.getString(ResourceIds2.downloadUnavailableMessage));
                                }
                            }
                        });
                    }
                } else {
                    progress.progressBlock.setVisibility(View.GONE);
                }

                // The word block opens the level list for AppID 2 with the stored language id;
                // without a descriptor for that app the block is GONE.
                if (AppUtils.hasLanguageDescriptorForApp(activity, 2, course.getId())) {
                    AlphaTouchListener levelListener = new AlphaTouchListener(progress.levelBlock, true);
                    levelListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View view) {
                            ((MainActivity) activity).openCoursesList(AppUtils.getStoredLanguageId(activity), 2, false, false);
                            return false;
                        }
                    });

                    // The title uses the app's language id, not the row's course id; the two can
                    // differ.
                    String title = AppUtils.getLevelGroupTitle(activity, 2, AppUtils.getLanguageId(activity));
                    progress.wordsLabel.setText(title);

                    // getText returns a CharSequence, and joining it to a String keeps only plain
                    // text, so any styling in the resource is dropped.
                    String name = activity.getText(ResourceIds2.courseLevelPrefix) + app2Title;
                    progress.phrasesLabel.setText(name);
                } else {
                    progress.levelBlock.setVisibility(View.GONE);
                }

                // Same as the word block, but for AppID 3 and the phrase labels.
                if (AppUtils.hasLanguageDescriptorForApp(activity, 3, course.getId())) {
                    AlphaTouchListener phraseListener = new AlphaTouchListener(progress.phraseBlock, true);
                    phraseListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                        @Override
                        public boolean onTouched(View v) {
                            ((MainActivity) activity).openCoursesList(AppUtils.getStoredLanguageId(activity), 3, false, false);
                            return false;
                        }
                    });

                    String title = AppUtils.getLevelGroupTitle(activity, 3, AppUtils.getLanguageId(activity));
                    progress.lettersLabel.setText(title);

                    String name = activity.getString(ResourceIds2.courseLevelPrefix) + app3Title;
                    progress.alphabetLabel.setText(name);
                } else {
                    progress.phraseBlock.setVisibility(View.GONE);
                }

                progress.infoIcon.setVisibility(View.VISIBLE);

                // The info icon only posts RangeInfo(12) on the EventBus; whoever subscribes
                // handles it.
                new AlphaTouchListener(progress.infoIcon, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
                    @Override
                    public boolean onTouched(View view) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(12));
                        return false;
                    }
                });

                // Each header bind resets a nonzero jump speed to 0, locally and through the "js"
                // upload. It does this when no consent prompt is needed or the language is
                // similar. Once the speed is 0 the check fails, so the upload happens again only
                // after the speed changes.
                boolean isRegionSensitive = AppUtils.needsConsentPrompt(activity);

                if (navigator != null) {
                    if (navigator.getJumpSpeed() != 0) {
                        if (!isRegionSensitive || AppUtils.isSimilarLanguage(activity)) {
                            navigator.setJumpSpeed(activity, 0);
                            UserSyncManager helper = new UserSyncManager();
                            helper.uploadSimpleSetting(activity, "js", 0);
                        }
                    }
                }

                // The count text shows only when there is at least one course besides the header.
                progress.courseCountText.setVisibility(items.size() > 1 ? View.VISIBLE : View.GONE);

                // The bottom bar is hidden again 555 ms after every header bind; this is skipped if
                // the activity is finishing by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, since the Handler takes the looper of the
                        // binding thread.
                        if (!activity.isFinishing()) {
                            ((MainActivity) activity).hideBottomNavigation();
                        }
                    }
                }, 555);
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than TYPE_PROGRESS, including unknown ones, gets the card layout.
        switch (viewType) {
            case TYPE_PROGRESS:
                View progressView = inflater.inflate(ResourceIdsMain.courseHeaderItem, parent, false);
                return new ProgressViewHolder(progressView);

            case TYPE_DEFAULT:
            default:
                View defaultView = inflater.inflate(ResourceIdsMain.courseItem, parent, false);
                return new ExpandableViewHolder(defaultView);
        }
    }

    /**
     * The course id is read from the row before removing it, so the repository call must come
     * first. Leaving edit mode when only the header is left hides delete controls with nothing
     * left to delete. notifyItemRangeChanged rebinds the rows from index onward so their captured
     * positions update. For example, removing index 2 of 4 leaves 3 items and rebinds from 2.
     */
    public void removeItem(int index) {
        if (items != null && items.size() > index) {
            progressStore.removeCourse(((CourseColor) items.get(index)).getId());
            items.remove(index);

            if (items.size() == 1) {
                editMode = false;
            }

            notifyItemRemoved(index);
            notifyItemRangeChanged(index, items.size());

            if (listener != null) {
                listener.onItemRemoved();
            }
        }
    }

    /**
     * The fragment is looked up by the tag "courses_main_fragment"; if none is attached, nothing
     * happens.
     */
    private void refreshCoursesFragment() {
        MainCoursesFragment fragment = (MainCoursesFragment) ((androidx.appcompat.app.AppCompatActivity) activity)
                .getSupportFragmentManager()
                .findFragmentByTag("courses_main_fragment");

        if (fragment != null) {
            fragment.scrollToTop();
            fragment.saveLanguageState();
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a fraction to the bar's scale by multiplying by 1000, e.g. 0.42 animates from 0 to 420
     * over 500 ms. Each bind restarts from 0. Nothing runs if the activity is finishing or the bar
     * is missing.
     */
    private void animateProgress(ProgressBar bar, float value) {
        if (activity != null && !activity.isFinishing() && bar != null) {
            ProgressBarAnimation anim = new ProgressBarAnimation(bar, 0, value * 1000);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());

            bar.startAnimation(anim);
        }
    }

    /**
     * Clearing the selection makes the full rebind collapse every card while delete controls are
     * shown.
     */
    public void enableEditMode() {
        editMode = true;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Header holder. The label fields map to ids in the order wordsLabel to wordsTitle,
     * phrasesLabel to wordsSubtitle, lettersLabel to phrasesTitle and alphabetLabel to
     * phrasesSubtitle. The bind sets them in that order.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private final TextViewCustom titleView;
        private final ImageView flagIcon;
        private final ImageView courseIcon;
        private final ImageView leftStripe;
        private final ImageView rightStripe;
        private final LinearLayout leftBlock;
        private final LinearLayout rightBlock;
        private final LinearLayout progressBlock;
        private final LinearLayout levelBlock;
        private final LinearLayout phraseBlock;
        private final TextViewCustom percentText;
        private final TextViewCustom wordsLabel;
        private final TextViewCustom phrasesLabel;
        private final TextViewCustom lettersLabel;
        private final TextViewCustom alphabetLabel;
        private final ProgressBar overallBar;
        private final ProgressBar app2LeftBar;
        private final ProgressBar app2RightBar;
        private final ProgressBar app2BaseBar;
        private final ProgressBar app3LeftBar;
        private final ProgressBar app3RightBar;
        private final ProgressBar app3BaseBar;
        private final ImageView infoIcon;
        private final TextView courseCountText;
        private final TextView statusText;
        private final ImageView statusIcon;

        public ProgressViewHolder(View view) {
            super(view);
            titleView = view.findViewById(ViewIds.courseTitle);
            flagIcon = view.findViewById(ViewIds.courseFlag);
            courseIcon = view.findViewById(ViewIds.courseImage);
            leftStripe = view.findViewById(ViewIds.courseStripeLeft);
            rightStripe = view.findViewById(ViewIds.courseStripeRight);
            leftBlock = view.findViewById(ViewIds.courseBlockLeft);
            rightBlock = view.findViewById(ViewIds.courseBlockRight);
            progressBlock = view.findViewById(ViewIds.alphabetBlock);
            levelBlock = view.findViewById(ViewIds.wordsBlock);
            phraseBlock = view.findViewById(ViewIds.phrasesBlock);
            percentText = view.findViewById(ViewIds.courseCount);
            wordsLabel = view.findViewById(ViewIds.wordsTitle);
            phrasesLabel = view.findViewById(ViewIds.wordsSubtitle);
            lettersLabel = view.findViewById(ViewIds.phrasesTitle);
            alphabetLabel = view.findViewById(ViewIds.phrasesSubtitle);
            overallBar = view.findViewById(ViewIds.overallProgress);
            app2LeftBar = view.findViewById(ViewIds.wordsProgressLeft);
            app2RightBar = view.findViewById(ViewIds.wordsProgressRight);
            app2BaseBar = view.findViewById(ViewIds.wordsProgressBase);
            app3LeftBar = view.findViewById(ViewIds.phrasesProgressLeft);
            app3RightBar = view.findViewById(ViewIds.phrasesProgressRight);
            app3BaseBar = view.findViewById(ViewIds.phrasesProgressBase);
            infoIcon = view.findViewById(ViewIds.courseInfo);
            courseCountText = view.findViewById(ViewIds.courseMore);
            statusText = view.findViewById(ViewIds.courseStatusText);
            statusIcon = view.findViewById(ViewIds.courseStatusIcon);
        }
    }

    /**
     * Card holder. It shares several ids with the header (title, flag, image, stripes, left block,
     * count, status), so both layouts need them or the bind calls on a null view.
     */
    public static class ExpandableViewHolder extends RecyclerView.ViewHolder {
        public final CardView cardView;
        public final TextViewCustom titleView;
        public final ImageView flagIcon;
        public final ImageView courseIcon;
        public final ImageView leftStripe;
        public final ImageView rightStripe;
        public final LinearLayout leftBlock;
        public final LinearLayout editBlock;
        public final LinearLayout deleteButton;
        public final TextViewCustom countText;
        public final NewExpandableRelativeLayout expandableLayout;
        public final TextView detailText;
        public final ImageView arrowIcon;

        public ExpandableViewHolder(View view) {
            super(view);
            cardView = view.findViewById(ViewIds.courseCard);
            titleView = view.findViewById(ViewIds.courseTitle);
            flagIcon = view.findViewById(ViewIds.courseFlag);
            courseIcon = view.findViewById(ViewIds.courseImage);
            leftStripe = view.findViewById(ViewIds.courseStripeLeft);
            rightStripe = view.findViewById(ViewIds.courseStripeRight);
            leftBlock = view.findViewById(ViewIds.courseBlockLeft);
            countText = view.findViewById(ViewIds.courseCount);
            expandableLayout = view.findViewById(ViewIds.courseExpandable);
            editBlock = view.findViewById(ViewIds.courseEditBlock);
            deleteButton = view.findViewById(ViewIds.courseDelete);
            detailText = view.findViewById(ViewIds.courseStatusText);
            arrowIcon = view.findViewById(ViewIds.courseStatusIcon);
        }
    }
}
