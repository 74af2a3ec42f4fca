/*
 * Runs a fill-in round: a row of letters from the inherited options is shown with up to two slots
 * blanked, and the player taps letter chips to fill the blanks. onViewCreated either restores the
 * slots and chips from the saved state or builds them. When it builds them, it picks the blanks,
 * pads the chips with distractor letters loaded from the database and passes all slot ids to
 * activity.playSequence. setupViews draws the row as HTML with coloured blanks, lays out the
 * chips, and sends taps and the hint to onChipTapped. onChipTapped checks a chip against the first
 * blank and calls endGame once no blanks are left.
 */
package app.alphabet;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.utils.AppUtils;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import app.adapters3.LetterChipAdapter;
import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.model.quiz.QuestionDetail;
import app.model.quiz.Slot;
import app.model.quiz.Tile;
import app.model.quiz.WordList;
import app.model.quiz.TagList;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;
import app.resources.ResourceIds;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import tracing.PerformanceTracer;

public class WriteLettersFragment extends AbcGameFragment {

    public Context context;

    public View rootView;
    public RecyclerView recycler;
    public TextView displayText;

    /**
     * HTML shown for each blank slot; its colour is replaced with the accent colour in
     * onViewCreated.
     */
    public String blankMarkup = "<font color='" + "#F5B800" + "'> _ </font>";

    /**
     * The shown row; a slot whose answer is '_' is a blank still to fill, and filling it replaces
     * the slot with one whose answer equals its letter.
     */
    public ArrayList<Slot> tableLetters = new ArrayList<>();
    /**
     * Chips to tap: one per blank with that blank's id and letter, plus distractors up to six
     * chips in all.
     */
    public ArrayList<Tile> chipLetters = new ArrayList<>();

    /**
     * Holds the delayed tutorial; onDestroyView clears it.
     */
    private final Handler tutorialHandler = new Handler();

    // ===== Lifecycle =====

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.fragmentWriteLetters, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Trace trace = PerformanceTracer.startTrace("AbcRevListenComplete");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        blankMarkup = "<font color='" + AppUtils.getAccentColor(getContext()) + "'> _ </font>";

        // A restored view keeps its blanks and chips, and no sequence is played on this path.
        if (savedInstanceState != null) {
            TagList ListLettersSubmited = (TagList) savedInstanceState.getSerializable("ListTableLetters");
            if (ListLettersSubmited != null)
                tableLetters = ListLettersSubmited.getItems();

            WordList ListWordsMix = (WordList) savedInstanceState.getSerializable("ListAdapterLetters");
            if (ListWordsMix != null) chipLetters = ListWordsMix.getItems();

        } else {
            tableLetters = new ArrayList<>();
            chipLetters = new ArrayList<>();

            ArrayList<QuestionDetail> optionsCopy = new ArrayList<>(options);

            // Nothing to build without options; the trace is stopped here because this path
            // skips setupViews and the final stop.
            if (optionsCopy.size() == 0) {
                trace.stop();
                return;
            }

            for (int i = 0; i < optionsCopy.size(); i++) {
                char slotLetter;

                // letter is inherited; "c" selects each option's last letter, and any other value
                // selects the first letter.
                if (letter.equals("c")) {
                    slotLetter = optionsCopy.get(i).getLastLetter();
                } else {
                    slotLetter = optionsCopy.get(i).getFirstLetter();
                }
                // Each slot starts with its answer equal to its letter, so it shows as filled.
                tableLetters.add(new Slot(optionsCopy.get(i).getNumber(), slotLetter, slotLetter, false));
            }

            // Two different slots among the first three are hidden
            Random random = new Random();
            int randomId1 = random.nextInt(3);

            int randomId2;
            // Draws again until the two differ, e.g. 1, then 1, then 2 gives slots 1 and 2.
            do {
                randomId2 = random.nextInt(3);
            } while (randomId1 == randomId2);

            // Offsets count from the end of tableLetters, which equals options.size() here, so
            // both hidden slots fall among the first three slots. With fewer than three options
            // an index can land past the end and simply hide nothing.
            int hiddenIndex1 = tableLetters.size() - options.size() + randomId1;
            int hiddenIndex2 = tableLetters.size() - options.size() + randomId2;

            for (int i = 0; i < tableLetters.size(); i++) {
                if (i == hiddenIndex1 || i == hiddenIndex2) {
                    // Blanking a slot adds the matching chip, so each blank has one correct chip
                    // by id.
                    tableLetters.get(i).setAnswer('_');
                    chipLetters.add(new Tile(tableLetters.get(i).getId(), tableLetters.get(i).getLetter(), true));
                }
            }

            // Builds a comma-separated id list for the SQL "not in" clause, e.g. ids 12, 40 and 7
            // give "12, 40, 7". It is never empty here, since the method returns earlier when
            // there are no options.
            String exclusions = "";
            for (int i = 0; i < tableLetters.size(); i++) {
                exclusions += tableLetters.get(i).getId();
                if (i < tableLetters.size() - 1) exclusions += ", ";
            }

            ArrayList<QuestionDetail> dataExtra = loadCandidates(context, exclusions);

            if (!dataExtra.isEmpty()) {
                Collections.shuffle(dataExtra);

                // With two blanks, four distractors are taken.
                int extraNeeded = 6 - chipLetters.size();

                for (int i = 0; i < dataExtra.size(); i++) {
                    if (extraNeeded > 0) {
                        char chipLetter;
                        if (letter.equals("c")) {
                            chipLetter = dataExtra.get(i).getLastLetter();
                        } else {
                            chipLetter = dataExtra.get(i).getFirstLetter();
                        }

                        // A candidate is skipped if its id or its letter is already on a chip, so
                        // no two chips show the same letter; once extraNeeded reaches 0 the rest
                        // are passed over.
                        if (isLetterUnused(dataExtra.get(i).getNumber(), chipLetter)) {
                            int number = dataExtra.get(i).getNumber();
                            chipLetters.add(new Tile(number, chipLetter, true));
                            extraNeeded--;
                        }
                    }
                }
            }

            Collections.shuffle(chipLetters);

            // All slot ids go to playSequence in row order, not just the blanks.
            ArrayList<Integer> inputIds = new ArrayList<>();
            for (int i = 0; i < tableLetters.size(); i++) {
                inputIds.add(tableLetters.get(i).getId());
            }
            activity.playSequence(1, inputIds, false);
        }

        setupViews();
        trace.stop();
    }

    // ===== Loading =====

    @SuppressLint("Range")
    public final ArrayList<QuestionDetail> loadCandidates(Context context, String exclusions) {
        // Returns every Media row two levels below an entry with TypeID 5 and InfoN1 1 in the
        // stored language, minus the ids in exclusions; exclusions is inserted as-is, so it must
        // be a comma-separated list.
        LearningDatabase db = AlphabetDatabase.getInstance(context);

        String selection = "Select MediaID, InfoS1, InfoS2, InfoS4, InfoS5, InfoS6, ParentMediaID from Media "
                + "where ParentMediaID in(SELECT MediaID FROM Media WHERE ParentMediaID in(select MediaID from Media "
                + "where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and TypeID = 5 and InfoN1 = 1)) and MediaID not in (" + exclusions + ")";

        ArrayList<QuestionDetail> data = new ArrayList<>();

        Cursor cursor = db.query(selection);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // InfoS1 is kept both as a string and as its first char.
                    String firstLetterStr = cursor.getString(cursor.getColumnIndex("InfoS1"));
                    char firstLetterChar = firstLetterStr.charAt(0);

                    String lastLetterStr = cursor.getString(cursor.getColumnIndex("InfoS2"));
                    // An empty InfoS2 becomes a blank char, which ListenFindFragment treats as
                    // having no last letter.
                    char lastLetterChar = lastLetterStr.isEmpty() ? ' ' : lastLetterStr.charAt(0);

                    String firstWord = cursor.getString(cursor.getColumnIndex("InfoS6"));

                    String imageWords = cursor.getString(cursor.getColumnIndex("InfoS4"));
                    String imagePuzzle;
                    // The image comes from InfoS4, falling back to InfoS5 when InfoS4 is empty.
                    if (imageWords.isEmpty()) {
                        imagePuzzle = cursor.getString(cursor.getColumnIndex("InfoS5"));
                    } else {
                        imagePuzzle = cursor.getString(cursor.getColumnIndex("InfoS4"));
                    }

                    QuestionDetail detail = new QuestionDetail(cursor.getInt(cursor.getColumnIndex("MediaID")), firstLetterStr, firstLetterChar, lastLetterChar, imagePuzzle, firstWord,
                            cursor.getInt(cursor.getColumnIndex("ParentMediaID")));
                    data.add(detail);

                    cursor.moveToNext();
                }
            }
            // Closed after reading; a null cursor or a query with no rows gives an empty list.
            cursor.close();
        }
        return data;
    }

    // ===== Views =====

    public void setupViews() {
        recycler = rootView.findViewById(ViewIds.recyclerLetters);
        ImageView btnHint = rootView.findViewById(ViewIds.buttonHint);
        ImageView btnVolume = rootView.findViewById(ViewIds.buttonVolume);
        ImageView volumeBar = rootView.findViewById(ViewIds.volumeIndicator);

        btnVolume.setBackground(androidx.core.content.ContextCompat.getDrawable(context, ResourceIds.volumeBackground));
        volumeBar.setVisibility(View.INVISIBLE);

        displayText = rootView.findViewById(ViewIds.textLetters);

        String formattedText = "";
        // Builds the row as HTML, e.g. slots A, blank, C give "A" + blankMarkup + "C".
        for (int i = 0; i < tableLetters.size(); i++) {
            if (tableLetters.get(i).getAnswer() == '_') {
                formattedText += blankMarkup;
            } else {
                formattedText += tableLetters.get(i).getLetter();
            }
        }

        displayText.setText(AppUtils.toSpanned(formattedText));

        LetterChipAdapter adapter = new LetterChipAdapter(context, chipLetters);
        recycler.setAdapter(adapter);

        int spanCount;
        // Row width follows chip count: up to 6 chips give 3 per row, 7 to 10 give 5, and more
        // give 6.
        if (chipLetters.size() > 6 && chipLetters.size() <= 10) {
            spanCount = 5;
        } else if (chipLetters.size() > 10) {
            spanCount = 6;
        } else {
            spanCount = 3;
        }

        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(spanCount)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 1;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        recycler.setLayoutManager(chipsLayoutManager);
        // Stops further layout passes and scrolling, so child indexes keep matching the positions
        // first laid out while chips are restyled.
        recycler.suppressLayout(true);

        // The tutorial waits one second per slot, e.g. 4 slots wait 4 s.
        tutorialHandler.postDelayed(new Runnable() {
            public void run() {
                highlightCurrentSlot();
            }
        }, tableLetters.size() * 1000L);

        adapter.setOnItemClickListener(new LetterChipAdapter.LetterChipClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (clickEnabled) {
                    // The child at the clicked position is taken as that chip's view, and state 1
                    // is passed for a tap.
                    LinearLayout letterLayout = recycler.getChildViewHolder(recycler.getChildAt(position)).itemView.findViewById(ViewIds.layoutLetter);
                    onChipTapped(letterLayout, position, 1);
                }
            }
        });

        AlphaTouchListener hintTouchListener = new AlphaTouchListener(btnHint, true);
        hintTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                if (clickEnabled && consumeHint()) {
                    // Walks the blanks left to right and taps the matching chip for each with
                    // state 2; onChipTapped always fills the first blank, so in this order every
                    // call matches and one hint fills every blank.
                    for (int i = 0; i < tableLetters.size(); i++) {
                        if (tableLetters.get(i).getAnswer() == '_') {
                            for (int j = 0; j < chipLetters.size(); j++) {
                                if (chipLetters.get(j).getId() == tableLetters.get(i).getId()) {
                                    // Here the chip view is found by tag j inside the child at j,
                                    // not by the layout id used for taps.
                                    LinearLayout letterLayout = recycler.getChildViewHolder(recycler.getChildAt(j)).itemView.findViewWithTag(j);
                                    onChipTapped(letterLayout, j, 2);
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });

        AlphaTouchListener volumeTouchListener = new AlphaTouchListener(btnVolume, true);
        volumeTouchListener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                updateVolumeOverlay();
                // Replays the ids of the whole row, not only the blanks.
                ArrayList<Integer> letterIds = new ArrayList<>();
                for (int i = 0; i < tableLetters.size(); i++) {
                    letterIds.add(tableLetters.get(i).getId());
                }
                activity.playSequence(1, letterIds, false);
                return false;
            }
        });
    }

    // ===== Game logic =====

    private void highlightCurrentSlot() {
        // Points the tutorial at the chip for the first blank; if that chip is beyond the laid-out
        // children the search moves on to later blanks, and with no match nothing is shown.
        if (recycler != null) {
            RecyclerView.ViewHolder holder = null;
            int letterId = 0;
            for (int i = 0; i < tableLetters.size(); i++) {
                if (tableLetters.get(i).getAnswer() == '_') {
                    for (int j = 0; j < chipLetters.size(); j++) {
                        if (chipLetters.get(j).getId() == tableLetters.get(i).getId()) {
                            letterId = tableLetters.get(i).getId();
                            if (j < recycler.getChildCount()) {
                                holder = recycler.getChildViewHolder(recycler.getChildAt(j));
                                break;
                            }
                        }
                    }
                    // Ends the outer loop once a view has been found.
                    if (holder != null) break;
                }
            }

            if (holder != null) {
                View v = holder.itemView;
                showTutorialAtIndex(v, letterId, true);
            }
        }
    }

    public void onChipTapped(View view, int position, int completedState) {
        // Only the first blank counts: a chip whose id differs from it is wrong even if it fits a
        // later blank, so blanks fill strictly left to right.
        for (int i = 0; i < tableLetters.size(); i++) {
            if (tableLetters.get(i).getAnswer() == '_') {
                if (!(chipLetters.get(position).getId() == tableLetters.get(i).getId())) {
                    // Flashes the wrong background for 500 ms and reports the id that was
                    // expected.
                    AppUtils.crossfadeBackground(context, view, ResourceIds.letterWrongBackground, ResourceIds.letterDefaultBackground, 500);
                    handleWrongAnswer(tableLetters.get(i).getId());
                    return;
                }

                // A new Slot whose answer equals its letter clears the blank before the row is
                // redrawn.
                tableLetters.set(i, new Slot(tableLetters.get(i).getId(), tableLetters.get(i).getLetter(), tableLetters.get(i).getLetter(), false));
                refreshDisplayText();

                view.setClickable(false);

                chipLetters.get(position).setRevealed(false);
                setItemState((LinearLayout) view, null, 2);
                handleCorrectAnswer(tableLetters.get(i).getId(), completedState);

                // The round ends only when no '_' answers are left; then the last filled slot's
                // recording plays after 500 ms, and its duration is passed to endGame.
                boolean allFinish = true;
                for (int j = 0; j < tableLetters.size(); j++) {
                    if (tableLetters.get(j).getAnswer() == '_') allFinish = false;
                }

                if (allFinish) {
                    long duration = activity.playRecordAudio(tableLetters.get(i).getId(), false, 500L).getDuration();
                    endGame(questionIndex, duration);
                }
                // Returns after the first blank is handled, so one call fills at most one slot;
                // with no blanks it does nothing.
                return;
            }
        }
    }

    public final boolean isLetterUnused(int tempId, char character){
        // Gives false when any chip shares the id or the letter; an empty or null list always
        // gives true.
        if (chipLetters != null && !chipLetters.isEmpty()) {

            for (int i = 0; i < chipLetters.size(); i++) {
                if (tempId == chipLetters.get(i).getId() || chipLetters.get(i).getLetter() == character) {
                    return false;
                }
            }
        }

        return true;
    }

    public final void refreshDisplayText() {
        String formattedText = "";
        for (int i = 0; i < tableLetters.size(); i++) {
            if (tableLetters.get(i).getAnswer() == '_') {
                formattedText += blankMarkup;
            } else {
                formattedText += tableLetters.get(i).getLetter();
            }
        }

        // Same row HTML as in setupViews, parsed with Html.fromHtml in legacy mode.
        displayText.setText(Html.fromHtml(formattedText, Html.FROM_HTML_MODE_LEGACY));
    }

    // ===== Lifecycle (continued) =====

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_write_first_letter");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Wrapped in the serializable list types that onViewCreated casts back under the same
        // keys.
        outState.putSerializable("ListTableLetters", new TagList(tableLetters));
        outState.putSerializable("ListAdapterLetters", new WordList(chipLetters));
    }

    @Override
    public void onDestroyView() {
        // Cancels a tutorial not yet shown so that it does not run after the view is gone.
        tutorialHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
