/*
 * Runs a listen-and-write round: a word is played, about half of its non-space letters become
 * blanks, and the user fills the blanks left to right by tapping keys on a letter grid. On a fresh
 * start setupViews takes the word, picks the blanks and builds distractorLetters as the blanked
 * letters followed by random alphabet letters not in the word, up to twice letterCount characters.
 * fillKeyboard turns a slice of that string into shuffled keys and setupKeyboardAdapter shows
 * them; once every key on a page has been used correctly the next slice is loaded. targetIndex
 * marks the next blank, handleLetterClick advances it, and filling the last blank calls
 * finishGame(107, 0). Every field needed to rebuild the round goes into the saved state.
 */
package app.rules;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LetterGridAdapter;
import app.database.AlphabetDatabase;
import app.resources.LayoutResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import model2.ChipItem;
import model2.MediaEntry;
import model2.StopList;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.Collections;

public class RulesListenWriteFragment extends BaseGameFragment {

    public Context context;
    public View rootView;
    public RecyclerView recyclerView;
    /**
     * The word being written; when already non-empty at setup, its media paths are looked up in
     * mediaEntries by wordId.
     */
    public String word = "";
    public TextViewCustom titleView;
    /**
     * Index in wordLetters of the next blank to fill; -1 until setupViews picks the first blank,
     * and wordLetters.size() once all are filled.
     */
    public int targetIndex = -1;

    public ArrayList keyboardLetters = new ArrayList<>();
    /**
     * One ChipItem per character of the word; enabled letters are shown, disabled ones are blanks
     * still to be written.
     */
    public ArrayList wordLetters = new ArrayList<>();

    /**
     * Characters the keys are drawn from: the blanked letters in word order, then random letters
     * not in the word.
     */
    public String distractorLetters = "";
    /**
     * Keys per row in the grid; a page holds up to twice this many keys.
     */
    public int letterCount = 5;
    /**
     * 1 until any wrong tap sets it to 0; handleLetterClick saves the word only while it is still
     * 1.
     */
    public int localAnswer = 1;
    /**
     * Correct taps made on the current page; when it reaches the page's key count the next page is
     * loaded.
     */
    public int keyboardIndex = 0;
    /**
     * Position in distractorLetters where the next page starts; fillKeyboard adds one for each key
     * it creates.
     */
    public int fromIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsMain.listenWriteLayout, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace t=PerformanceTracer.startTrace("RulesListenWrite");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;
        // Read before setupViews, which uses it for the row width and the key count.
        letterCount = getResources().getInteger(LayoutResourceIds.fifthLayoutId);
        if (savedInstanceState != null) {
            StopList savedKeyboardLetters = (StopList) savedInstanceState.getSerializable("lettersListKeyboard");
            if(savedKeyboardLetters != null){
                keyboardLetters = savedKeyboardLetters.getStops();
            }
            StopList savedWordLetters = (StopList) savedInstanceState.getSerializable("lettersListAll");
            if(savedWordLetters != null) {
                wordLetters = savedWordLetters.getStops();
            }
            word = savedInstanceState.getString("Word_ListenW");
            // On recreation wordLetters is non-empty, so setupViews skips building the round and
            // reuses these values.
            targetIndex = savedInstanceState.getInt("index_ListenW");
            fromIndex = savedInstanceState.getInt("FromIndex");
            keyboardIndex = savedInstanceState.getInt("KeyboardIndex");
            localAnswer = savedInstanceState.getInt("localAnswer");
            distractorLetters = savedInstanceState.getString("DistractorLetters", "");
        }
        setupViews();
        t.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        new ScreenTracker().logScreenView(getActivity(), "screen_alpha_rules_listen_write");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("lettersListKeyboard", new StopList(keyboardLetters));
        outState.putSerializable("lettersListAll", new StopList(wordLetters));
        outState.putString("Word_ListenW", word);
        outState.putInt("index_ListenW", targetIndex);
        outState.putInt("FromIndex", fromIndex);
        outState.putInt("KeyboardIndex", keyboardIndex);
        outState.putInt("localAnswer", localAnswer);
        outState.putString("DistractorLetters", distractorLetters);
    }
    /** Highlight the expected letter position to show the user which letter to tap */
    private void highlightExpectedLetter() {
        if (recyclerView == null) return;
        // Find the key for the letter the user must enter next
        RecyclerView.ViewHolder targetHolder = null;
        // Highlights the key for the letter at targetIndex. Only keys among the attached
        // children can be found.
        if(targetIndex >= 0 && targetIndex < wordLetters.size()) {
            for (int i = targetIndex; i <= targetIndex; i++) {
                for (int k = 0; k < keyboardLetters.size(); k++) {
                    if (((ChipItem) wordLetters.get(i)).getText().charAt(0)
                            == ((ChipItem) keyboardLetters.get(k)).getText().charAt(0)
                            && k < recyclerView.getChildCount()) {
                        targetHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(k));
                        break;
                    }
                }
                if (targetHolder != null) break;
            }
        }
        if (targetHolder != null) {
            showTutorialOnView(targetHolder.itemView, true);
        }
    }

    /**
     * Handles a tap on the key at adapter position position; a key matches the blank at
     * targetIndex when their lowercase first characters are equal.
     */
    public final void handleLetterClick(LinearLayout letterLayout, int position) {
        if (((ChipItem) keyboardLetters.get(position)).isEnabled() && targetIndex < wordLetters.size()) {
            if (((ChipItem) keyboardLetters.get(position)).getText().toLowerCase().charAt(0)
                    == ((ChipItem) wordLetters.get(targetIndex)).getText().toLowerCase().charAt(0)) {
                ((ChipItem) wordLetters.get(targetIndex)).setEnabled(true);
                // The tapped key gets chip state 1; its enabled flag in keyboardLetters is left as
                // it was.
                applyChipState(letterLayout, letterLayout.findViewById(ViewIds.letterText), 1);
                targetIndex++;
                // Skips forward to the next still-disabled letter, passing over shown letters;
                // with blanks at 0 and 3, filling 0 moves targetIndex to 3.
                if (targetIndex < wordLetters.size()) {
                    int nextUnanswered = -1;
                    for (int scan = targetIndex; scan < wordLetters.size(); scan++) {
                        if (!((ChipItem) wordLetters.get(scan)).isEnabled()) {
                            nextUnanswered = scan;
                            break;
                        }
                    }
                    targetIndex = nextUnanswered;
                }

                // No blank left after the scan, so targetIndex goes past the end and the round
                // ends below.
                if (targetIndex == -1) {
                    targetIndex = wordLetters.size();
                }
                updateWordText();
                addScore(1);
                if (targetIndex >= wordLetters.size()) {
                    // The word is saved only if no wrong tap happened; the round finishes either
                    // way.
                    if (localAnswer == 1) {
                        saveAnswer(wordId, localAnswer);
                    }
                    finishGame(107, 0);
                } else {
                    keyboardIndex++;
                    // Each correct tap uses one key, so when the count equals the page size the
                    // page is spent; input stays off until setupKeyboardAdapter turns it back on
                    // 700 ms later.
                    if (keyboardIndex >= keyboardLetters.size()) {
                        touchEnabled = false;
                        fillKeyboard(fromIndex);
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupKeyboardAdapter();
                            }
                        }, 700L);
                    }
                }
            } else {
                // Wrong key: the word can no longer be saved as correct, the word is replayed and
                // the key flashes the wrong-answer colors, while targetIndex stays put.
                localAnswer = 0;
                playWord(wordId, false, 0);
                animateOptionBackground(letterLayout, ResourceIds.wrongAnswerFrom, ResourceIds.wrongAnswerTo, true);
            }
        }
    }

    public void setupViews() {
        titleView = rootView.findViewById(ViewIds.wordText);

        ImageView home = rootView.findViewById(ViewIds.writeRevealButton);
        ImageView speaker = rootView.findViewById(ViewIds.playButton);
        ImageView speakerSlow = rootView.findViewById(ViewIds.playSlowButton);
        // Builds the round only when no letters were restored, so a recreated fragment keeps its
        // blanks and keyboard.
        if (wordLetters == null || wordLetters.isEmpty()) {
            wordLetters = new ArrayList<>();
            if (word != null && !word.isEmpty()) {
                for(int i = 0; i< mediaEntries.size(); i++){
                    if(((MediaEntry) mediaEntries.get(i)).getId() == wordId){
                        imagePath = ((MediaEntry) mediaEntries.get(i)).getImagePath();
                        audioPath = ((MediaEntry) mediaEntries.get(i)).getAudioPath();
                        extraInfo = ((MediaEntry) mediaEntries.get(i)).getExtraInfo();
                    }
                }

            }	else {
                wordId = wordPicker.getId();
                word = wordPicker.getWord();
                imagePath = wordPicker.getImagePath();
                audioPath = wordPicker.getAudioPath();
                extraInfo = wordPicker.getExtraInfo();

            }
            // Positions of every non-space character; spaces never become blanks.
            ArrayList<Integer> letterIndex = new ArrayList<Integer>();
            for(int l = 0; l < word.length(); l++){
                if(word.charAt(l) != ' '){
                    letterIndex.add(l);
                }
            }
            // Pick about half of the letters for the user to write
            if(letterIndex.size() > 1){
                Collections.shuffle(letterIndex);
                // Rounds half up, so five letters give 3 blanks and four give 2; a word with one
                // letter keeps its single position.
                int lettersWrite = Math.round(letterIndex.size() / 2.0F);
                letterIndex = new ArrayList<Integer>(letterIndex.subList(0, lettersWrite));
            }
            for(int l = 0; l < word.length(); l++){
                // This value is passed as the chip's enabled flag, so true keeps the letter shown
                // and false makes it a blank.
                boolean hidden = true;
                if(letterIndex.contains(l)){
                    // Positions are visited left to right, so targetIndex starts at the leftmost
                    // blank.
                    if(targetIndex == -1){
                        targetIndex = l;
                    }
                    hidden = false;
                }

                // A one-character word is always a blank.
                if(word.length() == 1){
                    hidden = false;
                }
                wordLetters.add(new ChipItem(wordId, Character.toString(word.charAt(l)), hidden));
                if(!hidden){
                    // Each blank adds its letter, so distractorLetters begins with the letters the
                    // user must write, in word order.
                    distractorLetters = distractorLetters + word.charAt(l);
                }
            }

            // Add letters that are not in the word until the keyboard is full
            if (distractorLetters.length() < (letterCount*2)) {
                ArrayList<String> alphabet = new ArrayList<>();

                // Reads one text column per row for the stored language through nested selects, in
                // random order, so each round gets different distractors.
                String alphabetQuery = "Select InfoS2 from Media where TypeID = 11 And LanguageID = " + AppUtils.getStoredLanguageId(context) + " And MediaID IN(Select " + "InfoN2 from Media where TypeID = 7 And ParentMediaID in (Select MediaID " +
                        "from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and TypeID = 5 and InfoN1 = 2)) order by random()";
                Cursor alphabetCursor = AlphabetDatabase.getInstance(context).query(alphabetQuery);

                if (alphabetCursor != null) {
                    if (alphabetCursor.getCount() > 0) {
                        alphabetCursor.moveToFirst();
                        while (!alphabetCursor.isAfterLast()) {
                            String letterValue = alphabetCursor.getString(0).trim();
                            // Entries that are empty after trimming, or whose first character
                            // occurs in the word, are skipped, so no distractor matches a letter
                            // of the word.
                            if (!letterValue.isEmpty() && !containsLetter(letterValue.charAt(0))) {
                                alphabet.add(alphabetCursor.getString(0));
                            }
                            alphabetCursor.moveToNext();
                        }

                    }
                    alphabetCursor.close();
                }
                int counter = distractorLetters.length();
                // Takes characters from the front of the shuffled list up to letterCount*2 in
                // total; with letterCount 5 and 3 blanks, 7 are added, and if the list runs out
                // the keyboard has fewer keys.
                for (int i = counter; i < (letterCount*2); i++) {
                    if (!alphabet.isEmpty() && !alphabet.get(0).isEmpty()) {
                        distractorLetters = distractorLetters + alphabet.get(0).charAt(0);
                        alphabet.remove(0);
                    }
                }
            }
            // The word is played once when the round is built; a recreated fragment does not
            // replay it.
            playWord(wordId, false, 0);
            fillKeyboard(0);
        }

        updateWordText();

        recyclerView = rootView.findViewById(ViewIds.chipsRecyclerView);
        setupKeyboardAdapter();

        ChipsLayoutManager manager = ChipsLayoutManager.newBuilder(context)
                .setChildGravity(Gravity.CENTER_HORIZONTAL)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(letterCount)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return Gravity.CENTER_HORIZONTAL;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        recyclerView.setLayoutManager(manager);
        // Layout requests on the grid are held back from here on.
        recyclerView.suppressLayout(true);

        new AlphaTouchListener(home, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                // Reveal fills every letter from targetIndex to the end, marks a matching key for
                // each, saves answer type 2 whatever localAnswer is, and finishes the round.
                if(touchEnabled && isInputEnabled()) {
                    if (targetIndex >= 0 && targetIndex < wordLetters.size()) {
                        for (int toFill = targetIndex; toFill < wordLetters.size(); toFill++) {
                            for (int key = 0; key < keyboardLetters.size(); key++) {
                                // Keys match by exact first character, unlike the lowercase match
                                // in handleLetterClick, and only the first matching key is marked;
                                // a letter with no key on the page is still filled.
                                if (((ChipItem) wordLetters.get(toFill)).getText().charAt(0)
                                        == ((ChipItem) keyboardLetters.get(key)).getText().charAt(0)) {
                                    RecyclerView.ViewHolder holder = recyclerView
                                            .getChildViewHolder(recyclerView.getChildAt(key));
                                    LinearLayout charLayout = holder.itemView.findViewById(ViewIds.letterLayout);
                                    TextViewCustom textView = charLayout.findViewById(ViewIds.letterText);
                                    applyChipState(charLayout, textView, 1);
                                    break;
                                }
                            }
                            ((ChipItem) wordLetters.get(toFill)).setEnabled(true);
                            targetIndex++;
                        }

                        saveAnswer(wordId, 2);
                        updateWordText();
                        finishGame(107, 0);
                    }
                }
                return false;
            }
        });

        new AlphaTouchListener(speaker, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                stopPlayback();
                playWord(wordId, false, 0);
                return false;
            }
        });

        new AlphaTouchListener(speakerSlow, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {
                stopPlayback();
                playWord(wordId, true, 0);
                return false;
            }
        });
    }
    /**
     * Rebuilds keyboardLetters from a slice of distractorLetters and resets the page's correct-tap
     * count. With letterCount 5 and 13 characters, from 0 gives keys 0 to 9 and fromIndex 10, then
     * from 10 gives keys 10 to 12.
     */
    public final void fillKeyboard(int from) {
        keyboardIndex = 0;
        keyboardLetters.clear();
        int to = letterCount*2;
        // The slice ends at from+letterCount*2 or at the end of the string, whichever comes first.
        if((from == 0) && (distractorLetters.length() < to)){
            to = distractorLetters.length();
        }
        else if(to+from < distractorLetters.length()){
            to = from+ to;
        }
        else{
            to = distractorLetters.length();
        }
        for (int i = from; i < to; i++) {
            keyboardLetters.add(new ChipItem(wordId, String.valueOf(distractorLetters.charAt(i)), true));
            fromIndex++;
        }
        // Shuffled so key order does not follow the order of the blanks.
        Collections.shuffle(keyboardLetters);
    }

    public final void setupKeyboardAdapter() {
        if(recyclerView == null){
            recyclerView = rootView.findViewById(ViewIds.chipsRecyclerView);
        }
        // A new adapter is built for each page, and its listener is attached below.
        keyboardAdapter = new LetterGridAdapter(context, keyboardLetters, true);
        recyclerView.setAdapter(keyboardAdapter);
        // Input is turned back on here. This is the only place that sets touchEnabled to true after a
        // page change.
        touchEnabled = true;
        keyboardAdapter.setListener(new LetterGridAdapter.OnLetterClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if(touchEnabled) {
                    // The adapter position is used as an index into the attached children to find
                    // the key's layout.
                    RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(recyclerView.getChildAt(position));
                    LinearLayout letterLayout = vh.itemView.findViewById(ViewIds.letterLayout);
                    handleLetterClick(letterLayout, position);
                }
            }
        });
        // Waits 1000 ms so the new keys can be laid out first; only attached keys can be
        // highlighted.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightExpectedLetter();
            }
        }, 1000L);
    }

    public LetterGridAdapter keyboardAdapter;

    /**
     * Renders the word as HTML: the blank at targetIndex is a bold underscore in the accent color,
     * other blanks are bold underscores, shown letters are plain, and an underscore after the
     * first character gets a leading space. For example "cat" with c as target, a shown and t
     * blank gives the colored _, then " a", then <b> _</b>.
     */
    public final void updateWordText() {
        final String colorStart = "<font color='" + AppUtils.getAccentColor(getContext()) + "'><b>";
        String wordTextString = "";
        for (int i = 0; i < wordLetters.size(); i++) {
            if (((ChipItem) wordLetters.get(i)).getText().charAt(0) == ' ') {
                wordTextString = wordTextString + " ";
            } else {
                if (targetIndex == i) {
                    if (i > 0) {
                        wordTextString = wordTextString + colorStart + " _</b></font>";
                    } else {
                        wordTextString = wordTextString + colorStart + "_</b></font>";
                    }
                } else if (!((ChipItem) wordLetters.get(i)).isEnabled()) {
                    if (i > 0) {
                        wordTextString = wordTextString + "<b> _</b>";
                    } else {
                        wordTextString = wordTextString + "<b>_</b>";
                    }
                } else {
                    if (i > 0) {
                        // A letter right after a closing tag, that is after a blank, gets a space
                        // so it does not touch the underscore; letters after letters are joined
                        // directly.
                        if (Character.valueOf(wordTextString.charAt(wordTextString.length() - 1)).charValue() == '>') {
                            wordTextString = wordTextString + " " + ((ChipItem) wordLetters.get(i)).getText();
                        } else {
                            wordTextString = wordTextString + ((ChipItem) wordLetters.get(i)).getText();
                        }
                    } else {
                        wordTextString = wordTextString + ((ChipItem) wordLetters.get(i)).getText();
                    }
                }
            }
        }
        titleView.setText(AppUtils.toSpanned(wordTextString));
    }


    /**
     * Case-sensitive check of compareLetter against the first character of each word letter; used
     * to keep alphabet letters found in the word out of the distractors.
     */
    public final boolean containsLetter(char compareLetter) {
        for (int i = 0; i < wordLetters.size(); i++) {
            if (((ChipItem) wordLetters.get(i)).getText().charAt(0) == compareLetter) {
                return true;
            }
        }
        return false;
    }
}
