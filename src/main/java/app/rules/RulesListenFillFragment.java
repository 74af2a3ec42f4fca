/*
 * Runs a listen-and-fill spelling game: the word is shown with part of it blanked out, its audio
 * plays, and the player picks the right letters from a row of chips. When the view is created,
 * buildQuestion makes the correct chip from the word's highlight and sound ranges, then adds
 * distractors. Each distractor comes from findReplacementLetter and replaceLetterAt, which swap
 * one letter for a database letter of the same type. setupViews then wires chip taps, a hint
 * button and audio buttons. A correct tap or a used hint saves the answer and calls finishGame.
 * The chip list and the blanked text survive recreation through the saved instance state.
 */
package app.rules;

import achievements.AlphaTouchListener;
import achievements.ScreenTracker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LessonAdapter;
import app.database.AlphabetDatabase;
import app.learning.PhonemeFormatter;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import logging.Logger;
import tracing.PerformanceTracer;

import model2.ChipItem;
import model2.HighlightedText;
import model2.RuleEntry;
import model2.StopList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RulesListenFillFragment extends BaseGameFragment {
    /**
     * Set from getActivity() in onViewCreated, so it is null until the view exists.
     */
    public Context context;
    public TextViewCustom wordView;
    public View rootView;
    /**
     * styledWord is the whole word with its sound range in bold, shown once the answer is
     * revealed; displayWord is the word with blank markers where the answer goes, shown while the
     * game is open.
     */
    public String styledWord = "", displayWord = "";
    /**
     * Text of the correct chip, taken before the list is shuffled; onViewCreated finds it in the
     * word to place the blanks.
     */
    public String formItem = "";
    /**
     * Chips offered to the player. Only the correct one carries wordId as its sound id;
     * distractors carry 0.
     */
    public ArrayList<ChipItem> items = new ArrayList<>();

    // highlights the first visible chip that holds the correct answer
    private void highlightFirstMatch(RecyclerView recyclerView) {
        if (recyclerView != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getSoundId() == wordId) {
                    // The chip is reached by child index, so this assumes list position equals
                    // child position; a chip that is not laid out yet gets no tutorial.
                    if (i < recyclerView.getChildCount()) {
                        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                        if (holder != null) {
                            showTutorialOnView(holder.itemView, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void onChipTapped(LinearLayout itemHolder, TextViewCustom txtItem, int position) {
        // Inactive chips ignore taps, so once the right chip is found and turned off, further taps
        // on it do nothing.
        if (items.get(position).isActive()) {
            if (items.get(position).getSoundId() == wordId) {
                // The correct chip is turned off, the blanks give way to the bolded word, the
                // answer is saved with result 1 and the game ends.
                items.get(position).setActive(false);
                wordView.setText(AppUtils.fromHtml(styledWord));
                saveAnswer(wordId, 1);
                applyChipState(itemHolder, txtItem, 1);
                finishGame(106, 0);
            } else {
                // A wrong chip flashes for 500 ms and stays active, so the player can keep
                // guessing.
                AppUtils.animateBackground(context, itemHolder, ResourceIds.wrongAnswerStart, ResourceIds.wrongAnswerEnd, 500);
                onWrongAnswer(wordId);
            }
        }
    }

    // builds the correct option and distractors made by swapping letters of the same type
    public final ArrayList<ChipItem> buildQuestion(Context context, HighlightedText word, String fullWord, int soundID) {
        ArrayList<ChipItem> items = new ArrayList<>();
        int[] formPosArr = word.getHighlightRange();
        int[] soundPosArr = word.getSpanRange();

        // The target number of distractor positions, 3 to 5.
        int noHolders = new Random().nextInt(3) + 3;
        ArrayList<Integer> formPosList = new ArrayList<>();
        int fullLength = fullWord.length();
        // soundPos and formPos are the lengths of the sound span and of the highlight; ranges are
        // start-inclusive and end-exclusive.
        int soundPos = soundPosArr[1] - soundPosArr[0];
        int formPos = formPosArr[1] - formPosArr[0];
        ArrayList<RuleEntry> rules = new ArrayList<>();
        // Loads every letter entry under the alphabet groups of the course language, keeping id,
        // letter, type and one extra field; the result feeds findReplacementLetter.
        String rulesQuery = "Select MediaID, InfoS1, InfoS2, InfoS6 from Media Where ParentMediaID in (Select MediaID from Media Where ParentMediaID in (Select MediaId from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and TypeID = 5 and InfoN1 = 1))";
        Cursor rulesCursor = AlphabetDatabase.getInstance(context).query(rulesQuery);
        if (rulesCursor != null) {
            if (rulesCursor.getCount() > 0) {
                rulesCursor.moveToFirst();
                while (!rulesCursor.isAfterLast()) {
                    rules.add(new RuleEntry(rulesCursor.getInt(0), rulesCursor.getString(1), rulesCursor.getString(2), rulesCursor.getString(3)));
                    rulesCursor.moveToNext();
                }
            }
            rulesCursor.close();
        }
        String soundWord;
        // range of letters inside soundWord that may be replaced
        int formPosS, formPosE;
        // A highlight that covers the whole word leaves no letter to swap, so no question is
        // built.
        if (formPosArr[0] != 0 || formPosArr[1] != fullLength) {
            // Highlight shorter than the sound span: the swappable letters are the part of the
            // span outside the highlight. For example, span [0,3) "sha" with highlight [0,2) gives
            // positions 2..3, so only "a" is swapped.
            if (formPos < soundPos) {
                soundWord = fullWord.substring(soundPosArr[0], soundPosArr[1]);
                if (formPosArr[0] == soundPosArr[0]) {
                    formPosS = formPosArr[0] + formPos;
                    formPosE = soundPosArr[1];
                } else if (formPosArr[1] == soundPosArr[1]) {
                    formPosS = soundPosArr[0];
                    formPosE = soundPosArr[1] - formPos;
                } else {
                    // Highlight sits inside the span, so one side of it is picked at random.
                    int random = new Random().nextInt(2);
                    if (random == 1) {
                        formPosS = soundPosArr[0];
                        formPosE = formPosArr[0];
                        soundWord = fullWord.substring(soundPosArr[0], soundPosArr[1]);
                    } else {
                        formPosS = formPosArr[1];
                        formPosE = soundPosArr[1];
                        soundWord = fullWord.substring(soundPosArr[0], soundPosArr[1]);
                    }
                }
                // Shifts the range so it counts from the start of soundWord rather than of
                // fullWord.
                formPosS = formPosS - soundPosArr[0];
                formPosE = formPosE - soundPosArr[0];
            } else {
                // Highlight not shorter than the span and at the word start: the option is the
                // highlight plus the next letter, and only that letter is swapped. For "shop" with
                // [0,2), the option is "sho" and the swapped position is 2.
                if (formPosArr[0] == 0) {
                    soundWord = fullWord.substring(0, formPosArr[1] + 1);
                    formPosS = formPosArr[1];
                    formPosE = formPosS + 1;
                } else if (formPosArr[1] == fullLength) {
                    // Form at the end of the word: the letter just before the form is used, and
                    // the offsets are given relative to formPosArr[0] - 1.
                    soundWord = fullWord.substring(formPosArr[0] - 1, fullLength);
                    formPosS = formPosArr[0] - 1 - (formPosArr[0] - 1);
                    formPosE = formPosArr[0] - (formPosArr[0] - 1);
                } else {
                    int random = new Random().nextInt(2);
                    if (random == 1) {
                        soundWord = fullWord.substring(formPosArr[0] - 1, formPosArr[1]);
                        formPosS = formPosArr[0] - 1 - (formPosArr[0] - 1);
                        formPosE = formPosArr[0] - (formPosArr[0] - 1);
                    } else {
                        // The letter after the highlight is used instead, which is the last index
                        // of this soundWord.
                        soundWord = fullWord.substring(formPosArr[0], formPosArr[1] + 1);
                        formPosS = formPosArr[1] - formPosArr[0];
                        formPosE = formPosArr[1] + 1 - formPosArr[0];
                    }
                }
                if (formPosS == -1) {
                    new StringBuilder().append(formPosArr[0]).append(" ").append(formPosArr[1]).append(" ").append(soundWord).append(" ").append(fullWord);
                }
            }
            // Collects every soundWord index inside [formPosS, formPosE) as a candidate for
            // replacement.
            for (int i = 0; i < soundWord.length(); i++) {
                if (i >= formPosS && i < formPosE) {
                    formPosList.add(i);
                }
            }
        } else {
            return null;
        }
        if (formPosList.size() != 0) {
            // The correct chip is always added first, so items.get(0) is the reference word for
            // findReplacementLetter and later for formItem.
            items.add(new ChipItem(soundID, soundWord, true, formPosS, formPosE));
            if (formPosList.size() > noHolders) {
                Collections.shuffle(formPosList);
                // Shuffles the positions, then removes from the end down to index noHolders + 1,
                // keeping noHolders + 1 of them. With 6 positions and noHolders 3, 4 are kept.
                for (int i = formPosList.size() - 1; i > noHolders ; i--) {
                    formPosList.remove(i);
                }
            } else if (formPosList.size() < noHolders) {
                // Too few positions are padded with random repeats. For example, one position and
                // noHolders 4 gives [2,2,2,2], so the same letter is tried several times and the
                // duplicate check below matters.
                int difference = noHolders - formPosList.size();
                for (int i = 0; i < difference; i++) {
                    formPosList.add(formPosList.get(new Random().nextInt(formPosList.size())));
                }
            }
            for (int j = 0; j < formPosList.size(); j++) {
                // The letter is lowercased before the lookup; '#' means no usable replacement was
                // found, and that position is skipped.
                char character = findReplacementLetter(rules, Character.toLowerCase(soundWord.charAt(formPosList.get(j))), items, formPosList.get(j));
                if (character != '#') {
                    String newPossibleWord = replaceLetterAt(soundWord, formPosList.get(j), character);
                    // Drops a candidate whose text matches an existing chip (ignoring case), so no
                    // two chips read the same.
                    boolean check = false;
                    for (ChipItem cItem : items) {
                        if (cItem.getText().equalsIgnoreCase(newPossibleWord)) {
                            check = true;
                        }
                    }
                    if (!check) {
                        // Sound id 0 marks a distractor; taps compare chip sound ids with wordId
                        // to find the right answer.
                        items.add(new ChipItem(0, newPossibleWord, true, formPosS, formPosE));
                    }
                }
            }
            if (items.size() < 2) {
                for (ChipItem cItem : items) {
                    new StringBuilder().append(cItem.getSoundId()).append(" ").append(cItem.getText());
                }
            }
        } else {
            return null;
        }
        return items;
    }

    // returns a letter of the same type that does not yield an existing option, or '#'
    public final char findReplacementLetter(ArrayList<RuleEntry> rules, char letter, ArrayList<ChipItem> items, int formPos) {
        // Stays '#' if the letter has no rule entry or no same-type letter gives a new option.
        char wrongLetter = '#';
        String type = "";
        for (RuleEntry item : rules) {
            // Only the first character of each entry is compared, with an exact match against the
            // lowercased letter.
            if (item.getLetter().charAt(0) == letter) {
                type = item.getType();
                break;
            }
        }
        if (!type.isEmpty()) {
            // Shuffling picks a random same-type letter, and it reorders the caller's list, so
            // later calls see the new order.
            Collections.shuffle(rules);
            for (RuleEntry item : rules) {
                if (item.getLetter().charAt(0) != letter) {
                    // A letter of type "vowelcons" may also be replaced by a plain "vowel"; every
                    // other type only matches itself, ignoring case.
                    if (item.getType().equalsIgnoreCase(type) || (type.equalsIgnoreCase("vowelcons") && item.getType().equalsIgnoreCase("vowel"))) {
                        boolean check = false;
                        for (ChipItem cItem : items) {
                            // Each candidate is tried on the correct option (items.get(0)) at
                            // formPos and rejected if that text is already a chip.
                            if (cItem.getText().equalsIgnoreCase(replaceLetterAt(items.get(0).getText(), formPos, item.getLetter().charAt(0)))) {
                                check = true;
                            }
                        }
                        if (!check) {
                            wrongLetter = item.getLetter().charAt(0);
                            break;
                        }
                    }
                }
            }
        }
        return wrongLetter;
    }

    public final String replaceLetterAt(String word, int index, char replaceLetter) {
        char letter = replaceLetter;
        // Keeps the original letter's case. For example, "Sha" at index 0 with 'c' becomes "Cha".
        // The index must lie inside the word.
        if (Character.isUpperCase(word.charAt(index))) {
            letter = Character.toUpperCase(letter);
        }
        return word.substring(0, index) + letter + word.substring(index + 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The chips are wrapped in a StopList so the list and formItem can be restored in
        // onViewCreated without rebuilding the question.
        outState.putSerializable("specWord", new StopList(items));
        outState.putString("formItem", formItem);
    }

    //override methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.rulesListenFill, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace myTrace = PerformanceTracer.startTrace("RulesListenFillWord");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        rootView = view;
        HighlightedText pos = null;
        if (savedInstanceState != null) {
            // After restore, pos stays null, and the sound span is recomputed below from imagePath
            // and audioPath.
            StopList specialWord = (StopList) savedInstanceState.getSerializable("specWord");
            if (specialWord != null) {
                items = specialWord.getStops();
            }
            formItem = savedInstanceState.getString("formItem");
        } else {
            Logger.getInstance().log("jreing", "onViewCreated: " + wordId + " " + word);
            pos = new PhonemeFormatter().createSegmentation(imagePath, audioPath);
            if (pos != null) {
                // If segmentation fails, items is set to null so that the fallback search below
                // runs.
                items = buildQuestion(context, pos, word, wordId);
            } else {
                items = null;
            }
            // buildQuestion returns null when no question can be built; mediaEntries is searched in
            // order, and the fields are overwritten with the first word that works.
            if (items == null) {
                // fall back to the next word that yields a question
                for (int i = 0; i < mediaEntries.size(); i++) {
                    // The base fragment's current word fields are replaced, so playback, saving
                    // and display all use the fallback word.
                    wordId = mediaEntries.get(i).getId();
                    word = mediaEntries.get(i).getWord();
                    audioPath = mediaEntries.get(i).getAudioPath();
                    imagePath = mediaEntries.get(i).getImagePath();
                    extraInfo = mediaEntries.get(i).getExtraInfo();

                    pos = new PhonemeFormatter().createSegmentation(imagePath, audioPath);
                    if (pos != null) {
                        items = buildQuestion(context, pos, word, wordId);
                    }
                    if (items != null) {
                        break;
                    }
                }
            }
            if (items != null) {
                // Taken before shuffling, when index 0 is still the correct chip.
                formItem = items.get(0).getText();
                Logger.getInstance().log("jreing","formItem: " + formItem);
                Collections.shuffle(items);
                playWord(wordId, false, 0);
            }
        }
        int j = 0;
        // Each letter of formItem in the word becomes one of these colored "_ " markers.
        String chip = "<font color=" + AppUtils.getBlankColor(getContext()) + ">_ </font>";
        // With no question, formItem is empty, indexOf gives 0 and endFillIn is -1, so every
        // letter shows. For "shame" with formItem "sha", letters 0..2 become blanks and "me"
        // stays.
        int fillIn = word.indexOf(formItem);
        int endFillIn = fillIn + formItem.length() - 1;
        while (j < word.length()) {
            if (j < fillIn || j > endFillIn) {
                displayWord = displayWord + word.charAt(j);
            } else {
                // A blank at the very start of the word gets a leading space first.
                if (displayWord.isEmpty()) {
                    displayWord = displayWord + " ";
                }
                displayWord = displayWord + chip;
            }
            j++;
        }
        int[] formPos;
        // Recomputes the segmentation when it was not made in this call, as after a restore.
        if (pos == null) {
            pos = new PhonemeFormatter().createSegmentation(imagePath, audioPath);
        }
        formPos = pos.getSpanRange();
        Logger.getInstance().log("sdsdsd", "formPos[0]:" + formPos[0] + " formPos[1]:" + formPos[1] + " Word:" + word + " ");
        for (int i = 0; i < word.length(); i++) {
            // The sound range is made bold; formPos[1] is exclusive, so the letter there is not
            // included.
            if (i >= formPos[0] && i < formPos[1]) {
                styledWord = styledWord + "<b>" + word.charAt(i) + "</b>";
                continue;
            } styledWord = styledWord + word.charAt(i);
        }
        // Only happens for an empty word, where the plain word is used instead.
        if (styledWord.isEmpty()) {
            styledWord = word;
        }
        // With no question available, the game ends at once without wiring the views.
        if (items == null) {
            finishGame(106, 0);
        } else {
            setupViews();
        }
        myTrace.stop();
    }

    public void setupViews() {
        //find view
        wordView = rootView.findViewById(ViewIds.wordText);
        // Starts with the blanked text; onChipTapped and the hint swap in styledWord.
        wordView.setText(AppUtils.fromHtml(displayWord));
        ImageView speaker = rootView.findViewById(ViewIds.speakerButton);
        ImageView replay = rootView.findViewById(ViewIds.replayButton);
        ImageView next = rootView.findViewById(ViewIds.nextButton);

        //holders and adapters
        RecyclerView recyclerView = rootView.findViewById(ViewIds.chipsRecycler);
        LessonAdapter adapter = new LessonAdapter(context, items);
        recyclerView.setAdapter(adapter);

        ChipsLayoutManager lManager = ChipsLayoutManager.newBuilder(context).setChildGravity(1).setScrollingEnabled(true).setGravityResolver(position -> 1).setOrientation(1).setRowStrategy(6).withLastRow(true).build();
        recyclerView.setLayoutManager(lManager);

        //scale recycler
        recyclerView.setScaleX(0.9f);
        recyclerView.setScaleY(0.9f);
        // The tutorial waits a second so that the layout manager has placed the chips before
        // highlightFirstMatch reads the children.
        new Handler().postDelayed(() -> highlightFirstMatch(recyclerView), 1000);
        //chip taps
        adapter.setListener((view, position) -> {
            if (touchEnabled) {
                // Taps also map adapter position to child index, and the touchEnabled check blocks
                // input while it is off.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(position));
                LinearLayout itemHolder = holder.itemView.findViewById(ViewIds.chipHolder);
                TextViewCustom txtItem = holder.itemView.findViewById(ViewIds.chipText);
                onChipTapped(itemHolder, txtItem, position);
            }
        });

        //speaker
        AlphaTouchListener speakerListener = new AlphaTouchListener(speaker, true);
        speakerListener.setTouchListener(clicked -> {
            // The hint needs canUseHint(); it reveals the answer, just as a correct tap does, but
            // saves result 2.
            if (touchEnabled && canUseHint()) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getSoundId() == wordId) {
                        if (i < recyclerView.getChildCount()) {
                            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                            LinearLayout itemHolder = holder.itemView.findViewById(ViewIds.chipHolder);
                            TextViewCustom txtItem = holder.itemView.findViewById(ViewIds.chipText);
                            itemHolder.setClickable(false);
                            wordView.setText(AppUtils.fromHtml(styledWord));
                            items.get(i).setActive(false);
                            saveAnswer(wordId, 2);
                            applyChipState(itemHolder, txtItem, 1);
                        }
                        // The game ends even when the correct chip is not a laid-out child and so
                        // was never marked.
                        finishGame(106, 0);
                    }
                }
            }
            return false;
        });


        //replay
        AlphaTouchListener replayListener = new AlphaTouchListener(replay, true);
        replayListener.setTouchListener(clicked -> {
            // Playback is stopped first so the replay does not overlap audio that is still
            // playing.
            stopPlayback();
            playWord(wordId, false, 0);
            return false;
        });

        //next
        AlphaTouchListener nextListener = new AlphaTouchListener(next, true);
        nextListener.setTouchListener(clicked -> {
            stopPlayback();
            // Same as replay, except that playWord gets true as its second argument.
            playWord(wordId, true, 0);
            return false;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view under this name each time the fragment resumes.
        new ScreenTracker().logScreenView(getActivity(), "screen_alpha_rules_listen_fill");
    }
}
