/*
 * Runs a game in which the player picks the missing first letter of a word. On a fresh start,
 * onViewCreated picks a random word for the current letter from the media database, builds up to
 * six letter choices from options plus distractors, shuffles them and plays the word. After a
 * restore, it takes the word and choices from the Bundle instead. bindViews then shows the word
 * with an accent-coloured underscore in place of its first letter, lays the choices out in rows of
 * at most three, and wires the taps, the hint and the audio icons. A correct pick or a hint
 * reveals the whole word, plays the letter's recording and ends the game; when no word is found,
 * the letter is scored as correct and the game ends at once.
 */
package app.alphabet;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters3.ClickableTextAdapter;
import app.database.AlphabetDatabase;
import app.database.LearningDatabase;
import app.model.quiz.Answer;
import app.model.quiz.CharCell;
import app.model.quiz.Marker;
import app.model.quiz.RowList;
import app.resources.R;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import tracing.PerformanceTracer;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import java.util.ArrayList;
import java.util.Collections;

public class WriteFirstLetterFragment extends AbcGameFragment
{
    public View rootView;

    /**
     * The word to complete, which is saved in the Bundle; if it is still null after setup, no game
     * view is built.
     */
    public String word;
    /**
     * Media id of the word, used for its audio and the tutorial marker, and saved in the Bundle
     * alongside it.
     */
    public int wordId;

    /**
     * The hosting activity, captured in onViewCreated and used for the adapter, the layout manager
     * and the database lookups.
     */
    public Context activityContext;

    /**
     * Letter choices shown in the grid. A choice is correct when its id equals itemId, and
     * distractors are created with id 0.
     */
    public ArrayList<Marker> choices = new ArrayList<>();

    /**
     * Binds the views and sets up the word, the letter choices and the touch listeners
     */
    public void bindViews()
    {
        ImageView iconThumb = rootView.findViewById(R.id.iv_gameAbcWriteFirstLetter_icon);
        ImageView iconVolume = rootView.findViewById(R.id.iv_gameAbcWriteFirstLetter_volume);
        ImageView iconHint = rootView.findViewById(R.id.iv_gameAbcWriteFirstLetter_hint);
        TextViewCustom txtWord = rootView.findViewById(R.id.tv_gameAbcWriteFirstLetter_word);
        RecyclerView rvChoices = rootView.findViewById(R.id.rv_gameAbcWriteFirstLetter_listOfLetter);

        // The first character is replaced by an accent-coloured underscore built as HTML, so
        // "apple" shows as "_" followed by "pple". word must hold at least one character, which
        // findRandomWord ensures by accepting only words longer than two.
        String space = "_";
        String wordToShow = word.substring(1);
        String spaceReplacementText = "<font color='" + AppUtils.getAccentColor(getContext()) + "'>" + space + "</font>";
        txtWord.setText(AppUtils.toSpanned(spaceReplacementText + wordToShow));

        ClickableTextAdapter adapter = new ClickableTextAdapter(activityContext, choices);
        rvChoices.setAdapter(adapter);

        // Rows hold at most three chips, so six choices form two rows of three.
        final ChipsLayoutManager chips = ChipsLayoutManager.newBuilder(activityContext)
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(3)
                .setGravityResolver(new IChildGravityResolver()
                {
                    @Override
                    public int getItemGravity(int position)
                    {
                        return 1;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build();

        rvChoices.setLayoutManager(chips);

        adapter.setListener(new ClickableTextAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // A tap counts only while clickEnabled is set. On a correct pick the full word
                // replaces the masked one, and endGame receives the duration of the letter
                // recording started by playRecordAudio. A wrong pick only animates and reports the
                // miss, so the player can try again.
                if (clickEnabled)
                {
                    if (itemId == choices.get(position).getId())
                    {
                        animateBackgroundTransition(view.findViewById(R.id.tv_singleSelectable_letter), R.drawable.game_letter_box, R.drawable.game_letter_box_correct, true);
                        handleCorrectAnswer(itemId, 1);
                        txtWord.setText(getWord());

                        endGame(getLevelId(), activity.playRecordAudio(itemId, false, 500L).getDuration());
                    }
                    else
                    {
                        animateBackgroundTransition(view.findViewById(R.id.tv_singleSelectable_letter), R.drawable.game_letter_box, R.drawable.game_letter_box_wrong, true);
                        handleWrongAnswer(itemId);
                    }
                }
            }
        });

        rvChoices.suppressLayout(true);

        new AlphaTouchListener(iconHint, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                // consumeHint runs only while clicks are enabled. The hint finds the correct
                // choice and answers with it as tap type 2, using the choice's list position as
                // its child position in rvChoices; the loop stops at the first match.
                if (clickEnabled && consumeHint())
                {
                    for (int i = 0; i < getChoices().size(); i++)
                    {
                        if(getChoices().get(i).getId() == itemId)
                        {
                            RecyclerView.ViewHolder row = rvChoices.getChildViewHolder(rvChoices.getChildAt(i));
                            animateBackgroundTransition(row.itemView.findViewById(R.id.tv_singleSelectable_letter), R.drawable.game_letter_box, R.drawable.game_letter_box_correct, true);
                            handleCorrectAnswer(itemId, 2);
                            txtWord.setText(getWord());

                            endGame(getLevelId(), activity.playRecordAudio(itemId, false, 500L).getDuration());
                            break;
                        }
                    }
                }

                return false;
            }
        });

        // Both the picture and the volume icon replay the word's audio.
        new AlphaTouchListener(iconThumb, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                updateVolumeOverlay();
                activity.playWordAudio(getWordId(), 0L);
                return false;
            }
        });

        new AlphaTouchListener(iconVolume, true).setTouchListener(new AlphaTouchListener.AlphaTouchCallback()
        {
            @Override
            public boolean onTouched(View v)
            {
                updateVolumeOverlay();
                activity.playWordAudio(getWordId(), 0L);

                return false;
            }
        });

        // The highlight is posted 1000 ms later so the choices have been laid out by then; the
        // Handler is bound to the thread that runs bindViews.
        Handler highlightHandler = new Handler();
        highlightHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                highlightChoice(rvChoices);
            }
        }, 1000L);
    }

    /**
     * Highlights the shown choice that matches the current letter
     *
     * @param rvChoices Recycler View that contains the letter choices
     */
    public final void highlightChoice(RecyclerView rvChoices)
    {
        // Only the first choice matching itemId that is currently an attached child gets the
        // tutorial marker. The method returns after showing it, and does nothing if the match lies
        // beyond the attached children.
        for (int i = 0; i < choices.size(); i++)
        {
            if(itemId == choices.get(i).getId() && i < rvChoices.getChildCount())
            {
                RecyclerView.ViewHolder row = rvChoices.getChildViewHolder(rvChoices.getChildAt(i));

                if(row != null)
                {
                    showTutorialAtIndex(row.itemView, wordId, true);
                    return;
                }
            }
        }
    }

    /**
     * ArrayList with letters offered as choices
     * @return List
     */
    public ArrayList<Marker> getChoices()
    {
        return choices;
    }

    /**
     * Level Id from complete path of current game
     * @return int
     */
    public int getLevelId()
    {
        return questionIndex;
    }

    /**
     * Word whose first letter has to be found; shown in full once answered
     * @return String
     */
    public String getWord()
    {
        return word;
    }

    /**
     * Word Id from multimedia database
     * @return int
     */
    public int getWordId()
    {
        return wordId;
    }

    /**
     * Searches multimedia database for words linked to the letter, in random order, and keeps the last one
     * that is longer than two characters
     *
     * @param context Activity with view the fragment is added to
     * @param itemId Id of letter from database
     * @return Answer with data from DB, or null if none was found
     */
    public final Answer findRandomWord(Context context, int itemId)
    {
        // The nested query starts from the media rows whose InfoN2 equals itemId and descends
        // three ParentMediaID levels to the words, keeping only rows with infoN3 = 1, in random
        // order.
        LearningDatabase learningDatabase = AlphabetDatabase.getInstance(context);

        String query = "Select MediaId, InfoS1 from Media where ParentMediaId in (Select MediaID from Media where ParentMediaID in (Select MediaID from Media where ParentMediaID in(Select MediaId from Media where InfoN2 = " + itemId + "))) and infoN3 = 1 order by random()";
        Cursor cursor = learningDatabase.query(query);

        Answer answer = null;

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                // Every qualifying row overwrites answer, so the result is the last row whose
                // InfoS1 is longer than two characters; because rows arrive in random order, this
                // is a random qualifying word. For rows "ab", "tree", "sun" the answer is "sun".
                while (!cursor.isAfterLast())
                {
                    if (cursor.getString(1) != null && !cursor.getString(1).isEmpty() &&
                            cursor.getString(1).length() > 2)
                    {
                        answer = new Answer(cursor.getInt(0), cursor.getString(1));
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return answer;
    }

    /**
     * Searches multimedia database for letters of the current language directly under the given parent
     * whose Id is lower than the given maximum
     *
     * @param context Activity with view the fragment is added to
     * @param parentId Id of the parent category
     * @param maxId Upper bound (exclusive) for the Ids of the letters
     * @return List
     */
    public static ArrayList<CharCell> loadMediaItems(Context context, int parentId, int maxId)
    {
        // Reads the letters directly under parentId in the stored language with MediaID below
        // maxId. Each row needs a non-empty InfoS1 and InfoS2, since the first character of each
        // is read into the CharCell.
        LearningDatabase learningDatabase = AlphabetDatabase.getInstance(context);
        ArrayList<CharCell> items = new ArrayList<>();

        String query = "Select MediaID, InfoS1, InfoS2 from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and ParentMediaID = " + parentId + " and MediaID < " + maxId;
        Cursor cursor = learningDatabase.query(query);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    items.add(new CharCell(cursor.getInt(0), cursor.getString(1).charAt(0), cursor.getString(2).charAt(0)));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return items;
    }

    /**
     * Searches multimedia database for letters from the sibling categories of the letter's own category
     *
     * @param context Activity with view the fragment is added to
     * @param itemId Id of letter from database
     * @return List
     */
    public final ArrayList<CharCell> loadRelatedItems(Context context, int itemId)
    {
        LearningDatabase learningDatabase = AlphabetDatabase.getInstance(context);
        ArrayList<CharCell> items = new ArrayList<>();

        // Goes from itemId to its parent category and then to that category's parent. It collects
        // the letters under every category of the stored language that shares that grandparent,
        // leaving out the letter's own category.
        String query = "Select MediaID, InfoS1, InfoS2 from Media where ParentMediaID in" +
                " (Select MediaID from Media where LanguageID = " + AppUtils.getStoredLanguageId(context) + " and ParentMediaID in(" +
                "Select MediaID from Media where MediaID in (Select ParentMediaID from Media where MediaID in " +
                "(Select ParentMediaID from Media where MediaID = " + itemId + "))) and MediaID not in(" +
                "Select ParentMediaID from Media where MediaID = " + itemId + "))";

        Cursor cursor = learningDatabase.query(query);

        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                while (!cursor.isAfterLast())
                {
                    items.add(new CharCell(cursor.getInt(0), cursor.getString(1).charAt(0), cursor.getString(2).charAt(0)));

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_abc_write_letter_symbol, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Trace trace = PerformanceTracer.startTrace("AbcRevWriteFirstLetter");
        super.onViewCreated(view, savedInstanceState);
        activityContext = getActivity();
        rootView = view;

        // After a restore, only the choices and the word are read back; no database query or audio
        // runs.
        if (savedInstanceState != null)
        {
            RowList receivedLetters = (RowList) savedInstanceState.getSerializable("temp_listen");

            if (receivedLetters != null)
                choices = receivedLetters.getItems();

            word = savedInstanceState.getString("Word");
            wordId = savedInstanceState.getInt("WordID");
        }
        else
        {
            choices = new ArrayList<>();
            // The word is looked up first, and choices are only built when a word exists.
            Answer answer = findRandomWord(activityContext, itemId);

            if (answer != null)
            {
                // A single-letter question (game 129) carries no option list; the letter itself is the answer.
                if (options == null) { options = new ArrayList<>(); options.add(gameData.getDetail()); }
                for (int i = 0; i < options.size(); i++)
                {
                    choices.add(new Marker(options.get(i).getNumber(), options.get(i).getFirstLetter()));
                }

                ArrayList<CharCell> moreChoices;

                // gameType 3 draws distractors from the sibling categories of the letter's
                // category. Other types use letters under the category given by the detail's
                // points value, with ids below itemId.
                if(gameType == 3)
                {
                    moreChoices = loadRelatedItems(activityContext, itemId);
                }
                else
                {
                    moreChoices = loadMediaItems(activityContext, gameData.getDetail().getPoints(), itemId);
                }

                if(!moreChoices.isEmpty())
                {
                    Collections.shuffle(moreChoices);
                    // Distractors top the choices up to six. With two options itemCount becomes 4;
                    // if only 3 distractors were found it is capped at 3, giving 5 choices. With
                    // six or more options, no distractor is added.
                    int itemCount = 3;

                    if (choices.size() < 6)
                    {
                        itemCount = 6 - choices.size();
                    }

                    if (itemCount > moreChoices.size())
                        itemCount = moreChoices.size();

                    if (choices.size() < 6)
                    {
                        for (int i = 0; i < itemCount; i++)
                        {
                            choices.add(new Marker(0, moreChoices.get(i).getLetter()));
                        }
                    }
                }

                // The full list is shuffled so the correct letter has no fixed position.
                Collections.shuffle(choices);

                word = answer.getText();
                wordId = answer.getId();

                activity.playWordAudio(wordId, 0L);
            }

            // With no word or no choices, a toast names the letter, the letter is scored as
            // correct and the game ends immediately.
            if (answer == null || choices.isEmpty())
            {
                Toast.makeText(activityContext, "No Word for letter \"" + firstChar + "\"", Toast.LENGTH_LONG).show();
                handleCorrectAnswer(itemId, 1);

                endGameNow(questionIndex);
            }
        }

        // A restored fragment with no word ends the game at once. On a fresh start that case was
        // already handled above, so the savedInstanceState check keeps the game from being ended
        // twice.
        if (word == null)
        {
            if (savedInstanceState != null)
            {
                handleCorrectAnswer(itemId, 1);
                endGameNow(questionIndex);
            }
        }
        else
            bindViews();

        trace.stop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The choices go into a RowList under "temp_listen"; onViewCreated reads it back along
        // with "Word" and "WordID".
        outState.putSerializable("temp_listen", new RowList(choices));
        outState.putString("Word", word);
        outState.putInt("WordID", wordId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Logs the screen view on every resume.
        new ScreenTracker().logScreenView(getActivity(), "screen_alphabet_write_first_letter");
    }
}
