/*
 * Prepares a three-option listen-and-translate round. prepareInitData adds one 0 per option to
 * scores and fills choices with the target phrase id plus distractor ids in shuffled order.
 * Callers read both lists through the getters, indexOfId finds the target among them, and the
 * score checks test whether any entry equals 1. Both lists belong to the instance, and
 * prepareInitData appends to them, so a second call adds to the earlier entries.
 */
package app.exercise;

import achievements.PlacementTest;

import android.content.Context;

import logging.Logger;
import app.model3.WordDescription;
import app.phrases.PhraseRepository;

import java.util.ArrayList;
import java.util.Collections;

public class TranslateListenGameLogic extends PhraseRootLogic {

    public final int optionCount = 3;

    public ArrayList choices;
    public ArrayList scores;

    public TranslateListenGameLogic(Context context) {
        super(context);
        choices = new ArrayList<>();
        scores = new ArrayList<>();
    }

    public ArrayList getScores()
    {
        return scores;
    }

    /**
     * Returns the first index whose Integer equals the phrase's progress id, or -1 for a null,
     * empty or non-matching list.
     */
    public int indexOfId(WordDescription wordDescription , ArrayList list)
    {
        if(list != null && list.size() > 0)
        {
            for(int i = 0 ; i < list.size() ; i ++)
            {
                if(((Integer)list.get(i)) == wordDescription.getProgressID())
                {
                    return i;
                }
            }
        }

        return -1;
    }

    public ArrayList getChoices()
    {
        return choices;
    }

    public boolean hasCorrectAnswer(ArrayList<Integer> scores)
    {
        if(scores != null && scores.size() > 0)
        {
            for(Integer value : scores)
            {
                if(value == 1)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Negation of hasCorrectAnswer, so a null or empty list also gives true.
     */
    public boolean hasNoCorrectAnswer(ArrayList<Integer> scores)
    {
        if(scores != null && scores.size() > 0)
        {
            for(Integer value : scores)
            {
                if(value == 1)
                {
                    return false;
                }
            }
        }

        return true;
    }

    public void prepareInitData(WordDescription wordDescription , int placement)
    {
        for(int i = 0 ; i < optionCount ; i++)
        {
            scores.add(Integer.valueOf(0));
        }

        ArrayList randomList = null;

        // Placement 11 takes options from PlacementTest, and placement 14 draws up to optionCount
        // - 1 other ids from the repository. Any other value asks the database for two same-voice
        // distractors.
        if (placement == 11) {
            randomList = PlacementTest.getInstance(context).pickOptions(optionCount, 2, -1);
        } else if (placement == 14) {
            ArrayList phraseIds = PhraseRepository.getInstance(context).getPhraseIds();
            if (phraseIds != null) {
                // The copy keeps removeAll and shuffle from altering the repository's list, and
                // every occurrence of the target id is removed.
                phraseIds = new ArrayList(phraseIds);
                phraseIds.removeAll(Collections.singletonList(Integer.valueOf(wordDescription.getProgressID())));
                Collections.shuffle(phraseIds);
                randomList = new ArrayList(phraseIds.subList(0, Math.min(optionCount - 1, phraseIds.size())));
            }
        } else {
            randomList = getWrongListOfIdWithSameVoice(wordDescription.getProgressID(), 2);
        }

        // Without distractors the round still gets optionCount entries, each one the target id.
        if(randomList != null && randomList.size() > 0)
        {
            choices.add(Integer.valueOf(wordDescription.getProgressID()));
            choices.addAll(randomList);
            Collections.shuffle(choices);
        }else
        {
            for(int i = 0 ; i < optionCount; i++)
            {
                choices.add(Integer.valueOf(wordDescription.getProgressID()));
            }
        }

        Logger.getInstance().debug("TranslateListenGameFragmentLogic->prepareInitData:" + wordDescription.getProgressID() + "=" + choices.toString());
    }
}
