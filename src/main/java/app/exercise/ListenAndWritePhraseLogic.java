/*
 * Prepares a listen-and-write phrase exercise. buildHiddenPositions produces one marker per
 * character of the learn word: -1 means the character must be typed, -2 marks a space, and other
 * values leave it shown. initializeKeyboardData reads those markers from a cursor onward and
 * builds a keyboard of at most 12 distinct letters, pads it with alphabet letters and puts
 * overflow in extraLetters. buildCasedLetters re-cases that keyboard to match the first hidden
 * letter, and matchesLastChar checks each typed character against the learn word. Markers must
 * exist before the keyboard is built, and the keyboard before buildCasedLetters is called.
 */
package app.exercise;

import android.content.Context;

import app.model3.WordDescription;
import com.norvotix.utils.AppUtils;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class ListenAndWritePhraseLogic extends PhraseRootLogic {
    /**
     * Keyboard keys in display order, replaced by each initializeKeyboardData call.
     */
    public ArrayList keyboardLetters;
    /**
     * Hidden letters that did not fit on the 12-key keyboard; repeats can occur because new
     * letters are checked only against the keys.
     */
    public ArrayList extraLetters;
    /**
     * Separator strings, built on the first isSeparator call and reused by later calls.
     */
    public ArrayList separators;

    public ListenAndWritePhraseLogic(Context context) {
        super(context);
    }

    public ArrayList arrangeKeyboardWords(ArrayList source) {
        ArrayList result = new ArrayList();
        ArrayList sourceCopy = new ArrayList(source);
        // Sorts a copy ignoring case, then emits sorted slots 0-2, 6-8, 3-5, 9-11, so a..l comes
        // out as a b c g h i d e f j k l; entries past the twelfth are dropped.
        Collections.sort(sourceCopy, new Comparator() {
            public int compareStrings(String first, String second) {
                return first.compareToIgnoreCase(second);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }
        });

        for (int i = 0; i < 3; i++) {
            if (i < sourceCopy.size()) {
                result.add(sourceCopy.get(i));
            }
        }

        for (int i = 6; i < 9; i++) {
            if (i < sourceCopy.size()) {
                result.add(sourceCopy.get(i));
            }
        }

        for (int i = 3; i < 6; i++) {
            if (i < sourceCopy.size()) {
                result.add(sourceCopy.get(i));
            }
        }

        for (int i = 9; i < 12; i++) {
            if (i < sourceCopy.size()) {
                result.add(sourceCopy.get(i));
            }
        }
        return result;
    }

    public final void randomizeMarkers(WordDescription word, ArrayList listOfHiddenMarkers) {
        // An exception, such as a marker list longer than the word, ends the pass silently.
        try {
            for (int i = 0; i < listOfHiddenMarkers.size(); i++) {
                Integer tmpResult = (Integer) listOfHiddenMarkers.get(i);
                // A hidden separator or digit is shown instead, with a random value in 100..199
                // that can never equal -1.
                if (tmpResult == -1 && (isSeparator(word.getLearnWord().charAt(i)) || Character.isDigit(word.getLearnWord().charAt(i)))) {
                    listOfHiddenMarkers.set(i, (new Random()).nextInt(100) + 100);
                }
            }
        } catch (Exception error) {
        }
    }

    /**
     * Compares the last typed character with the learn-word character at the index, ignoring case;
     * empty input or an index outside the word throws.
     */
    public boolean matchesLastChar(WordDescription word, CharSequence inputText, int learnWordLetterIndex) {
        char lastEnteredChar = inputText.charAt(inputText.length() - 1);
        char lastLetterFromWord = word.getLearnWord().charAt(learnWordLetterIndex);

        if (Character.toLowerCase(lastLetterFromWord) == Character.toLowerCase(lastEnteredChar))
            return true;

        return false;
    }

    public ArrayList getKeyboardLetters() {
        return keyboardLetters;
    }

    public ArrayList getExtraLetters() {
        return extraLetters;
    }

    public ArrayList initialize(WordDescription word) {
        return buildHiddenPositions(word, 0, AppUtils.getMarkedWords(this.context));
    }

    public final boolean isIgnorableChar(Character letter) {
        // Characters kept visible even when chosen to be hidden: space, tab, CR, LF, char code
        // 8206 and '-'.
        return letter == ' ' || letter == '\t' || letter == '\r' || letter == '\n' || (Integer.valueOf(letter) == 8206) || letter == '-';
    }

    /**
     * Markers are rebuilt from scratch. If no position ends up hidden, the whole build is retried
     * up to 100 times, and after that the result is returned even without a -1.
     */
    public final ArrayList buildHiddenPositions(WordDescription word, int attempt, ArrayList markedWords) {
        ArrayList listOfExistingResults = new ArrayList();

        ArrayList listOfCurrentResults = new ArrayList();

        for (int i = 0; i < word.getLearnWord().length(); i++) {
            listOfCurrentResults.add(i);
        }

        //mark hidden position in array
        Collections.shuffle(listOfCurrentResults);
        // The first n/3 shuffled slots (integer division) get values -1000, -999, and so on; e.g.
        // n=7 gives two such values, -1000 and -999.
        for (int i = 0; i < (listOfCurrentResults.size() / 3); i++) {
            listOfCurrentResults.set(i, i - 1000);
        }

        //randomise
        Collections.shuffle(listOfCurrentResults);

        // Each value produces exactly one entry: a negative value v becomes -1 when i equals
        // v+1000, and any other value is copied as an index. The result has n entries, n/3 of them
        // -1, and the next shuffle moves the -1 entries to random positions.
        for (int i = 0; i < word.getLearnWord().length(); i++) {
            for (int j = 0; j < listOfCurrentResults.size(); j++) {
                if (i == ((Integer) listOfCurrentResults.get(j) + 1000)) {
                    listOfExistingResults.add(-1);
                } else if (i == (Integer) listOfCurrentResults.get(j)) {
                    listOfExistingResults.add(i);
                }
            }
        }

        //randomise
        Collections.shuffle(listOfExistingResults);
        //randomise markers for separators and digits
        randomizeMarkers(word, listOfExistingResults);

        //remove spaces
        for (int i = 0; i < word.getLearnWord().length(); i++) {
            // Spaces become -2. This pass and the later ones index by character position, which
            // works because the list has one entry per character.
            if (word.getLearnWord().charAt(i) == ' ') {
                listOfExistingResults.set(i, -2);
            }
            Logger.getInstance().i("ListenAndWriteFragment", "" + listOfExistingResults.get(i));
        }

        //make sure at least one letter is hidden
        boolean hiddenResult = false;
        if (listOfExistingResults.size() > 0) {
            for (int i = 0; i < listOfExistingResults.size(); i++) {
                Integer tmpResult = (Integer) listOfExistingResults.get(i);
                if (tmpResult == -1) {
                    hiddenResult = true;
                    break;
                }
            }

            // Short words, where n/3 is 0, and words whose hidden slots all fell on separators or
            // digits get their first character that is neither a space nor a separator hidden.
            if (!hiddenResult) {
                for (int i = 0; i < word.getLearnWord().length(); i++) {
                    Character letter = word.getLearnWord().charAt(i);
                    if (letter != ' ' && !isSeparator(letter)) {
                        listOfExistingResults.set(i, -1);
                        break;
                    }
                }
            }
        }

        //keep whitespace and dashes visible
        if (!listOfExistingResults.isEmpty()) {
            for (int i = 0; i < listOfExistingResults.size(); i++) {
                Integer tmpResult = (Integer) listOfExistingResults.get(i);
                // A hidden whitespace or dash is shown again by setting its own index, which can
                // leave no -1 and trigger a retry below.
                if (tmpResult == -1) {
                    if (word.getLearnWord().length() > i && isIgnorableChar(word.getLearnWord().charAt(i))) {
                        listOfExistingResults.set(i, i);
                    }
                }
            }
        }

        // For each marked word found in the learn word, the characters of its first occurrence are
        // shown, with random values 0..999 that are never -1.
        if (!markedWords.isEmpty()) {
            for (String markedWord : (ArrayList<String>) markedWords) {
                int markerStartIndex = word.getLearnWord().indexOf(markedWord);
                if (markerStartIndex != -1) {
                    int markerEndIndex = markedWord.length() + markerStartIndex;
                    for (int i = 0; i < listOfExistingResults.size(); i++) {
                        if (i >= markerStartIndex && i < markerEndIndex) {
                            listOfExistingResults.set(i, (new Random()).nextInt(1000));
                        }
                    }
                }
            }
        }

        // attempt counts retries, so a phrase whose characters can never be hidden stops after 100
        // recursive builds.
        if (!listOfExistingResults.contains(-1) && attempt < 100) {
            return buildHiddenPositions(word, ++attempt, markedWords);
        } else {
            Logger.getInstance().e("ListenAndWritePhrasesFragmentLogic->initializeAndLoad:[" + word.getLearnWord() + "]=" + listOfExistingResults.toString());
        }

        return listOfExistingResults;
    }

    /**
     * Returns true in every case; the result is held in keyboardLetters and extraLetters.
     */
    public boolean initializeKeyboardData(WordDescription word, ArrayList listOfHiddenMarkers, int cursor) {
        ArrayList keyboardWords = new ArrayList();
        ArrayList<String> randomLetters = getAlphabetLetters();

        extraLetters = new ArrayList();
        int freePositions = 12;

        // Walks hidden positions from cursor to the end and adds each letter once, compared
        // case-insensitively, while any of the 12 slots remain; further new letters go to
        // extraLetters.
        for (int i = cursor; i < word.getLearnWord().length(); i++) {
            if ((Integer) listOfHiddenMarkers.get(i) == -1) {
                String learnWordLetter = Character.toString(word.getLearnWord().charAt(i));
                boolean letterExists = false;
                if (keyboardWords.size() > 0) {
                    for (int j = 0; j < keyboardWords.size(); j++) {
                        char existingLetter = ((String) keyboardWords.get(j)).charAt(0);
                        existingLetter = Character.toLowerCase(existingLetter);
                        char testLetter = learnWordLetter.charAt(0);
                        testLetter = Character.toLowerCase(testLetter);
                        if (existingLetter == testLetter) {
                            letterExists = true;
                        }
                    }
                }

                if (!letterExists) {
                    if (freePositions > 0) {
                        keyboardWords.add(learnWordLetter);
                        --freePositions;
                    } else {
                        extraLetters.add(learnWordLetter);
                    }
                }


            }
        }

        // Alphabet letters fill the rest only when more than one slot is free and at least one
        // hidden letter was added; e.g. 11 distinct hidden letters leave 1 slot, so the keyboard
        // has 11 keys.
        if (freePositions > 1 && randomLetters != null) {
            for (int i = 0; i < randomLetters.size(); i++) {

                if (keyboardWords.size() > 0 && freePositions > 0) {
                    boolean letterExists = false;
                    for (int j = 0; j < keyboardWords.size(); j++) {
                        char existingLetter = ((String) keyboardWords.get(j)).charAt(0);
                        existingLetter = Character.toLowerCase(existingLetter);
                        char testLetter = randomLetters.get(i).charAt(0);
                        testLetter = Character.toLowerCase(testLetter);
                        if (existingLetter == testLetter) {
                            letterExists = true;
                        }
                    }

                    String tmpWord = randomLetters.get(i);
                    if (!letterExists) {
                        keyboardWords.add(tmpWord);
                        --freePositions;
                    }
                }
            }
        }

        keyboardLetters = arrangeKeyboardWords(keyboardWords);
        Logger.getInstance().e("ListenAndWritePhrasesFragmentLogic->initialize_data_for_keyboard=" + keyboardLetters.toString() + "-" + extraLetters.toString());
        return true;
    }

    public boolean isSeparator(Character letter) {
        try {
            // Combines middle signs, end signs, apostrophe and dash.
            if (separators == null) {
                separators = new ArrayList();
                separators = AppUtils.getMiddleSigns(this.context, this.languageId);
                separators.addAll(AppUtils.getEndSignList(this.context, this.languageId));
                separators.add("'");
                separators.add("-");
            }

            // The tested character is trimmed first, so a whitespace character is looked up as an
            // empty string; any exception reports it as not a separator.
            return separators.contains(String.valueOf(letter).trim());
        } catch (Exception error) {
            return false;
        }
    }

    public ArrayList buildCasedLetters(WordDescription word, ArrayList listOfHiddenMarkers) {
        // Every key takes the case of the first hidden character: upper case if that character is
        // upper case, otherwise lower case, including when nothing is hidden.
        boolean starsFromUpper = false;
        for (int i = 0; i < listOfHiddenMarkers.size(); i++) {
            if ((Integer) listOfHiddenMarkers.get(i) == -1) {
                starsFromUpper = Character.isUpperCase(word.getLearnWord().charAt(i));
                break;
            }
        }

        ArrayList casedLetters = new ArrayList();
        // keyboardLetters itself is left unchanged, and a null or empty keyboard gives an empty
        // list.
        if (keyboardLetters != null && !keyboardLetters.isEmpty()) {
            for (int i = 0; i < keyboardLetters.size(); i++) {
                char currentLetter = ((String) keyboardLetters.get(i)).charAt(0);
                currentLetter = starsFromUpper ? Character.toUpperCase(currentLetter) : Character.toLowerCase(currentLetter);
                casedLetters.add(i, String.valueOf(currentLetter));
            }
        }

        return casedLetters;
    }

}
