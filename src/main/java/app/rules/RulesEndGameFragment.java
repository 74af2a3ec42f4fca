/*
 * Shows the end-of-game results screen: the star progress, the earned bonus counts, and two
 * buttons that open a list of word groups answered correctly or wrongly. On a fresh start,
 * initViews sums the star progress, saves earnings, builds both group lists from the database,
 * saves progress in mode 2 and records study time; on recreation it reads the lists, progress and
 * selected button back from the saved state instead. A background thread looks up the next
 * achievement while the screen is shown. The close tap and the end of that lookup can arrive in
 * either order, and animState with finishRequested decides which of them finishes the game. Button
 * taps move between selection states, start slide animations and refill the word chip list through
 * populateList.
 */
package app.rules;

import achievements.AchievementManager;
import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters3.ChipRowAdapter;
import app.animation.DirectionItemAnimator;
import app.animation.FadeAnimator;
import app.animation.SlideAnimation;
import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.dialog.LoadingDialog2;
import app.learning.PhonemeFormatter;
import model.ProgressRecord;
import tracing.PerformanceTracer;
import app.progress.EarningsStore;
import app.progress.ProgressSaver;
import app.progress.StudyTimeTracker;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.StarProgressView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import model2.IndexedLabel;
import model2.LabeledList;
import model2.LessonInfo;
import model2.ShapeList;

import java.util.ArrayList;
import java.util.Arrays;

public class RulesEndGameFragment extends BaseGameFragment
{
    /**
     * Inflated view, stored before initViews runs so that setupButtons and populateList can find
     * their child views through it.
     */
    private View rootView;
    /**
     * Value handed to SlideAnimation to pick the motion. A tap on the open button moves 1 to 2,
     * and 2 or 3 back to 2 or 1. A tap that switches from the other list gives 3. It is not saved;
     * initViews sets it to 1 whenever a list is open after recreation.
     */
    private int selectionState = 0;
    /**
     * Which list is open: 0 none, 1 the correct list, 2 the wrong list. It is saved under
     * "selectedBtn".
     */
    private int selectedButton = 0;

    /**
     * Host context captured in onViewCreated before initViews; database queries, preferences and
     * the casts to AbstractActivity all use it.
     */
    Context activity;
    /**
     * Records from host.getUserData(); their getProgress values are summed into progress on a
     * fresh start.
     */
    ArrayList<ProgressRecord> starList = new ArrayList<>();
    /**
     * Word groups shown by the correct button, one LabeledList per parent media item; built on a
     * fresh start, read back from the saved state otherwise.
     */
    ArrayList<LabeledList> correctList = new ArrayList<>();
    ArrayList<LabeledList> wrongList = new ArrayList<>();
    /**
     * The two counts are numbers of groups, not words, and are set from the list sizes at the end
     * of initViews. slideDistance stays 0 until the first global layout, and orientation stays -1
     * until initViews reads it.
     */
    int correctCount = 0, wrongCount = 0, slideDistance = 0, orientation = -1;
    /**
     * Sum of the records' progress on a fresh start, or the saved value after recreation; it feeds
     * both the star bar and the bee animation.
     */
    float progress;
    boolean positionSwapped = false;
    /**
     * Created in initViews on a fresh start and set to null on recreation, so onSaveInstanceState
     * releases only the instance made by a fresh start.
     */
    LoadingDialog2 audioController;
    /**
     * Set to 2 on the main thread once the next achievement has loaded. While it is still 1,
     * a close tap only shows a loading dialog and leaves finishing to the lookup.
     */
    private int animState = 1;
    /**
     * Set by the close tap so the lookup knows it must finish the game itself when it
     * completes after the tap.
     */
    private boolean finishRequested = false;
    /**
     * pendingAction is shared by the restart and close touch callbacks, so only the first of them
     * to fire acts. showBees is passed to setupBeeAnimation on a fresh start; when it is false,
     * the star bar is shown at once.
     */
    private boolean pendingAction = true, showBees = true;

    /**
     * Written on the worker thread just before it posts to the main looper; read on the main
     * thread only after animState becomes 2 or inside that posted runnable.
     */
    AchievementManager.AchievementItem loadedResult;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(ResourceIdsMain.rules_end_game_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logs the screen view on every resume, so returning to the screen logs it again.
        new ScreenTracker().logScreenView(getActivity(), "screen_alpha_rules_end_game");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // The lists are wrapped in ShapeList to store them as one Serializable each.
        // selectionState is left out because initViews rebuilds it from selectedBtn.
        super.onSaveInstanceState(outState);
        outState.putSerializable("listCorrect", new ShapeList(correctList));
        outState.putSerializable("listWrong", new ShapeList(wrongList));
        outState.putBoolean("pos", positionSwapped);
        outState.putFloat("progress", progress);
        outState.putInt("selectedBtn", selectedButton);

        // Runs after the state is written; on a recreated fragment the field is null and nothing
        // is released.
        if (audioController != null)
            audioController.release();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // The trace covers view setup and starting the thread only, because it is stopped before
        // the lookup can finish.
        Trace trace = PerformanceTracer.startTrace("RulesEndGame");
        super.onViewCreated(view, savedInstanceState);

        // Must be set before initViews, whose database queries and casts read this field.
        activity = getActivity();
        rootView = view;

        // Needs rootView, which is assigned on the line above.
        initViews(savedInstanceState);

        // The achievement lookup runs off the main thread. A close tap and the end of this thread
        // can come in either order, and animState together with finishRequested decides which of
        // them finishes the game. Both flags are read and written on the main thread.
        new Thread()
        {
            @Override
            public void run()
            {
                // Runs on the worker thread, so a slow achievement lookup does not block the UI
                // thread.
                loadedResult = new AchievementManager().getNextAchievement(getContext(), appId);
                // Everything after the lookup runs on the main thread, which is why the two flags
                // need no other locking.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // From now on a close tap takes the direct branch in the touch callback
                        // instead of waiting.
                        animState = 2;

                        // Skipped once the fragment is detached; the host must be an
                        // AbstractActivity or the cast throws.
                        if (getContext() != null)
                            ((AbstractActivity) getContext()).refreshHintsCount();

                        // This runs only if the user tapped close before the lookup finished. The tap then
                        // showed a loading dialog and left the actual finish to the lookup.
                        if (finishRequested)
                        {
                            // Same choice the close tap makes directly: show the achievement if
                            // one was found, otherwise advance with -1 and 0.
                            if (loadedResult != null)
                                host.showAchievement(loadedResult);
                            else
                                host.advanceGame(-1, 0);
                        }
                    }
                });
            }
        }.start();

        trace.stop();
    }

    /**
     * Game mode 2: builds one group per child of the subtopic, containing the words of the
     * user's word records that belong to that child and whose mistake count matches the request. For
     * correct answers that means a count of 0 or less, for wrong answers more than 0. A child with
     * no matching word produces no group, so empty or missing word records give an empty list.
     */
    private ArrayList<LabeledList> collectWordGroupsByAnswer(boolean correctAnswer)
{
    // currentGroup is a reused buffer: each finished group gets a copy, and then the buffer is
    // cleared for the next child.
    ArrayList<LabeledList> dataList = new ArrayList<>();
    ArrayList<IndexedLabel> currentGroup = new ArrayList<>();

    // The caller assigns the result straight into correctList or wrongList, so an empty list here
    // means zero groups and a dimmed button.
    if (host.getUserWrongWords() == null || host.getUserWrongWords().isEmpty())
        return dataList;

    // Each row is one child media item of the subtopic in the stored language: column 0 is its
    // MediaID and column 1 is the InfoS1 text used for the group label.
    String sql = "Select MediaID, InfoS1 from Media where LanguageID = " + AppUtils.getStoredLanguageId(activity) +
            " and ParentMediaID = " + subtopicId;

    LearningDatabase adapter = AlphabetDatabase.getInstance(activity);
    Cursor cursor = adapter.query(sql);

    if (cursor != null)
    {
        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // Every record is checked for every child row, so the work is rows times records.
                // A record counts only if its topic, subtopic, game type and gameId (which must
                // equal the child's MediaID) all match.
                for (int i = 0; i < host.getUserWrongWords().size(); i++)
                {
                    if (host.getUserWrongWords().get(i).getTopicId() == topicId && host.getUserWrongWords().get(i).getSubtopicId() == subtopicId && host.getUserWrongWords().get(i).getGameId() == cursor.getInt(0) && host.getUserWrongWords().get(i).getGameType() == gameType)
                    {
                        // -1 means the record's mistake count does not fit the requested answer
                        // kind, so the record is skipped.
                        int wordId = -1;

                        // Example: a record with wrong count 0 goes to the correct list, and one
                        // with wrong count 3 goes to the wrong list.
                        if (correctAnswer && host.getUserWrongWords().get(i).getWrongCount() <= 0)
                        {
                            wordId = host.getUserWrongWords().get(i).getWordId();
                        } else if (!correctAnswer && host.getUserWrongWords().get(i).getWrongCount() > 0)
                        {
                            wordId = host.getUserWrongWords().get(i).getWordId();
                        }

                        if (wordId == -1)
                            continue;

                        // One query per matching record, and only its first row is used; a word
                        // with no row in WordParameters adds nothing.
                        Cursor wordPar = adapter.query("SELECT WordID, wordRep FROM WordParameters where WordID = " + wordId);
                        if (wordPar != null)
                        {
                            if (wordPar.getCount() > 0)
                            {
                                wordPar.moveToFirst();
                                currentGroup.add(new IndexedLabel(wordPar.getInt(0), wordPar.getString(1)));
                            }
                            wordPar.close();
                        }
                    }
                }

                // The group label comes from parseStressPattern applied to the child's InfoS1, or
                // an empty string when that returns null. A copy of the buffer is stored because
                // the buffer is cleared right after.
                if (!currentGroup.isEmpty())
                {
                    LessonInfo audioInfo = new PhonemeFormatter(activity).parseStressPattern(cursor.getString(1));
                    dataList.add(new LabeledList(new ArrayList<>(currentGroup), audioInfo != null ? audioInfo.getLabel() : ""));
                    currentGroup.clear();
                }

                cursor.moveToNext();
            }

        }
        // Closed whether or not it had rows; each per-word cursor above is closed inside the loop.
        cursor.close();
    }

    return dataList;
}

    /**
     * Builds groups for every mode except 2. It joins the gameIds of all records, finds the parent
     * media of those IDs, and for each parent collects the words of records whose child gameId
     * falls under that parent and whose isLastType equals correctAnswer. Each group is labelled
     * from the parent's InfoS1.
     */
    private ArrayList<LabeledList> collectWordGroupsByMedia(boolean correctAnswer)
    {
        // Comma list for the SQL IN clause; for example, gameIds 5 and 7 give "5, 7", with no
        // separator after the last.
        String wrongWordIds = "";
        for (int i = 0; i < host.getUserWrongWords().size(); i++)
        {
            wrongWordIds += host.getUserWrongWords().get(i).getGameId();

            if (i < host.getUserWrongWords().size() - 1)
                wrongWordIds += ", ";
        }

        ArrayList<LabeledList> dataList = new ArrayList<>();
        ArrayList<IndexedLabel> currentGroup = new ArrayList<>();

        // Both the inner and the outer select are limited to the stored language, so each parent
        // row is returned once even when several of its children are listed.
        String sql = "Select MediaID, InfoS1 from Media where LanguageID = " + AppUtils.getStoredLanguageId(activity) +
                " and MediaID in (Select ParentMediaID from Media where LanguageID = " + AppUtils.getStoredLanguageId(activity) +
                " and MediaID in (" + wrongWordIds + "))";

        LearningDatabase adapter = AlphabetDatabase.getInstance(activity);
        Cursor cursor = adapter.query(sql);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                while (!cursor.isAfterLast())
                {
                    ArrayList<String> listOfElements = new ArrayList<>();

                    // Children of the current parent; this query has no language filter.
                    sql = "Select MediaID from Media where ParentMediaID = " + cursor.getInt(0);
                    Cursor child = adapter.query(sql);
                    if (child != null)
                    {
                        if (child.getCount() > 0)
                        {
                            child.moveToFirst();
                            while (!child.isAfterLast())
                            {
                                for (int i = 0; i < host.getUserWrongWords().size(); i++)
                                {
                                    // Every child is compared against every record. Records with
                                    // isLastType true feed the correct list and the rest feed the
                                    // wrong list.
                                    if (host.getUserWrongWords().get(i).isLastType() == correctAnswer && host.getUserWrongWords().get(i).getGameId() == child.getInt(0))
                                    {
                                        // The same word ID may be added twice if two records share
                                        // it, but the IN query below still returns that word's row
                                        // once.
                                        listOfElements.add(String.valueOf(host.getUserWrongWords().get(i).getWordId()));
                                    }
                                }
                                child.moveToNext();
                            }
                        }
                        child.close();
                    }

                    if (!listOfElements.isEmpty())
                    {
                        // "[1, 2]" becomes the SQL list "(1, 2)"
                        String query = "SELECT WordID, wordRep FROM WordParameters where WordID in " +
                                Arrays.toString(listOfElements.toArray(new String[listOfElements.size()])).replace("[", "(").replace("]", ")");

                        // One row per distinct WordID found, in the order the database returns
                        // them; IDs with no row are dropped.
                        Cursor wordPar = adapter.query(query);
                        if (wordPar != null)
                        {
                            if (wordPar.getCount() > 0)
                            {
                                wordPar.moveToFirst();
                                while (!wordPar.isAfterLast())
                                {
                                    currentGroup.add(new IndexedLabel(wordPar.getInt(0), wordPar.getString(1)));

                                    wordPar.moveToNext();
                                }
                            }
                            wordPar.close();
                        }

                        // A parent whose listed words all lack WordParameters rows produces no
                        // group.
                        if (!currentGroup.isEmpty())
                        {
                            LessonInfo audioInfo = new PhonemeFormatter(activity).parseStressPattern(cursor.getString(1));
                            dataList.add(new LabeledList(new ArrayList<>(currentGroup), audioInfo != null ? audioInfo.getLabel() : ""));
                            currentGroup.clear();
                        }
                    }

                    cursor.moveToNext();
                }
            }
            // Parent cursor closed after all groups are built; each child and word cursor is
            // closed inside the loop.
            cursor.close();
        }

        return dataList;
    }

    /**
     * Sets up the correct and wrong result buttons, their counts and dimming, a one-time measure
     * of the slide distance, and the tap handlers that move selectionState and selectedButton,
     * refill the list and start the slide.
     */
    private void setupButtons(final View rootView)
    {
        final ConstraintLayout container = rootView.findViewById(ViewIds.buttons_container);
        final RelativeLayout correctLayout = rootView.findViewById(ViewIds.correct_layout);
        final RelativeLayout wrongLayout = rootView.findViewById(ViewIds.wrong_layout);
        RelativeLayout buttons = rootView.findViewById(ViewIds.buttons_layout);
        ImageView correctImage = rootView.findViewById(ViewIds.correct_image);
        ImageView wrongImage = rootView.findViewById(ViewIds.wrong_image);
        TextViewCustom correctText = rootView.findViewById(ViewIds.correct_text);
        TextViewCustom wrongText = rootView.findViewById(ViewIds.wrong_text);

        correctImage.setImageResource(ResourceIds.ic_correct);
        wrongImage.setImageResource(ResourceIds.ic_wrong);

        // A resource value of 1 makes every branch below behave as in portrait, toggle handling
        // included.
        boolean isTablet = getResources().getInteger(LayoutResourceIds.tenthLayoutId) == 1;

        // Portrait or tablet zeroes the height, landscape the width; the same axis is measured for
        // slideDistance below.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || isTablet)
            buttons.getLayoutParams().height = 0;
        else
            buttons.getLayoutParams().width = 0;

        // Because of the else, only one button is dimmed: with 0 correct and 0 wrong groups, only
        // the correct button is dimmed.
        if (correctCount <= 0)
            correctLayout.setAlpha(0.5f);
        else if (wrongCount <= 0)
            wrongLayout.setAlpha(0.5f);

        correctText.setText(String.valueOf(correctCount));
        wrongText.setText(String.valueOf(wrongCount));

        // Sizes are known only after layout, so slideDistance and any restored selection wait for
        // the first global layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The callback can arrive after the fragment has left its activity; it then does
                // nothing and stays registered.
                if (getContext() == null || !isAdded() || rootView.getViewTreeObserver() == null)
                    return;

                // Removed first, so the measuring and restoring below run once per view.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Example: in portrait with a container measured 400 px high, the slide distance
                // is 400.
                slideDistance = orientation == Configuration.ORIENTATION_PORTRAIT || isTablet ? container.getMeasuredHeight() : container.getMeasuredWidth();

                // Reopens a list chosen before (saved, or picked by default in landscape) with a
                // 50 ms slide, so it appears already open. Here the selected list's own count is
                // passed, while the tap handlers pass the other list's count.
                if (selectedButton == 1 || selectedButton == 2)
                {
                    if (selectedButton == 1)
                    {
                        populateList(true);
                        selectionState = 1;
                        SlideAnimation fadeOut = new SlideAnimation(getContext(), rootView, correctLayout, wrongLayout, buttons, slideDistance, selectionState, correctCount);
                        fadeOut.setDuration(50);
                        correctLayout.startAnimation(fadeOut);
                    } else
                    {
                        populateList(false);
                        selectionState = 1;
                        SlideAnimation fadeOut = new SlideAnimation(getContext(), rootView, wrongLayout, correctLayout, buttons, slideDistance, selectionState, wrongCount);
                        fadeOut.setDuration(50);
                        wrongLayout.startAnimation(fadeOut);
                    }
                }
            }
        });

        correctLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getContext() != null)
                {
                    // Portrait or tablet: a tap on this button toggles the correct list open and
                    // closed.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT || isTablet)
                    {
                        // Acts when the correct list has groups, or when it is already open, so an
                        // open empty list can still be closed.
                        if (correctCount > 0 || (selectedButton == 1 && (selectionState == 1 || selectionState == 3)))
                        {
                            closeTutorial(1);

                            populateList(true);

                            // Example: from state 0, a tap gives state 1 with button 1; a second
                            // tap gives state 2 with button 0; a third gives state 1 again. If the
                            // wrong list was open, the tap gives state 3 with button 1.
                            if (selectedButton == 1 || selectedButton == 0)
                            {
                                if (selectionState == 0)
                                {
                                    selectionState = 1;
                                    selectedButton = 1;
                                } else if (selectionState == 1)
                                {
                                    selectionState = 2;
                                    selectedButton = 0;
                                } else if (selectionState == 2)
                                {
                                    selectionState = 1;
                                    selectedButton = 1;
                                } else if (selectionState == 3)
                                {
                                    selectionState = 2;
                                    selectedButton = 0;
                                }
                            } else
                            {
                                selectionState = 3;
                                selectedButton = 1;
                            }

                            // Created after the state change so the animation sees the new
                            // selectionState; it is given the wrong list's count.
                            SlideAnimation fadeOut = new SlideAnimation(getContext(), rootView, correctLayout, wrongLayout, buttons, slideDistance, selectionState, wrongCount);
                            fadeOut.setDuration(360);
                            fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                            v.startAnimation(fadeOut);
                            fadeOut.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    // Gives an empty correct list its dimmed look back once the
                                    // slide ends.
                                    if (correctCount == 0)
                                        correctLayout.setAlpha(0.5f);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                        }
                    } else
                    {
                        // Landscape: a tap only switches over from the open wrong list and never
                        // closes a list, so the state is always 3 with button 1.
                        if (selectedButton == 2 && correctCount > 0)
                        {
                            selectionState = 3;
                            selectedButton = 1;

                            populateList(true);

                            SlideAnimation fadeOut = new SlideAnimation(getContext(), rootView, correctLayout, wrongLayout, buttons, slideDistance, selectionState, wrongCount);
                            fadeOut.setDuration(360);
                            fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                            v.startAnimation(fadeOut);
                            fadeOut.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    if (correctCount == 0)
                                        correctLayout.setAlpha(0.5f);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                        }
                    }
                }
            }
        });
        wrongLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getContext() != null)
                {
                    // Mirror of the correct button's portrait handling, with button value 2 and
                    // the wrong list; this handler does not call closeTutorial.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT || isTablet)
                    {
                        // Acts when the wrong list has groups, or when it is open and the tap is
                        // meant to close it.
                        if (wrongCount > 0 || (selectedButton == 2 && (selectionState == 1 || selectionState == 3)))
                        {
                            populateList(false);

                            // Same transitions as the correct button: 0 or 2 opens it as state 1,
                            // 1 or 3 closes it as state 2, and coming from the open correct list
                            // gives state 3.
                            if (selectedButton == 2 || selectedButton == 0)
                            {
                                if (selectionState == 0)
                                {
                                    selectionState = 1;
                                    selectedButton = 2;
                                } else if (selectionState == 1)
                                {
                                    selectionState = 2;
                                    selectedButton = 0;
                                } else if (selectionState == 2)
                                {
                                    selectionState = 1;
                                    selectedButton = 2;
                                } else if (selectionState == 3)
                                {
                                    selectionState = 2;
                                    selectedButton = 0;
                                }
                            } else
                            {
                                selectionState = 3;
                                selectedButton = 2;
                            }

                            // The roles of the two layouts are swapped compared with the correct
                            // handler, and the correct list's count is passed.
                            SlideAnimation fadeOut = new SlideAnimation(getContext(), rootView, wrongLayout, correctLayout, buttons, slideDistance, selectionState, correctCount);
                            fadeOut.setDuration(360);
                            fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                            v.startAnimation(fadeOut);
                            fadeOut.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    // Gives an empty wrong list its dimmed look back once the
                                    // slide ends.
                                    if (wrongCount == 0)
                                        wrongLayout.setAlpha(0.5f);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                        }
                    } else
                    {
                        // Landscape: only switches from the open correct list to the wrong list,
                        // and only when the wrong list has groups.
                        if (selectedButton == 1 && wrongCount > 0)
                        {
                            selectionState = 3;
                            selectedButton = 2;

                            populateList(false);

                            // Same slide setup as the portrait branch, run with state 3.
                            SlideAnimation fadeOut = new SlideAnimation(getContext(), rootView, wrongLayout, correctLayout, buttons, slideDistance, selectionState, correctCount);
                            fadeOut.setDuration(360);
                            fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                            v.startAnimation(fadeOut);
                            fadeOut.setAnimationListener(new Animation.AnimationListener()
                            {
                                @Override
                                public void onAnimationStart(Animation animation)
                                {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation)
                                {
                                    if (wrongCount == 0)
                                        wrongLayout.setAlpha(0.5f);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation)
                                {
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Needs rootView and activity to be set. On a fresh start it runs the one-time saving work
     * before setting up the screen; recreation skips that work, so earnings and study time are not
     * recorded again.
     */
    public void initViews(Bundle savedInstanceState)
    {
        RelativeLayout mainLayoutChallenge = rootView.findViewById(ViewIds.main_layout_challenge);
        StarProgressView progressBar = rootView.findViewById(ViewIds.star_progress);
        View layoutPoints = rootView.findViewById(ViewIds.layout_points);
        LottieAnimationView beeAnimation = rootView.findViewById(ViewIds.bee_animation);
        LinearLayout bonusBees = rootView.findViewById(ViewIds.bonus_bees);
        LinearLayout bonusFlowers = rootView.findViewById(ViewIds.bonus_flowers);
        TextView txtBonusBees = rootView.findViewById(ViewIds.txt_bonus_bees);
        TextView txtBonusFlowers = rootView.findViewById(ViewIds.txt_bonus_flowers);
        RelativeLayout badgesLayout = rootView.findViewById(ViewIds.badges_layout);
        View buttons = rootView.findViewById(ViewIds.result_buttons);
        ConstraintLayout texts = rootView.findViewById(ViewIds.texts_layout);
        View fakeTutorials = rootView.findViewById(ViewIds.fake_tutorials);
        View closeAchievements = rootView.findViewById(ViewIds.close_achievements);
        // A fresh instance on every call; on the recreation path it is replaced with null below.
        audioController = new LoadingDialog2();
        orientation = getResources().getConfiguration().orientation;
        // May be null; the loop below then leaves progress at 0.
        starList = host.getUserData();

        // Mode 4 hides the view whose touch calls host.restart.
        if (gameType == 4)
            fakeTutorials.setVisibility(View.GONE);

        if (savedInstanceState == null)
        {
            if (starList != null)
            {
                // progress starts at 0, so records with progress 0.5 and 1 give 1.5.
                for (int i = 0; i < starList.size(); i++)
                    progress += starList.get(i).getProgress();
            }

            // Earnings are saved only when something was earned; the logging call passes the
            // flower count alone.
            if (host.getLocalFlowers() > 0 || host.getLocalBees() > 0)
            {
                new EarningsStore().saveEarnings(activity, appId, host.getLocalFlowers(), host.getLocalBees());

                if (activity instanceof BaseAuthActivity)
                {
                    ((BaseAuthActivity) activity).logEarnVirtualCurrency(host.getLocalFlowers());
                }
            }

            // Mode 2 groups by answer under the subtopic. Every other mode groups by parent
            // media.
            if (gameType == 2)
                correctList = collectWordGroupsByAnswer(true);
            else
                correctList = collectWordGroupsByMedia(true);

            if (gameType == 2)
                wrongList = collectWordGroupsByAnswer(false);
            else
                wrongList = collectWordGroupsByMedia(false);

            // Only mode 2 saves progress here, after the mode 2 lists have been built from the
            // same records.
            if (gameType == 2)
            {
                new ProgressSaver().start(activity, starList, progress, host.getUserWrongWords());
            }

            StudyTimeTracker studyTimeTracker = new StudyTimeTracker();
            // Records the host's in-app duration under the stored language, then resets it so the
            // same time is not recorded twice.
            studyTimeTracker.recordDuration(activity, AppUtils.getStoredLanguageId(activity), host.getInAppDuration());

            host.resetInAppDuration();

            // Landscape phones open a list at once: the one with more groups, with ties going to
            // correct. Example: 3 correct and 2 wrong groups give button 1.
            if (getResources().getInteger(LayoutResourceIds.tenthLayoutId) != 1 && orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                selectedButton = correctList.size() >= wrongList.size() ? 1 : 2;
                selectionState = 1;
            }
        } else
        {
            // Setting it to null means onSaveInstanceState skips release for a recreated fragment.
            audioController = null;

            progress = savedInstanceState.getFloat("progress");
            positionSwapped = savedInstanceState.getBoolean("pos");
            // A missing entry leaves the list empty, so that side shows zero groups.
            ShapeList temp = (ShapeList) savedInstanceState.getSerializable("listCorrect");
            if (temp != null)
                correctList = temp.getShapes();
            temp = (ShapeList) savedInstanceState.getSerializable("listWrong");
            if (temp != null)
                wrongList = temp.getShapes();

            // 0 when nothing was open. Any open list maps back to state 1, because the layout
            // callback reopens it from the closed position.
            selectedButton = savedInstanceState.getInt("selectedBtn");
            switch (selectedButton)
            {
                case 1:
                    selectionState = 1;
                    break;
                case 2:
                    selectionState = 1;
                    break;
                default:
                    // Nothing was open: in landscape on a phone, the same default as on a fresh
                    // start applies.
                    if (getResources().getInteger(LayoutResourceIds.tenthLayoutId) != 1 && orientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        selectedButton = correctList.size() >= wrongList.size() ? 1 : 2;
                        selectionState = 1;
                    }
                    break;
            }
        }

        // Counts are taken after both paths have filled the lists, and before setupButtons reads
        // them.
        correctCount = correctList.size();
        wrongCount = wrongList.size();

        progressBar.setUpProgress(1, progress, true);

        // On a fresh start the results are hidden and handed to the activity's setupBeeAnimation.
        // The skip tap below also makes them visible.
        if (savedInstanceState == null)
        {
            progressBar.setVisibility(View.INVISIBLE);
            badgesLayout.setVisibility(View.INVISIBLE);
            buttons.setVisibility(View.INVISIBLE);
            texts.setVisibility(View.INVISIBLE);
            ((AbstractActivity) activity).setupBeeAnimation(beeAnimation, progress, showBees, progressBar, badgesLayout, buttons, texts);

            if (!showBees)
                progressBar.showWithAnimation(false);
        } else
        {
            ((AbstractActivity) activity).setupBeeAnimation(beeAnimation, progress, false, progressBar, badgesLayout, buttons, texts);
            progressBar.showWithAnimation(false);
        }

        // A bonus row is hidden when its count is 0 or less; otherwise it shows the count with a
        // plus sign, such as "+3".
        if (host.getLocalBees() <= 0)
            bonusBees.setVisibility(View.GONE);
        else
            txtBonusBees.setText("+" + host.getLocalBees());

        if (host.getLocalFlowers() <= 0)
            bonusFlowers.setVisibility(View.GONE);
        else
            txtBonusFlowers.setText("+" + host.getLocalFlowers());

        // The whole points area is hidden only when neither kind of bonus was earned.
        if (host.getLocalBees() <= 0 && host.getLocalFlowers() <= 0)
            layoutPoints.setVisibility(View.GONE);

        // Restart touch. Clearing pendingAction also disables the close button, and returning
        // false leaves the event to the rest of the touch handling.
        AlphaTouchListener touchListener = new AlphaTouchListener(fakeTutorials, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                if (pendingAction)
                {
                    pendingAction = false;
                    host.restart();
                }

                return false;
            }
        });

        touchListener = new AlphaTouchListener(closeAchievements, true);
        touchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                // Both conditions must hold: a tap after detachment, or after restart, does
                // nothing.
                if (pendingAction && getContext() != null)
                {
                    pendingAction = false;
                    finishRequested = true;

                    // If the achievement lookup is still running, only the loading dialog is
                    // shown. The lookup sees finishRequested and finishes the game.
                    if (animState == 1)
                    {
                        AbstractActivity activity = (AbstractActivity) getContext();
                        activity.showLoadingDialog();
                    } else
                    {
                        // The lookup has already finished, so the tap finishes the game with the
                        // same choice the posted runnable makes.
                        if (loadedResult != null)
                            host.showAchievement(loadedResult);
                        else
                            host.advanceGame(-1, 0);
                    }
                }
                return false;
            }
        });

        // A tap on the main layout skips the end-game intro. It counts the skip, carries the
        // intro's progress over to the bee animation, removes the intro's container and fades in
        // the results.
        mainLayoutChallenge.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LottieAnimationView lottie = rootView.findViewById(ViewIds.end_game_lottie);
                // After the first skip the intro view is gone, so later taps find null and do
                // nothing.
                if (lottie != null)
                {
                    AppPreferences.incrementSkipEndGameAnimation(activity);

                    beeAnimation.setVisibility(View.VISIBLE);
                    beeAnimation.setProgress(lottie.getProgress());
                    beeAnimation.playAnimation();

                    // The lottie's parent is removed, not the lottie itself, so the whole
                    // container disappears.
                    mainLayoutChallenge.removeView((View) lottie.getParent());

                    progressBar.showWithAnimation(false);

                    badgesLayout.setVisibility(View.VISIBLE);
                    buttons.setVisibility(View.VISIBLE);
                    texts.setVisibility(View.VISIBLE);

                    new FadeAnimator().fadeIn(badgesLayout, 350, 0);
                    new FadeAnimator().fadeIn(texts, 350, 0);

                    // Extra intro decoration is removed too, but only if it is present.
                    RelativeLayout bottomObstacles = mainLayoutChallenge.findViewById(ViewIds.bottom_obstacles);
                    if (bottomObstacles != null)
                        mainLayoutChallenge.removeView(bottomObstacles);
                }
            }
        });

        // Runs last, because it reads orientation, the counts and the restored selection set
        // above.
        setupButtons(rootView);
    }

    /**
     * Shows one of the two group lists in the chip list with the matching title. Each call builds
     * a new adapter, layout manager and item animator.
     */
    private void populateList(boolean correct)
    {
        // Copies the chosen list so the adapter does not hold correctList or wrongList itself.
        ArrayList<LabeledList> elements = new ArrayList<>();
        // Nothing happens when the view has not been created yet.
        if (rootView != null)
        {
            RecyclerView wordChips = rootView.findViewById(ViewIds.word_chips);
            TextView chipTitle = rootView.findViewById(ViewIds.chip_title);

            if (correct)
            {
                elements.addAll(correctList);
                chipTitle.setText(getResources().getString(ResourceIds2.correct_answers));
            } else
            {
                elements.addAll(wrongList);
                chipTitle.setText(getResources().getString(ResourceIds2.wrong_answers));
            }

            // An empty list makes the chip view invisible; it is not removed, so it keeps its
            // space in the layout.
            if (!elements.isEmpty())
            {
                wordChips.setVisibility(View.VISIBLE);
                wordChips.setLayoutManager(new LinearLayoutManager(activity));
                // Direction 1 is used for the correct list and 2 for the wrong list, matching the
                // selectedButton values.
                DirectionItemAnimator animator = new DirectionItemAnimator(correct ? 1 : 2);
                wordChips.setItemAnimator(animator);
                wordChips.setAdapter(new ChipRowAdapter(activity, elements));
            } else
                wordChips.setVisibility(View.INVISIBLE);
        }
    }
}
