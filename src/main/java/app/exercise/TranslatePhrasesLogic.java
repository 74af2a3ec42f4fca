package app.exercise;

import achievements.PlacementTest;
import app.database.LearningDatabase;
import app.database.PhrasesDatabase;
import logging.Logger;
import app.model3.WordDescription;
import app.phrases.PhraseRepository;
import com.norvotix.utils.AppUtils;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

/**
 * Turns a learn word and randomly drawn phrase text into the word tiles of a translation exercise:
 * it splits text into tokens, picks distractor tokens, lowercases, strips signs or wraps tokens in
 * markers, and compares answers with group synonyms and signs ignored.
 */
public class TranslatePhrasesLogic extends PhraseRootLogic {

    /**
     * Wraps each token on both sides in check mode in getAllAdditionalWords and
     * getAllSeparatedWords; isSameTranslation can strip its asterisks again when
     * filterSpecialSigns is set.
     */
    public final String wordMarker = " * ";

    public TranslatePhrasesLogic(Context context) {
        super(context);
    }

    /**
     * Draws distractor text, splits it into tokens, and in some cases breaks the tokens into
     * fragments. It then keeps tokens that match no exercise word, synonym or earlier pick.
     * Outside check mode it stops after extraFill picks; in check mode it keeps every distinct
     * candidate.
     */
    public String[] fillAdditionalWords(String[] words, int difficulty, boolean isCheck) {
        String fillString;
        // Difficulty 11 or 14 takes five phrases through the placement-test source. Every other
        // difficulty takes ten phrases through getRandomPhrases from the parent class.
        if (difficulty == 11 || difficulty == 14) {
            fillString = getRandomPhrasesForPlacementTest(difficulty, 5);
        } else {
            fillString = getRandomPhrases(10);
        }

        ArrayList<String> removedSpecialWords = getExcludedWords();
        String[] fillArray;
        // Languages that write spaces between words split on single spaces. The placement-test
        // text starts with a space, so its first token is empty, and removeBlankWords drops it
        // below.
        if (AppUtils.hasPhraseSpaces(context, languageId)) {
            fillArray = fillString.split(" ");
        } else {
            // Marks each sign as a word boundary, then drops spaces and splits on the markers
            if (!removedSpecialWords.isEmpty()) {
                for (String removed : removedSpecialWords) {
                    fillString = fillString.replace(removed, removed + "#");
                }
            }
            fillString = fillString.replaceAll(" +", "");
            // Example with sign "。": "ab。 cd" becomes "ab。# cd", then "ab。#cd", then splits into
            // ["ab。", "cd"]. The sign stays on the token before it.
            fillArray = fillString.split("#");
        }

        fillArray = removeBlankWords(fillArray, removedSpecialWords);

        // A single token or check mode switches to fragments. Every token is cut into pieces by
        // getDividedWord, the pieces are shuffled, and three to five of them are kept.
        if (fillArray.length == 1 || isCheck) {
            ArrayList<String> dividedWords = new ArrayList<>();
            if (fillArray.length != 1) {
                for (int w = 0; w < fillArray.length; w++) {
                    ArrayList<String> divided = getDividedWord(fillArray[w]);
                    dividedWords.addAll(divided);
                }
            } else {
                dividedWords = getDividedWord(fillArray[0]);
            }

            Collections.shuffle(dividedWords, new Random());
            // nextInt(3) + 3 yields 3, 4 or 5. The value is then capped at the number of pieces,
            // so subList never runs past the end.
            int randDiv = new Random().nextInt((5 - 3) + 1) + 3;
            if (dividedWords.size() < randDiv) {
                randDiv = dividedWords.size();
            }
            dividedWords = new ArrayList<>(dividedWords.subList(0, randDiv));
            fillArray = dividedWords.toArray(new String[dividedWords.size()]);
        }

        // The target number of distractors follows the number of exercise words. Outside check
        // mode it is clamped to 3..7, so 2 words give 3 and 9 words give 7.
        int extraFill = 0;
        if (words != null && words.length > 0) {
            extraFill = words.length;
        }

        if (!isCheck) {
            extraFill = Math.max(3, extraFill);
            extraFill = Math.min(extraFill, 7);
        }

        ArrayList<String> fill = new ArrayList<>(Arrays.asList(fillArray));
        Collections.shuffle(fill, new Random());

        // Too few candidates lower the target to one less than their count. For example, a target
        // of 6 with 4 candidates becomes 3. With no candidates the target becomes -1, but the loop
        // has nothing to visit.
        if (fill.size() < extraFill) {
            extraFill = fill.size() - 1;
        }

        final HashSet<String> fillSpecialWords = collectSpecialWords(removedSpecialWords, words);
        final ArrayList<String> filterFillData = new ArrayList<>();

        int cntFill = 0;
        for (int i = 0; i < fill.size(); i++) {
            final String fillWord = fill.get(i);
            if (isCheck) {
                // Check mode only removes duplicates of earlier picks and of exercise words. It
                // has no count limit and no alphabetic filter.
                if (!containsSimilarWord(fillWord, filterFillData)
                        && !containsSimilarWord(fillWord, new ArrayList<>(Arrays.asList(words)))) {
                    filterFillData.add(fillWord);
                }
            } else {
                // Outside check mode a candidate must contain letters and must not match an
                // exercise word, one of their synonyms or an earlier pick. All matches go through
                // containsSimilarWord.
                if (!AppUtils.isNonAlphabetic(fillWord)
                        && !containsSimilarWord(fillWord, new ArrayList<>(Arrays.asList(words)))
                        && !containsSimilarWord(fillWord, new ArrayList<>(fillSpecialWords))
                        && !containsSimilarWord(fillWord, filterFillData)) {
                    filterFillData.add(fillWord);
                    cntFill++;
                    if (cntFill == extraFill) {
                        break;
                    }
                }
            }
        }

        Logger.getInstance().log("TranslatePhrasesFragmentLogic->fillAdditionalWords:"
                + Arrays.asList(words).toString() + ":" + difficulty
                + ":" + isCheck + "=" + filterFillData.toString());

        return filterFillData.toArray(new String[filterFillData.size()]);
    }

    /**
     * Prefers the description's NoPhraseSpaceWord split on spaces. A null or blank value, or the
     * literal text "NULL" in any case, falls back to splitting the learn word at signs, as
     * fillAdditionalWords does.
     */
    public String[] fillSplitWords(WordDescription description) {
        String[] splitWords;
        ArrayList<String> removedSpecialWords = getExcludedWords();
        if (description.getNoPhraseSpaceWord() != null && !description.getNoPhraseSpaceWord().trim().isEmpty()
                && !description.getNoPhraseSpaceWord().equalsIgnoreCase("NULL")) {
            splitWords = description.getNoPhraseSpaceWord().split(" ");
        } else {
            String dataLine = description.getLearnWord();
            if (!removedSpecialWords.isEmpty()) {
                for (String toFind : removedSpecialWords) {
                    dataLine = dataLine.replace(toFind, toFind + "#");
                }
            }
            dataLine = dataLine.replaceAll(" +", "");
            splitWords = dataLine.split("#");
        }

        Logger.getInstance().log("TranslatePhrasesFragmentLogic->fillSplitWords:" + Arrays.asList(removeBlankWords(splitWords, removedSpecialWords).toString()));
        return removeBlankWords(splitWords, removedSpecialWords);
    }

    /**
     * Runs fillAdditionalWords, lowercases the result through normalizeWords and removes group
     * synonyms from each token. In check mode each token is wrapped in wordMarker and empty tokens
     * are skipped; otherwise every sign is removed and empty tokens are kept.
     */
    public ArrayList getAllAdditionalWords(String[] noneProcessedAdditionalWords, int difficulty, boolean isCheck) {
        ArrayList<String> phrasesWords = new ArrayList<>();
        final ArrayList<String> removedSpecialWords = getExcludedWords();
        String phraseLine;

        final String[] additionalWords = fillAdditionalWords(noneProcessedAdditionalWords, difficulty, isCheck);
        ArrayList<String> fillWords = normalizeWords(additionalWords);

        for (int i = 0; i < fillWords.size(); i++) {
            String additional = AppUtils.removeGroupSynonyms(context, fillWords.get(i), languageId);

            if (isCheck) {
                if (additional.trim().isEmpty()) {
                    continue;
                }
                phraseLine = wordMarker + additional + wordMarker;
            } else {
                String line = additional;
                for (String toFind : removedSpecialWords) {
                    line = line.replace(toFind, "");
                }
                phraseLine = line;
            }

            phrasesWords.add(phraseLine);
        }

        Logger.getInstance().log("TranslatePhrasesFragmentLogic->getAllAdditionalWords:"
                + Arrays.asList(noneProcessedAdditionalWords).toString() + ":" + difficulty + ":" + isCheck + "=" + phrasesWords.toString());
        return phrasesWords;
    }

    /**
     * Works like getAllAdditionalWords on the exercise's own tokens, but uses removeExcludedWords.
     * In check mode a lone token is neither wrapped nor skipped when empty; only lists of two or
     * more tokens get markers.
     */
    public ArrayList getAllSeparatedWords(String[] spilledWords, boolean isCheck) {
        ArrayList<String> phrasesWords = new ArrayList<>();

        final ArrayList<String> removedSpecialWords = getExcludedWords();
        String phraseLine;
        ArrayList<String> allWords = normalizeWords(spilledWords);
        for (int i = 0; i < allWords.size(); i++) {
            String line = AppUtils.removeExcludedWords(context, allWords.get(i), languageId);

            if (isCheck) {
                if (allWords.size() > 1) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    phraseLine = wordMarker + line + wordMarker;
                } else {
                    phraseLine = line;
                }
            } else {
                String iLine = line;
                for (String toFind : removedSpecialWords) {
                    iLine = iLine.replace(toFind, "");
                }
                phraseLine = iLine;
            }

            phrasesWords.add(phraseLine);
        }

        Logger.getInstance().log("TranslatePhrasesFragmentLogic->getAllSeparatedWords:"
                + Arrays.asList(spilledWords).toString() + ":" + isCheck + "=" + phrasesWords.toString());
        return phrasesWords;
    }

    /**
     * Picks min(3, length) distinct random cut positions in [0, length), sorts them, and adds 0
     * and length as outer bounds. The text between each pair of distinct neighbouring bounds
     * becomes one piece.
     */
    public ArrayList getDividedWord(String word) {
        String phrase = AppUtils.removeExcludedWords(context, word, languageId);
        // Example: "house" with cuts {0, 2, 3} gives bounds [0, 0, 2, 3, 5]. The repeated 0 is
        // skipped, which leaves "ho", "u" and "se". Texts of three or more characters yield three
        // or four pieces, and an empty text yields an empty list.
        int cntParts = Math.min(3, phrase.length());
        final HashSet<Integer> divisionIndexes = new HashSet<>();
        while (divisionIndexes.size() < cntParts) {
            final Random random = new Random();
            final int index = random.nextInt(phrase.length());
            divisionIndexes.add(index);
        }

        final ArrayList<Integer> splitList = new ArrayList<>(divisionIndexes);
        Collections.sort(splitList);

        final ArrayList<String> splitDivisionStrings = new ArrayList<>();
        splitList.add(0, 0);
        splitList.add(phrase.length());
        for (int i = 0; i < splitList.size() - 1; i++) {
            if (!splitList.get(i).equals(splitList.get(i + 1))) {
                splitDivisionStrings.add(phrase.substring(splitList.get(i), splitList.get(i + 1)));
            }
        }
        Logger.getInstance().log("TranslatePhrasesFragmentLogic->getDividedWord:" + phrase + "=" + splitDivisionStrings.toString());
        return splitDivisionStrings;
    }

    /**
     * Works on a clone, so the caller's array keeps its original case.
     */
    public ArrayList normalizeWords(String[] splitWords) {
        final String[] normalizeWords = splitWords.clone();

        for (int i = 0; i < normalizeWords.length; i++) {
            normalizeWords[i] = AppUtils.lowerCaseUnlessFlagged(normalizeWords[i], languageId);
        }

        return new ArrayList<>(Arrays.asList(normalizeWords));
    }

    /**
     * Difficulty 11 asks PlacementTest.pickOptions(3, count, -1) for phrase ids; any other
     * difficulty takes all ids from PhraseRepository. The translations of those ids are read from
     * the language's attached phrase database.
     */
    public String getRandomPhrasesForPlacementTest(int difficulty, int count) {
        String questionWordsTranslation = "";
        final ArrayList<Integer> phraseIds;
        if (difficulty == 11) {
            phraseIds = PlacementTest.getInstance(context).pickOptions(3, count, -1);
        } else {
            phraseIds = PhraseRepository.getInstance(context).getPhraseIds();
        }

        String phraseIdsString = "";
        // Joins the ids with commas for the SQL IN list, for example [4, 9, 12] becomes "4,9,12".
        for (int id = 0; id < phraseIds.size(); id++) {
            phraseIdsString += phraseIds.get(id);
            if (id < phraseIds.size() - 1) {
                phraseIdsString += ",";
            }
        }

        final String dbName = "Phrases_" + languageId;
        String column = "LanguageTranslation";
        // Languages with phrase spaces read the PhraseSpace column instead of LanguageTranslation.
        if (AppUtils.hasPhraseSpaces(context, languageId)) {
            column = "PhraseSpace";
        }

        final String query = "Select " + column + " from " + dbName + ".PhraseTranslations where LanguageID = "
                + languageId + " and PhraseID in (" + phraseIdsString + ")";

        final PhrasesDatabase database = PhrasesDatabase.getInstance(context);
        // The query names a table as dbName.PhraseTranslations, so the database must be attached
        // before it runs.
        database.attachDatabase(context, dbName);
        Cursor cursor = database.query(query);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    // Each row is appended after a space, so two rows "a b" and "c" give " a b c".
                    questionWordsTranslation += " " + cursor.getString(0);

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        Logger.getInstance().log("TranslatePhrasesFragmentLogic->getRandomPhrasesForPlacementTest:" + count + "=" + questionWordsTranslation.toString());
        return questionWordsTranslation;
    }

    /**
     * Middle signs come first, then end signs. Every splitting and filtering step in this class
     * uses this combined list.
     */
    public ArrayList getExcludedWords() {
        final ArrayList<String> specialWordList = new ArrayList<>();
        specialWordList.addAll(AppUtils.getMiddleSigns(context, languageId));
        specialWordList.addAll(AppUtils.getEndSignList(context, languageId));
        return specialWordList;
    }

    /**
     * Synonyms are only gathered when there are at least two exercise words. An exception ends
     * gathering, and the method returns whatever was already collected.
     */
    public HashSet collectSpecialWords(ArrayList removedSpecialWords, String[] exerciseWords) {
        final HashSet<String> filterSynonyms = new HashSet<>();
        if (exerciseWords != null && exerciseWords.length > 1) {
            try {
                for (final String exerciseWord : exerciseWords) {
                    filterSynonyms.addAll(AppUtils.getSynonymsForWord(context, exerciseWord, languageId));
                }
                filterSynonyms.addAll(AppUtils.getSynonymsForWords(context, exerciseWords, removedSpecialWords, languageId));
            } catch (Exception e) {

            }
        }
        return filterSynonyms;
    }

    /**
     * Ignores case, surrounding whitespace and any sign characters on both sides, so "Cat!"
     * matches "cat" if "!" is a sign. A null or empty list, or an exception, gives false.
     */
    public boolean containsSimilarWord(String word, ArrayList<String> checkWords) {
        boolean similar = false;
        try {
            if (checkWords != null && checkWords.size() > 0) {
                String checkWord = word;
                checkWord = checkWord.trim();
                checkWord = stripDividers(checkWord);
                for (String toCheck : checkWords) {
                    toCheck = toCheck.trim();
                    toCheck = stripDividers(toCheck);
                    if (checkWord.equalsIgnoreCase(toCheck)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {

        }
        return similar;
    }

    /**
     * Keeps every character that isAllowedCharacter accepts, in order.
     */
    public String stripDividers(String wordToStrip) {
        String strippedWord = "";
        for (int i = 0; i < wordToStrip.length(); i++) {
            final char characterToCheck = wordToStrip.charAt(i);
            if (isAllowedCharacter(characterToCheck)) {
                strippedWord += Character.toString(characterToCheck);
            }
        }
        return strippedWord;
    }

    /**
     * Builds the sign lists again on each call, so stripping a word costs one lookup per
     * character. The character is compared as a one-character string, so signs of two or more
     * characters never match.
     */
    public boolean isAllowedCharacter(Character character) {

        final ArrayList<String> checkSplitCharsEndList = new ArrayList<>();
        checkSplitCharsEndList.addAll(AppUtils.getEndSignList(context, languageId));
        checkSplitCharsEndList.addAll(AppUtils.getMiddleSigns(context, languageId));

        for (String checkSplitChar : checkSplitCharsEndList) {
            if (checkSplitChar.trim().length() > 0) {
                if (String.valueOf(character).equals(checkSplitChar)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Removes group synonyms from both sides and compares the results trimmed and
     * case-insensitively. With filterSpecialSigns, asterisks are first removed from phraseWord, so
     * " * cat * " becomes "  cat  " before synonym removal. Any exception counts as not the same.
     */
    public boolean isSameTranslation(String phraseWord, String inputWord, boolean filterSpecialSigns) {
        boolean isSame = false;
        try {
            String test = AppUtils.removeGroupSynonyms(context, inputWord, languageId);
            String correct = filterSpecialSigns ? phraseWord.replaceAll("\\*", "") : phraseWord;
            correct = AppUtils.removeGroupSynonyms(context, correct, languageId);

            isSame = test.trim().equalsIgnoreCase(correct.trim());

        } catch (Exception e) {

        }
        return isSame;
    }

    /**
     * Returns a new array in the same order. It leaves out tokens that are empty after trimming
     * and tokens whose trimmed text equals a sign. Tokens that only contain a sign among other
     * text, such as "ab。", are kept.
     */
    public String[] removeBlankWords(String[] words, final ArrayList removedSpecialWords) {
        ArrayList<String> modString = new ArrayList<>(Arrays.asList(words));
        final Iterator<String> checkStringIterator = modString.iterator();

        while (checkStringIterator.hasNext()) {
            final String checkString = checkStringIterator.next().trim();
            if (checkString.isEmpty() || checkString.equals(" ") || removedSpecialWords.contains(checkString.trim())){
                checkStringIterator.remove();
            }
        }

        return modString.toArray(new String[modString.size()]);
    }
}
