/*
 * Runs a sorting game for one rule: a shuffled set of words, each of type 14 or 16 in the media
 * table, is shown one at a time in a horizontal pager. The learner sends each word to the left
 * option, which accepts type 14, or the right option, which accepts type 16. onViewCreated
 * restores the three lists from the saved bundle, or builds the game list with one SQL query.
 * setupViews then binds the pager and the two result lists and wires the taps. The inherited
 * currentIndex is the shared cursor: correct taps and the hint add the current word to a result
 * list and call moveNext, which scrolls the pager or, after the last word, finishes the game.
 */
package app.rules;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.ColoredItemAdapter;
import app.adapters.SimpleTextAdapter;
import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.database.UserDataDbHelper;
import app.learning.PhonemeFormatter;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.recyclerviewpager.RecyclerViewPager;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import model2.ChangeList;
import model2.ExceptionWord;
import model2.HighlightedText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RulesExceptionsFragment extends BaseGameFragment {
    public Context context;
    public View rootView;
    public LinearLayout leftLayout, rightLayout;
    public RecyclerViewPager mRecyclerView;
    /**
     * audioHidden is never assigned in this class. While it is false both play buttons are
     * visible; while it is true both are hidden.
     */
    public boolean audioHidden;

    /**
     * gameList holds the words to sort, in pager order. correctList and exceptionList collect
     * sorted words with the newest first. All three are saved and restored through ChangeList.
     */
    public ArrayList<ExceptionWord> gameList = new ArrayList<>(), correctList = new ArrayList<>(), exceptionList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentRulesExceptions, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker mScreenTracker = new ScreenTracker();
        mScreenTracker.logScreenView(getActivity(), "screen_alpha_rules_exceptions");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each list is wrapped in a serializable ChangeList. The keys here must match the ones
        // read in onViewCreated.
        outState.putSerializable("excGameData", new ChangeList(gameList));
        outState.putSerializable("correctListData", new ChangeList(correctList));
        outState.putSerializable("excepListData", new ChangeList(exceptionList));
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        Trace t = PerformanceTracer.startTrace("RulesExceptionsGame");
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        // Each list is restored only if its entry is present; a missing entry keeps the list the
        // fragment already holds.
        if (savedInstanceState != null) {
            ChangeList changes = (ChangeList) savedInstanceState.getSerializable("excGameData");

            if (changes != null) {
                gameList = changes.getChanges();
            }

            changes = (ChangeList) savedInstanceState.getSerializable("correctListData");

            if (changes != null) {
                correctList = changes.getChanges();
            }

            changes = (ChangeList) savedInstanceState.getSerializable("excepListData");

            if (changes != null) {
                exceptionList = changes.getChanges();
            }
        } else if (gameList == null || gameList.size() == 0) {
            gameList = new ArrayList<>();
            correctList = new ArrayList<>();
            exceptionList = new ArrayList<>();

            Random rnd = new Random();
            // At most 3 type-14 words and at most differCount type-16 words are taken. A game
            // therefore has at most 8 words, and fewer when the rule has fewer rows.
            int exceptCount = 3;
            //generating random number from 3-5
            int differCount = rnd.nextInt(3) + 3;

            // Each inner select draws its own random sample of words whose parent is a type-11 row
            // in the stored language under ruleId. UNION ALL joins the two samples, and the outer
            // order by random() shuffles the mix. For example, 3 type-14 and 4 type-16 words give
            // 7 pager pages in random order.
            String query = "Select * from (Select * from (Select MediaID, ParentMediaID, TypeID, InfoS1 From Media " +
                    "Where TypeID = 14 and ParentMediaID in (select MediaID from Media where LanguageID = " +
                    AppUtils.getStoredLanguageId(context) + " and TypeID = 11 and ParentMediaID = " + ruleId + ") order by random() Limit " + exceptCount + ") UNION All " +
                    "Select * from (Select MediaID, ParentMediaID, TypeID, InfoS1 From Media " +
                    "Where TypeID = 16 and ParentMediaID in (select MediaID from Media where  LanguageID = " +
                    AppUtils.getStoredLanguageId(context) + " and TypeID = 11 and ParentMediaID = " + ruleId + ")order by random() Limit " + differCount + ")) order by random()";

            // A null cursor or zero rows leaves gameList empty. No audio then plays, and the taps
            // guarded by currentIndex < size do nothing; only the done button still works.
            Cursor c = AlphabetDatabase.getInstance(context).query(query);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    while (!c.isAfterLast()) {
                        // Columns map in select order: MediaID, ParentMediaID, TypeID, and InfoS1
                        // as the word's text.
                        gameList.add(new ExceptionWord(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), true));

                        c.moveToNext();
                    }
                }

                c.close();
            }

            if (gameList != null && gameList.size() > 0) {
                // The first word is played once here; later words play from the pager's page
                // listener or the play buttons.
                playWord(gameList.get(0).getMediaId(), false, 0);
            }
        }

        setupViews();
        t.stop();
    }

    /**
     * Highlights the option that matches the current word
     */
    private void showCurrentPanel() {
        // Type 14 points the tutorial at the left option and any other type at the right one. Once
        // currentIndex is past the last word, nothing is shown.
        if (currentIndex < gameList.size()) {
            if (gameList.get(currentIndex).getTypeId() == 14) {
                if (leftLayout != null) {
                    showTutorialOnView(leftLayout, true);
                }
            } else if (rightLayout != null) {
                showTutorialOnView(rightLayout, true);
            }
        }
    }

    /**
     * Adds the current word to exceptionList and moves to the next word
     */
    public final void addToExceptions(LinearLayout layout, ColoredItemAdapter adapter) {
        // Reversing, appending and reversing back puts the new word at the front. For example, [A,
        // B] becomes [B, A], then [B, A, C], then [C, A, B], so the newest word shows first.
        Collections.reverse(exceptionList);
        // A new ExceptionWord is built from the current word's fields rather than adding the game
        // list's own object.
        exceptionList.add(new ExceptionWord(gameList.get(currentIndex).getMediaId(), gameList.get(currentIndex).getParentMediaId(), gameList.get(currentIndex).getTypeId(), gameList.get(currentIndex).getText(), true));
        animateOptionBackground(layout, ResourceIds.exceptionOptionBackground, ResourceIds.exceptionOptionCorrectBackground, true);
        Collections.reverse(exceptionList);

        adapter.notifyDataSetChanged();
        // moveNext advances currentIndex, so it must come last, after every read of the current
        // word.
        moveNext();
    }

    /**
     * Adds the current word to correctList and moves to the next word
     */
    public final void addToCorrect(LinearLayout layout, ColoredItemAdapter adapter) {
        // This uses the same front insertion as addToExceptions, but into correctList.
        Collections.reverse(correctList);
        correctList.add(new ExceptionWord(gameList.get(currentIndex).getMediaId(), gameList.get(currentIndex).getParentMediaId(), gameList.get(currentIndex).getTypeId(), gameList.get(currentIndex).getText(), true));
        animateOptionBackground(layout, ResourceIds.exceptionOptionBackground, ResourceIds.exceptionOptionCorrectBackground, true);
        Collections.reverse(correctList);

        adapter.notifyDataSetChanged();
        moveNext();
    }

    /**
     * Initializing all views and adapters for RecyclerViewPager
     */
    public void setupViews() {
        ImageView ivNext = rootView.findViewById(ViewIds.nextButton);
        ImageView ivPrev = rootView.findViewById(ViewIds.prevButton);
        TextView tvTranscription = rootView.findViewById(ViewIds.exceptionsTranscription);

        // Both play buttons follow one visibility rule taken from audioHidden.
        ivPrev.setVisibility(audioHidden ? View.INVISIBLE : View.VISIBLE);
        ivNext.setVisibility(!audioHidden ? View.VISIBLE : View.INVISIBLE);

        leftLayout = rootView.findViewById(ViewIds.ruleOption);
        rightLayout = rootView.findViewById(ViewIds.exceptionOption);

        LinearLayout doneLayout = rootView.findViewById(ViewIds.doneLayout);
        ImageView ivSpeaker = rootView.findViewById(ViewIds.speakerButton);

        // The word's sound markup is shown as the text that the formatter makes of it.
        HighlightedText transcription = new PhonemeFormatter().createSegmentation(imagePath, audioPath);
        tvTranscription.setText("/" + (transcription == null ? audioPath : transcription.text) + "/");

        mRecyclerView = rootView.findViewById(ViewIds.wordPager);

        SimpleTextAdapter simpleTextAdapter = new SimpleTextAdapter(context, gameList);
        mRecyclerView.setAdapter(simpleTextAdapter);

        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // After a restore the pager jumps to the current word. The bound check skips the scroll
        // when every word has already been sorted.
        if (mRecyclerView.getAdapter() != null && currentIndex < mRecyclerView.getAdapter().getItemCount()) {
            mRecyclerView.scrollToPosition(currentIndex);
        }
        // Layout is suppressed, which freezes the pager's layout at this point. Pages change only
        // through scrollToPosition calls.
        mRecyclerView.suppressLayout(true);
        mRecyclerView.addOnPageChangedListener(new RecyclerViewPager.OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPosition, int newPosition) {
                // Each page change plays that page's word, guarded against positions past the end
                // of gameList.
                if (newPosition < gameList.size()) {
                    playWord(gameList.get(newPosition).getMediaId(), false, 0);
                }
            }
        });

        // Each result list gets its own adapter, and these are the adapters the tap handlers pass
        // to addToCorrect and addToExceptions.
        LinearLayoutManager correctLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        RecyclerView rvCorrect = rootView.findViewById(ViewIds.correctWordsList);
        rvCorrect.setLayoutManager(correctLayout);
        final ColoredItemAdapter coloredCorrectItemAdapter = new ColoredItemAdapter(getActivity(), correctList);
        rvCorrect.setAdapter(coloredCorrectItemAdapter);

        LinearLayoutManager excepLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        RecyclerView rvException = rootView.findViewById(ViewIds.exceptionWordsList);
        rvException.setLayoutManager(excepLayout);
        final ColoredItemAdapter coloredWrongItemAdapter = new ColoredItemAdapter(getActivity(), exceptionList);
        rvException.setAdapter(coloredWrongItemAdapter);

        Handler panelTransition = new Handler();

        // After a one-second delay, the tutorial points at the side the current word belongs to.
        panelTransition.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCurrentPanel();
            }
        }, 1000);

        new AlphaTouchListener(leftLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The left option accepts only type 14. A correct tap saves answer code 1 with the
                // parent and word ids, then moves the word into correctList.
                if (touchEnabled && currentIndex < gameList.size()) {
                    if (gameList.get(currentIndex).getTypeId() == 14) {
                        saveAnswer(gameList.get(currentIndex).getParentMediaId(), gameList.get(currentIndex).getMediaId(), 1);
                        addToCorrect(leftLayout, coloredCorrectItemAdapter);
                    } else {
                        animateOptionBackground(leftLayout, ResourceIds.exceptionOptionBackground, ResourceIds.exceptionOptionWrongBackground, true);
                        // Only wrong taps on the left option are written to the
                        // alphabetWrongExceptions table, together with subtopicId. Wrong taps on
                        // the right option are only reported.
                        insertWrongException(gameList.get(currentIndex).getMediaId(), subtopicId);
                        onWrongAnswer(gameList.get(currentIndex).getMediaId());
                    }
                }

                return false;
            }
        });

        new AlphaTouchListener(rightLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (touchEnabled && currentIndex < gameList.size()) {
                    // The right option accepts only type 16, otherwise mirroring the left handler.
                    if (gameList.get(currentIndex).getTypeId() == 16) {
                        saveAnswer(gameList.get(currentIndex).getParentMediaId(), gameList.get(currentIndex).getMediaId(), 1);
                        addToExceptions(rightLayout, coloredWrongItemAdapter);
                    } else {
                        animateOptionBackground(rightLayout, ResourceIds.exceptionOptionBackground, ResourceIds.exceptionOptionWrongBackground, true);
                        onWrongAnswer(gameList.get(currentIndex).getMediaId());
                    }
                }

                return false;
            }
        });

        new AlphaTouchListener(ivSpeaker, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // The hint sorts the current word for the learner once canUseHint allows it.
                if (touchEnabled && currentIndex < gameList.size() && canUseHint()) {
                    // Words from the query are all type 14 or 16, so the loop ends on its first
                    // pass. A type-16 word goes to exceptions with answer code 2, and the tutorial
                    // moves to the next word. A type-14 word goes to correctList and bumps the
                    // host's counter instead of saving an answer.
                    for (int pos = currentIndex; pos < gameList.size(); pos++) {
                        if (gameList.get(pos).getTypeId() == 16) {
                            saveAnswer(gameList.get(currentIndex).getParentMediaId(), gameList.get(currentIndex).getMediaId(), 2);
                            addToExceptions(rightLayout, coloredWrongItemAdapter);
                            showCurrentPanel();

                            break;
                        } else if (gameList.get(currentIndex).getTypeId() == 14) {
                            addToCorrect(leftLayout, coloredCorrectItemAdapter);

                            host.updateCounterDefault(1, gameId, true);

                            break;
                        }
                    }
                }

                return false;
            }
        });

        new AlphaTouchListener(doneLayout, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (touchEnabled) {
                    // Done ends the game with code 121 at any point, even with words still
                    // unsorted.
                    finishGame(121, 0);
                }

                return false;
            }
        });

        ivPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons replay the current word and differ only in the boolean passed to
                // playWord.
                if (currentIndex < gameList.size()) {
                    playWord(gameList.get(currentIndex).getMediaId(), false, 0);
                }
            }
        });

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentIndex < gameList.size()) {
                    playWord(gameList.get(currentIndex).getMediaId(), true, 0);
                }
            }
        });
    }

    /**
     * Each call inserts one row, so repeating a mistake on the same word adds another row.
     */
    public final void insertWrongException(int ExcWordID, int ExcSubtopicID) {
        LearningDatabase db = UserDataDbHelper.getUserInstance(context);

        ContentValues cv = new ContentValues();
        cv.put("ExcWordID", ExcWordID);
        cv.put("ExcSubtopicID", ExcSubtopicID);

        db.insertRow("alphabetWrongExceptions", null, cv);
    }

    public final void moveNext() {
        // currentIndex can end one past the last word, and every other reader checks it against
        // gameList.size() first.
        currentIndex++;

        if (currentIndex < gameList.size()) {
            // The next word is unhidden before the pager scrolls to it.
            gameList.get(currentIndex).setHidden(false);
        } else {
            // After the last word the game ends with code 121, the same code the done button uses.
            finishGame(121, 0);
        }

        if (currentIndex < gameList.size()) {
            // No scroll is made after the last word, since finishGame has already taken over.
            mRecyclerView.smoothScrollToPage(currentIndex);
        }
    }
}
