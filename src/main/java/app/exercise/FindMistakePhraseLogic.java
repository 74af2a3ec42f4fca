/*
 * Builds the word sets for a find-the-mistake phrase exercise. The target phrase is split into
 * tokens and kept in splittedWords, and distractor words are drawn from random phrases while
 * skipping anything that matches a phrase word or its synonyms. Splitting uses single spaces when
 * a space-separated form exists. Otherwise each separator gets a '#' marker after it, spaces are
 * dropped and the text is split on '#'. pickAdditionalWords and collectExcludedWords return empty
 * results until splitPhrase, fillSplitWords or getSeparatedWords has filled splittedWords.
 */
package app.exercise;

import android.content.Context;

import app.model3.WordDescription;
import com.norvotix.utils.AppUtils;
import logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class FindMistakePhraseLogic extends PhraseRootLogic {
    /**
     * Tokens of the current target phrase, written by splitPhrase and fillSplitWords and read by
     * the distractor and exclusion logic.
     */
    public String[] splittedWords;

    public FindMistakePhraseLogic(Context context) {
        super(context);
    }

    /**
     * Drops tokens that are blank after trimming or equal a whole separator; kept tokens keep
     * their surrounding whitespace, and a token like "ab," stays because only exact separator
     * matches are removed.
     */
    public String[] removeEmptyWords(String[] input, ArrayList separators) {
        ArrayList words = new ArrayList(Arrays.asList(input));
        Iterator iter = words.iterator();
        while (iter.hasNext()) {
            String str = ((String) iter.next()).trim();
            if (str.isEmpty() || str.equals(" ") || separators.contains(str.trim())) {
                iter.remove();
            }
        }
        return (String[]) words.toArray(new String[words.size()]);
    }

    public HashSet collectExcludedWords(ArrayList separators) {
        HashSet excludedWords = new HashSet();
        // An exception from a synonym lookup ends collection, and the partly filled set is
        // returned.
        try {
            // With no phrase or a one-word phrase, no synonyms are gathered.
            if (this.splittedWords == null || this.splittedWords.length <= 1) return excludedWords;
            for (String word : splittedWords) {
                excludedWords.addAll(AppUtils.getSynonymsForWord(context, word, languageId));
            }
            excludedWords.addAll(AppUtils.getSynonymsForWords(context, this.splittedWords, separators, languageId));


        } catch (Exception error) {
        }
        return excludedWords;
    }

    public String[] pickAdditionalWords() {
        String words = getRandomPhrases(10);
        ArrayList separators = getSeparators();
        String[] allSeparatedWords = null;
        // Example without phrase spaces, with separators "," and ".": "ab, cd." becomes "ab,#
        // cd.#", then "ab,#cd.#", and splits to ["ab,", "cd."]; split drops the empty text after
        // the last '#'.
        if (AppUtils.hasPhraseSpaces(context, this.languageId)) {
            allSeparatedWords = words.split(" ");
        } else {
            for (String seperator : (ArrayList<String>) separators) {
                words = words.replace(seperator, seperator + "#");
            }
            words = words.replaceAll(" +", "");
            allSeparatedWords = words.split("#");
        }
        allSeparatedWords = removeEmptyWords(allSeparatedWords, separators);
        int wordLength = 0;

        if (splittedWords != null && splittedWords.length > 0)
            wordLength = splittedWords.length;

        // The target count follows the phrase length clamped to 3..7, e.g. a 2-word phrase asks
        // for 3 distractors and a 9-word phrase for 7.
        wordLength = Math.max(3, wordLength);
        wordLength = Math.min(7, wordLength);

        List<String> wordList = new ArrayList<>(Arrays.asList(allSeparatedWords));
        Collections.shuffle(wordList, new Random());

        int cursor = 0;
        // With fewer candidates than wanted, the target becomes one less than the candidate count,
        // e.g. 3 candidates and target 5 give at most 2 picks; an empty list gives -1 and the loop
        // never runs.
        if (wordList.size() < wordLength) {
            wordLength = wordList.size() - 1;
        }


        HashSet excludeWords = collectExcludedWords(separators);
        ArrayList allWords = new ArrayList();

        //pick additional words
        for (int i = 0; i < wordList.size(); i++) {
            String currentWord = wordList.get(i);
            // A candidate is taken only if it has letters, is not a phrase word, is not an
            // excluded synonym and was not already picked; nothing is taken while splittedWords is
            // null.
            if (!AppUtils.isNonAlphabetic(currentWord)) {
                if (splittedWords != null && !containsWord(currentWord, new ArrayList<>(Arrays.asList(splittedWords)))) {
                    if (!containsWord(currentWord, new ArrayList<>(excludeWords)) && !containsWord(currentWord, allWords)) {
                        allWords.add(currentWord);
                        // cursor counts picks, so the loop stops right after the wordLength-th
                        // pick; with wordLength 0 the test never matches and every qualifying
                        // candidate is kept.
                        if (cursor++ == (wordLength - 1)) {
                            break;
                        }
                    }
                }
            }
        }

        return (String[]) allWords.toArray(new String[allWords.size()]);
    }

    public ArrayList getAdditionalWords() {
        ArrayList allWords = new ArrayList();
        ArrayList separators = getSeparators();
        String allAdditionalWords[] = pickAdditionalWords();
        // Words are lower-cased unless flagged, then group synonyms are stripped, then every
        // separator substring, so distractors carry no punctuation.
        ArrayList result = normalizeWords(allAdditionalWords);
        for (int i = 0; i < result.size(); i++) {
            String tmpWord = AppUtils.removeGroupSynonyms(this.context, (String) result.get(i), this.languageId);
            for (int j = 0; j < separators.size(); j++) {
                String separator = (String) separators.get(j);
                tmpWord = tmpWord.replace(separator, "");
            }
            allWords.add(tmpWord);
        }

        Logger.getInstance().e("FindMistakePhrasesFragmentLogic->getAllAdditionalWords=" + allWords.toString());
        return allWords;
    }

    public ArrayList getSeparatedWords(WordDescription word) {
        ArrayList allWords = new ArrayList();
        ArrayList separators = getSeparators();

        // Splits the phrase only on first use; an existing split, including one left by
        // splitPhrase, is reused as is.
        if (this.splittedWords == null) {
            fillSplitWords(word);
        }

        ArrayList result = normalizeWords(this.splittedWords);
        for (int i = 0; i < result.size(); i++) {
            // Same cleanup as getAdditionalWords, except that excluded words are removed instead
            // of group synonyms.
            String tmpWord = AppUtils.removeExcludedWords(this.context, (String) result.get(i), this.languageId);
            for (int j = 0; j < separators.size(); j++) {
                String separator = (String) separators.get(j);
                tmpWord = tmpWord.replace(separator, "");
            }
            allWords.add(tmpWord);
        }

        Logger.getInstance().e("FindMistakePhrasesFragmentLogic->getAllSeparatedWords=" + allWords.toString());
        return allWords;
    }

    /**
     * Keeps only characters that isWordChar accepts, e.g. "cd." becomes "cd" when "." is a
     * separator; the separator lists are reloaded for every character.
     */
    public String removeSeparators(String word) {
        String final_word = "";
        for (int i = 0; i < word.length(); i++) {
            Character letter = word.charAt(i);
            if (isWordChar(letter)) {
                final_word += Character.toString(letter);
            }
        }

        return final_word;
    }

    public ArrayList getSeparators() {
        ArrayList separators = new ArrayList();
        separators.addAll(AppUtils.getMiddleSigns(this.context, this.languageId));
        separators.addAll(AppUtils.getEndSignList(this.context, this.languageId));
        return separators;
    }

    public String[] splitPhrase(WordDescription word) {
        String editedMean = word.getLearnWord();
        // Only middle signs are used here, while fillSplitWords also uses end signs.
        ArrayList separators = new ArrayList(AppUtils.getMiddleSigns(this.context, this.languageId));
        // A missing, blank or literal "NULL" space-separated form falls back to splitting the
        // learn word on separator markers.
        if (word.getNoPhraseSpaceWord() == null || word.getNoPhraseSpaceWord().trim().isEmpty() || word.getNoPhraseSpaceWord().equalsIgnoreCase("NULL")) {
            //remove multi spaces
            for (String seperator : (ArrayList<String>) separators) {
                editedMean = editedMean.replace(seperator, seperator + "#");
            }
            editedMean = editedMean.replaceAll(" +", "");
            // The field keeps this raw split, empty and separator tokens included; only the
            // returned array is filtered.
            splittedWords = editedMean.split("#");
        } else {
            splittedWords = word.getNoPhraseSpaceWord().split(" ");
        }
        return removeEmptyWords(splittedWords, separators);
    }

    private void fillSplitWords(WordDescription word) {
        ArrayList separators = getSeparators();

        // Same split as splitPhrase but with middle and end signs, and the field stores the
        // filtered result.
        if (word.getNoPhraseSpaceWord() == null || word.getNoPhraseSpaceWord().trim().isEmpty() || word.getNoPhraseSpaceWord().equalsIgnoreCase("NULL")) {
            //remove multi spaces
            String editedMean = word.getLearnWord();
            for (String seperator : (ArrayList<String>) separators) {
                editedMean = editedMean.replace(seperator, seperator + "#");
            }
            editedMean = editedMean.replaceAll(" +", "");
            splittedWords = editedMean.split("#");
        } else {
            splittedWords = word.getNoPhraseSpaceWord().split(" ");
        }
        splittedWords = removeEmptyWords(splittedWords, separators);
        Logger.getInstance().e("FindMistakePhrasesFragmentLogic->fillSplittedWords=" + Arrays.asList(splittedWords).toString());
    }

    /**
     * Each non-blank separator is compared with the single character, so multi-character
     * separators never reject it.
     */
    public boolean isWordChar(Character character) {
        ArrayList words = new ArrayList();
        words.addAll(AppUtils.getEndSignList(this.context, this.languageId));
        words.addAll(AppUtils.getMiddleSigns(this.context, this.languageId));

        for (String word : (ArrayList<String>) words) {
            if (word.trim().length() > 0) {
                String testSign = String.valueOf(character);
                if (testSign.equals(word)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Matching ignores case, surrounding whitespace and separator characters, so "Cd." matches
     * "cd"; a null or empty list, or any exception such as a null element, yields false.
     */
    public boolean containsWord(String word, ArrayList words) {
        try {
            if (words != null && words.size() > 0) {
                String preprocessedWord = removeSeparators(word.trim());
                for (String tmpWord : (ArrayList<String>) words) {
                    if (preprocessedWord.equalsIgnoreCase(removeSeparators(tmpWord.trim()))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Counts UTF-16 chars, skipping those that Character.isIdentifierIgnorable flags
     * (non-whitespace control and format characters); a surrogate pair counts as two.
     */
    public int countLetters(String letters) {

        int stringLength = 0;
        for (char symbol : letters.toCharArray()) {
            if (!Character.isIdentifierIgnorable(symbol)) {
                stringLength++;
            }
        }

        return stringLength;
    }

    public ArrayList normalizeWords(String[] words) {
        ArrayList result = new ArrayList();
        // Works on a clone, so the caller's array, such as splittedWords, keeps its original case.
        String[] newWords = words.clone();
        for (int i = 0; i < (newWords.length); i++) {
            newWords[i] = AppUtils.lowerCaseUnlessFlagged(newWords[i], languageId);
        }

        result.addAll(Arrays.asList(newWords));
        return result;
    }

}
