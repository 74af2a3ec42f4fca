/*
 * Turns a phrase into pieces for the learner to reorder, and checks a rebuilt answer. splitPhrase
 * fills the shared splitWords and singleWord fields. It breaks the phrase at spaces or after
 * excluded strings and drops blank or sign-only pieces. When only one piece remains, it cuts that
 * piece into random fragments. buildParts reads those fields, calling splitPhrase first if
 * splitWords is still null, and isSameAnswer compares a built answer with the expected text after
 * stripping stars and synonyms.
 */
package app.exercise;

import android.content.Context;

import logging.Logger;
import app.model3.WordDescription;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class MakePhrasesLogic extends PhraseRootLogic {

    /**
     * True when splitWords holds random fragments of a single piece rather than words; each
     * splitPhrase call resets it.
     */
    public boolean singleWord;
    public String[] splitWords;

    public MakePhrasesLogic(Context context) {
        super(context);
    }


    public void splitPhrase(WordDescription wordDescription)
    {
        ArrayList excludedWords = getExcludedWords();
        String  phrase = null;

        // Falls back to the learn word when the no-space form is null, blank or the literal text
        // NULL. Otherwise that form is split on single spaces, and filterWords drops the empty
        // entries left by repeated spaces.
        if(wordDescription.getNoPhraseSpaceWord() == null || wordDescription.getNoPhraseSpaceWord().trim().isEmpty() || wordDescription.getNoPhraseSpaceWord().equalsIgnoreCase("NULL"))
        {
            phrase = wordDescription.getLearnWord();
            // Appending # after each excluded string marks a break, and all spaces are then
            // removed. With excluded strings "," and "?", "Hi, how are you?" becomes
            // "Hi,#howareyou?#" and splits into "Hi," and "howareyou?"; split drops the trailing
            // empty entry.
            for(String str : (ArrayList<String>)excludedWords)
            {
                phrase = phrase.replace(str , str + "#" );
            }

            phrase = phrase.replaceAll(" +" , "");
            splitWords = phrase.split("#");

        }else {
            phrase = wordDescription.getNoPhraseSpaceWord();
            splitWords = phrase.split(" ");
        }


        splitWords = filterWords(splitWords, excludedWords);
        singleWord = false;

        if(splitWords.length == 1)
        {
            singleWord = true;
            ArrayList list = divideWord(splitWords[0]);
            splitWords = (String [])list.toArray(new String[list.size()]);
        }

        Logger.getInstance().debug("MakePhrasesFragmentLogic->fillSplittedWords=" + Arrays.asList(splitWords).toString());

    }

    public ArrayList buildParts(WordDescription wordDescription)
    {
        ArrayList list = new ArrayList<>();
        ArrayList excludedWords = getExcludedWords();

        String answer = null;

        // splitWords is computed once and reused, so repeated calls keep the same random fragments
        // until splitPhrase runs again.
        if(splitWords == null)
        {
            splitPhrase(wordDescription);
        }

        ArrayList normalisedList = normalizeWords(this.splitWords);
        for(int i = 0 ; i < normalisedList.size() ; i++)
        {
            answer = (String)normalisedList.get(i);
            answer =  AppUtils.removeExcludedWords(context, answer, languageId);
            // Fragments are wrapped as " * ap * " only when there are at least two, and
            // isSameAnswer strips the stars when needRemoveStar is set. Pieces of a multi-word
            // phrase instead lose every excluded string, so "Hi," becomes "Hi".
            if(singleWord)
            {
                if(normalisedList.size() > 1)
                    answer = " * " + answer + " * ";
            }else
            {
                for(String str : (ArrayList<String>)excludedWords)
                {
                    answer = answer.replace(str, "");
                }
            }
            list.add(answer);
        }

        return list;

    }


    public ArrayList getExcludedWords()
    {
        ArrayList excludedWords = new ArrayList();
        excludedWords.addAll(AppUtils.getMiddleSigns(context, languageId));
        excludedWords.addAll(AppUtils.getEndSignList(context, languageId));

        return excludedWords;
    }


    public ArrayList divideWord(String word)
    {

        word = AppUtils.removeExcludedWords(context, word, languageId);
        ArrayList result = new ArrayList<>();

        // Distinct cuts are drawn from [0, length), and bounds 0 and length are then added,
        // skipping equal neighbours. For "apple" with cuts {0,2,4}, the bounds [0,0,2,4,5] give
        // "ap", "pl" and "e". An empty word draws no cut and yields an empty list.
        int maxWordCount = Math.min(3, word.length());
        HashSet<Integer> set = new HashSet<>();

        // Pick up to three distinct random cut positions
        while (set.size() < maxWordCount) {
            set.add(new Random().nextInt(word.length()));
        }

        ArrayList<Integer> sortedList = new ArrayList<>(set);

        Collections.sort(sortedList);

        sortedList.add(0, 0);
        sortedList.add(word.length());

        for (int i = 0; i < sortedList.size() - 1; i++) {
            if (!sortedList.get(i).equals(sortedList.get(i + 1))) {
                result.add(word.substring(sortedList.get(i), sortedList.get(i + 1)));
            }
        }

        Logger.getInstance().debug("MakePhrasesFragmentLogic->getDividedWord:" + word + "=" + result);
        return result;
    }


    public String[] getSplitWords()
    {
        return this.splitWords;
    }

    public boolean isSingleWord()
    {
        return singleWord;
    }

    public ArrayList normalizeWords(String[] words)
    {
        // Works on a clone so the caller's array, usually splitWords, keeps its original text.
        String [] strings = words.clone();
        for(int i = 0 ; i < strings.length ; i++)
        {
            strings[i] = AppUtils.lowerCaseUnlessFlagged(strings[i] , languageId);
        }

        ArrayList<String> stringList = new ArrayList<>(Arrays.asList(strings));

        return stringList;
    }

    /**
     * Any exception yields false, such as the one from a null stringStar when stars must be
     * removed.
     */
    public boolean isSameAnswer(String stringStar, String stringNoStar, boolean needRemoveStar)
    {
        String removeStarInString = null;
        try {

            stringNoStar = AppUtils.removeGroupSynonyms(context, stringNoStar, languageId);
            removeStarInString = needRemoveStar ? stringStar.replaceAll("\\*", "") : stringStar;
            removeStarInString = AppUtils.removeGroupSynonyms(context, removeStarInString, languageId);


            return stringNoStar.trim().equalsIgnoreCase(removeStarInString.trim());
        } catch (Exception ignor) {}

        return false;
    }

    /**
     * Keeps entries untrimmed and in order, removing those that are blank after trimming or whose
     * trimmed text is in wordsToRemove.
     */
    public String[] filterWords(String[] strings, ArrayList<String> wordsToRemove)
    {
        List<String> stringList = new ArrayList<>(Arrays.asList(strings));

        Iterator<String> iterator = stringList.iterator();
        while (iterator.hasNext()) {
            String str = iterator.next().trim();
            if (str.isEmpty() || str.equals(" ") || wordsToRemove.contains(str.trim())) {
                iterator.remove();
            }
        }

        return stringList.toArray(new String[stringList.size()]);

    }
}
