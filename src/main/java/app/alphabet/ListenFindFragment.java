/*
 * Runs a listening round: it plays the sound for one option at a time, and the player taps the
 * chip whose letter matches it. onViewCreated either restores the saved state or builds new state.
 * Restored state covers the chip list, the shuffled sound order, the hint flag and the remaining
 * count. When it builds new state, it makes the chips from the inherited options, pads them with
 * wrong choices and plays the first sound. setupViews binds the chips and buttons. Taps and hint
 * reveals both move the inherited index through voiceIds, and endGame is called once index reaches
 * the size of voiceIds.
 */
package app.alphabet;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.adapters3.ListenChipAdapter;
import app.model.quiz.Clue;
import app.model.quiz.HintList;
import app.model.quiz.QuestionDetail;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import tracing.PerformanceTracer;

public class ListenFindFragment extends AbcGameFragment {

    public Context context;

    public View rootView;
    public TextViewCustom remainingText;

    /**
     * Option numbers in the order their sounds are played; the inherited index points at the one
     * to find next, and a chip answers it when its id is equal.
     */
    public ArrayList<Integer> voiceIds = new ArrayList<>();
    /**
     * Chips shown in the grid, one per option plus any wrong choices; positions in this list are
     * the adapter positions used by the click and reveal code.
     */
    public ArrayList<Clue> listenItems = new ArrayList<>();
    /**
     * Count of sounds still to find, shown in remainingText; each correct tap or hint reveal
     * lowers it by one.
     */
    public int remaining;

    /**
     * Set when the hint starts the automatic reveal; it is saved so that a recreated view resumes
     * revealing in setupViews.
     */
    public boolean hintUsed = false;

    /**
     * Bound to the main looper and emptied in onDestroyView, so pending reveal steps stop when the
     * view goes away.
     */
    private final Handler revealHandler = new Handler(Looper.getMainLooper());

    // ===== Lifecycle =====

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentListenFind, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("AbcRevListenFind");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        // A restored view keeps the saved order and letters instead of drawing new random ones;
        // the keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            HintList tempListen = (HintList) savedInstanceState.getSerializable("tempListen");
            if (tempListen != null) {
                listenItems = tempListen.getItems();
            }

            voiceIds = savedInstanceState.getIntegerArrayList("listVoice");
            hintUsed = savedInstanceState.getBoolean("onEndGameUsedHint", false);
            remaining = savedInstanceState.getInt("remaining");
        } else {
            listenItems = new ArrayList<>();
            voiceIds = new ArrayList<>();

            // No more than 15 options are used, even if more are given.
            int itemCount = Math.min(options.size(), 15);

            for (int i = 0; i < itemCount; i++) {
                String voiceString;
                voiceString = buildVoiceString();

                // Passing the letters picked so far lets pickCaseIndex see earlier chips;
                // condition 1 takes the last letter unless it is a blank, and any other value
                // takes the first letter.
                int condition = pickCaseIndex(voiceString, options.get(i));

                if (condition == 1 && options.get(i).getLastLetter() != ' ') {
                    Clue clue = new Clue(options.get(i).getNumber(), options.get(i).getLastLetter(), options.get(i).getText(), true, false);
                    listenItems.add(clue);
                } else {
                    Clue clue = new Clue(options.get(i).getNumber(), options.get(i).getFirstLetter(), options.get(i).getText(), true, false);
                    listenItems.add(clue);
                }

                voiceIds.add(options.get(i).getNumber());
            }

            // Fewer than six chips are padded with wrong choices up to six in all, e.g. 4 options
            // ask for 2 more.
            if (itemCount < 6) {
                // The count asked for comes from options.size(), not itemCount; the two differ
                // only when itemCount is capped at 15, and this branch never runs then.
                ArrayList<QuestionDetail> dataExtra = helper.loadWrongChoices(context, options, 6 - options.size());
                if (!(dataExtra == null || dataExtra.isEmpty())) {
                    Collections.shuffle(dataExtra);

                    for (int i = 0; i < dataExtra.size(); i++) {
                        String voiceString;
                        voiceString = buildVoiceString();

                        int condition = pickCaseIndex(voiceString, dataExtra.get(i));

                        if (condition == 1 && dataExtra.get(i).getLastLetter() != ' ') {
                            // A wrong choice gets id 0 instead of a number from voiceIds, so a tap
                            // on it takes the wrong-answer branch as long as no option number is
                            // 0.
                            Clue clue = new Clue(0, dataExtra.get(i).getLastLetter(), dataExtra.get(i).getText(), true, false);
                            listenItems.add(clue);
                        } else {
                            Clue clue = new Clue(0, dataExtra.get(i).getFirstLetter(), dataExtra.get(i).getText(), true, false);

                            listenItems.add(clue);
                        }
                    }
                }
            }

            // The two lists are shuffled separately, so the chip layout does not follow the order
            // in which sounds are played.
            Collections.shuffle(listenItems);
            Collections.shuffle(voiceIds);

            // The first sound plays at once, and remaining starts at the number of sounds, e.g. 5
            // options give 5.
            activity.startLessonSound(voiceIds.get(0), 0L);
            remaining = voiceIds.size();
        }

        setupViews();
        trace.stop();
    }

    // ===== Views =====

    public void setupViews() {
        remainingText = rootView.findViewById(ViewIds.textRemaining);
        ImageView btnHint = rootView.findViewById(ViewIds.buttonHint);
        ImageView btnVolume = rootView.findViewById(ViewIds.buttonVolume);
        remainingText.setText(String.valueOf(remaining));

        RecyclerView recycler;
        recycler = rootView.findViewById(ViewIds.recyclerLetters);

        // At most three chips share a row.
        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(1)
                .setMaxViewsInRow(3)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 16;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        recycler.setLayoutManager(chipsLayoutManager);

        ListenChipAdapter adapter = new ListenChipAdapter(context, listenItems);
        recycler.setAdapter(adapter);

        // After one second, points the tutorial at the chip for the current sound.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                highlightMatchingItem(recycler, true);
            }
        }, 1000L);

        adapter.setOnItemClickListener(new ListenChipAdapter.ListenChipClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (clickEnabled) {
                    // The child at the clicked adapter position is taken as that chip's row, and
                    // its layout and letter views are restyled.
                    RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(position));
                    LinearLayout itemView = holder.itemView.findViewById(ViewIds.layoutLetter);
                    TextViewCustom letterText = holder.itemView.findViewById(ViewIds.textLetter);

                    // Taps after the last sound has been found do nothing.
                    if (index < voiceIds.size()) {
                        if (voiceIds.get(index) == listenItems.get(position).getId()) {
                            listenItems.get(position).setSolved(false);

                            remaining--;
                            remainingText.setText(String.valueOf(remaining));

                            // index moves on before the next sound is chosen, so the following
                            // option plays after 500 ms and its duration becomes the endGame
                            // delay; after the last match the duration stays 0.
                            index++;
                            itemView.setClickable(false);
                            handleCorrectAnswer(listenItems.get(position).getId(), 1);
                            setItemState(itemView, letterText, 1);

                            long duration = 0;
                            if (index < voiceIds.size()) {
                                duration = activity.startLessonSound(voiceIds.get(index), 500L).getDuration();
                            }

                            if (index == voiceIds.size()) endGame(questionIndex, duration);
                        } else {
                            // A wrong tap flashes the wrong background, reports the expected
                            // option number and replays its sound without moving index.
                            animateBackgroundTransition(itemView, ResourceIds.itemWrongBackground, ResourceIds.letterDefaultBackground, true);

                            handleWrongAnswer(voiceIds.get(index));
                            activity.startLessonSound(voiceIds.get(index), 0L);
                        }
                    }
                }
            }
        });

        // Resumes the reveal chain that was running when the state was saved.
        if (hintUsed) {
            revealNextItem(recycler);
        }

        AlphaTouchListener hintTouchListener = new AlphaTouchListener(btnHint, true);
        hintTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // consumeHint is called only while clicks are enabled; clickEnabled is then
                // cleared, and revealNextItem does not set it again, so taps stop while items are
                // revealed.
                if (clickEnabled && consumeHint()) {
                    clickEnabled = false;
                    hintUsed = true;

                    revealNextItem(recycler);
                }
                return false;
            }
        });

        AlphaTouchListener volumeTouchListener = new AlphaTouchListener(btnVolume, true);
        volumeTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                updateVolumeOverlay();

                // Replays only while a sound is still to be found.
                if (index < voiceIds.size()) {
                    activity.startLessonSound(voiceIds.get(index), 0L);
                }

                return false;
            }
        });
    }

    // ===== Game logic =====

    public final void highlightMatchingItem(RecyclerView recycler, boolean animate) {
        // Shows the tutorial on the first chip whose id equals the current sound's option number;
        // chips past the laid-out child count are skipped, and a finished round shows nothing.
        if (recycler != null) {
            for (int i = 0; i < listenItems.size(); i++) {
                if (voiceIds.size() > index && listenItems.get(i).getId() == voiceIds.get(index) && i < recycler.getChildCount()) {
                    RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(i));
                    if (holder != null) {
                        showTutorialAtIndex(holder.itemView, listenItems.get(i).getId(), animate);
                        return;
                    }
                }
            }
        }
    }

    public final String buildVoiceString() {
        // Joins the letters of the chips added so far; during the build loop in onViewCreated this
        // grows by one letter per option, e.g. after chips 'A' and 'b' it returns "Ab".
        StringBuilder voiceText = new StringBuilder();
        for (Clue clue : listenItems) {
            voiceText.append(clue.getLetter());
        }
        return voiceText.toString();
    }

    // Letters 'I' and 'l' look alike, so the case is chosen for them instead of at random
    public final int pickCaseIndex(String voiceString, QuestionDetail question) {
        ArrayList<Character> toExclude = new ArrayList<>();
        toExclude.add('I');
        toExclude.add('l');

        int condition = -1;

        // indexOf is 0 only when the string starts with that letter, so the check is skipped only
        // when both letters equal the first letter already placed; an empty string gives -1 for
        // both and always runs it.
        if (!(voiceString.indexOf(question.getLastLetter()) == 0 && voiceString.indexOf(question.getFirstLetter()) == 0)) {
            // Returns 1 when the last letter is 'I' or 'l' and 0 when the first letter is, testing
            // 'I' before 'l'; e.g. first 'L' and last 'l' give 1, so the caller shows 'l'.
            for (int i = 0; i < toExclude.size(); i++) {
                if (question.getLastLetter() == toExclude.get(i)) {
                    condition = 1;
                    return condition;
                } else if (question.getFirstLetter() == toExclude.get(i)) {
                    condition = 0;
                    return condition;
                }
            }
        }

        // Any other question gets 0 or 1 with even odds.
        Random random = new Random();
        condition = random.nextInt(2);

        return condition;
    }

    public final void revealNextItem(RecyclerView recycler) {
        // Solves the current sound as if it were tapped, then schedules itself 1.5 s later on
        // revealHandler, so one hint reveals every remaining item in turn until endGame.
        if (index < voiceIds.size()) {
            remaining--;
            remainingText.setText(String.valueOf(remaining));
            int position = 0;

            // Finds the first chip with the current option number; setting i to the size ends the
            // loop, and position stays 0 if none matches.
            for (int i = 0; i < listenItems.size(); i++) {
                if (voiceIds.get(index) == listenItems.get(i).getId()) {
                    position = i;
                    i = listenItems.size();
                }
            }

            index++;

            long delayTime = 0;

            // The view is restyled only when its position is among the laid-out children;
            // otherwise the answer is still recorded and index still advances.
            if (recycler != null && position < recycler.getChildCount()) {
                RecyclerView.ViewHolder holder = recycler.getChildViewHolder(recycler.getChildAt(position));
                listenItems.get(position).setSolved(false);

                if (holder != null) {
                    LinearLayout itemView = holder.itemView.findViewById(ViewIds.layoutLetter);
                    TextViewCustom letterText = holder.itemView.findViewById(ViewIds.textLetter);

                    if (index < voiceIds.size()) {
                        delayTime = activity.startLessonSound(voiceIds.get(index), 500L).getDuration();
                    }

                    setItemState(itemView, letterText, 1);
                    itemView.setClickable(false);
                }
            }

            // Passes 2 here, where a tap passes 1.
            handleCorrectAnswer(listenItems.get(position).getId(), 2);

            // delayTime is the next sound's duration when a view was found and a sound remains,
            // and 0 otherwise.
            if (index == voiceIds.size()) {
                endGame(questionIndex, delayTime);
            } else {
                revealHandler.postDelayed(new Runnable() {
                    public void run() {
                        revealNextItem(recycler);
                    }
                }, 1500L);
            }
        }
    }

    // ===== Lifecycle (continued) =====

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_listen_find");
    }

    @Override
    public void onDestroyView() {
        // Drops pending reveal steps so that none runs against a destroyed view.
        revealHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the lists and counters that onViewCreated reads back under the same keys.
        outState.putIntegerArrayList("listVoice", voiceIds);
        outState.putSerializable("tempListen", new HintList(listenItems));
        outState.putBoolean("onEndGameUsedHint", hintUsed);
        outState.putInt("remaining", remaining);
    }
}
