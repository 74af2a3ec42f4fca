/*
 * Runs a fill-in-the-blank exercise over one phrase, the learn word of a WordDescription.
 * loadWords splits the phrase into words and hands them to chooseNewWord, which puts the hidden
 * word in currentWord and records its span in the phrase as wordStart and wordEnd.
 * initKeyboardData then fills keyboardLetters with up to 12 letters from that word, padded from
 * getAlphabetLetters, and keeps any overflow in extraLetters for a later reload. While the learner
 * types, countMatchedLetters checks new input against currentWord, buildMaskedText redraws the
 * phrase with underscores, and detectCaseChange switches the keyboard between upper and lower
 * case. The typing, keyboard and masking methods all read currentWord, so a word must be chosen
 * before they are used.
 */
package app.exercise;

import android.content.Context;

import app.model3.WordDescription;
import app.resources.ColorRes;
import com.norvotix.utils.AppUtils;
import logging.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;

public class FillInTheBlankLogic extends PhraseRootLogic {

    /**
     * Start index of the hidden word in the phrase. The end is that start plus the count of
     * non-ignorable characters, and both are shifted when a leading or trailing symbol is
     * stripped.
     */
    public int wordStart = 0;
    public int wordEnd = 0;
    public String currentWord = "";
    /**
     * keyboardLetters holds at most 12 keys, in the order arrangeKeyboard gives. extraLetters
     * holds the word's letters that did not fit, and each initKeyboardData call rebuilds it.
     */
    public ArrayList<String> keyboardLetters, extraLetters;
    public final ArrayList<String> symbols;
    public final ArrayList<String> trailingSymbols;
    /**
     * Apostrophe and hyphen are skipped when typed input is checked and stay visible in the masked
     * text. They also make chooseNewWord reject a word.
     */
    public final ArrayList<String> joinerChars;
    /**
     * pending is the unchecked tail of the last text passed to countMatchedLetters, and
     * consumedLength is that text's length. Together they make each call check only the characters
     * added since the previous call.
     */
    public CharSequence pending = null;
    public int consumedLength = 0;

    public FillInTheBlankLogic(Context context) {
        super(context);
        // Middle signs and end signs for the parent's languageId. Both lists mark word boundaries
        // when the phrase is split and searched.
        trailingSymbols = AppUtils.getMiddleSigns(context, languageId);
        symbols = AppUtils.getEndSignList(context, languageId);
        joinerChars = new ArrayList<>();
        joinerChars.add("'");
        joinerChars.add("-");
    }

    /**
     * Sorts a copy case-insensitively, then interleaves it in blocks of three: sorted indexes 0-2,
     * 6-8, 3-5, then 9-11. Twelve letters a to l become a b c g h i d e f j k l. Five letters a to
     * e stay a b c d e, because blocks past the end add nothing. Elements past index 11 are left
     * out.
     */
    public ArrayList arrangeKeyboard(ArrayList arrayList) {

        final ArrayList<String> sortedArrayList = new ArrayList<>(arrayList);


        Collections.sort(sortedArrayList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareToIgnoreCase((String) o2);
            }

        });

        ArrayList arrangedArrayList = new ArrayList();

        // Each bound check lets lists shorter than twelve through, skipping the missing positions.
        for (int i = 0; i < 3; i++) {
            if (i < sortedArrayList.size())
                arrangedArrayList.add(sortedArrayList.get(i));
        }

        for (int i = 6; i < 9; i++) {
            if (i < sortedArrayList.size())
                arrangedArrayList.add(sortedArrayList.get(i));
        }

        for (int i = 3; i < 6; i++) {
            if (i < sortedArrayList.size())
                arrangedArrayList.add(sortedArrayList.get(i));
        }

        for (int i = 9; i < 12; i++) {
            if (i < sortedArrayList.size())
                arrangedArrayList.add(sortedArrayList.get(i));
        }

        return arrangedArrayList;
    }

    /**
     * Returns how many new letters match currentWord in a row, starting at position wordNumber + 1
     * and moving on one position per match. Whitespace and joiners in the input are passed over
     * without using a position. On the first mismatch it returns the matches so far minus one, so
     * -1 means the very first new letter was wrong. With currentWord "cat" and wordNumber 0, input
     * "at" matches index 1 and index 2, giving 2; input "x" gives -1.
     */
    public int countMatchedLetters(CharSequence charSequence, int wordNumber) {
        int matchedLetters = 0;
        try {

            if (pending == null) {
                pending = charSequence.subSequence(0, charSequence.length());
            } else {
                // A shorter charSequence gives an empty pending, so nothing is checked and the
                // stored length moves to the new length.
                pending = charSequence.subSequence(Math.min(consumedLength, charSequence.length()), charSequence.length());
            }
            // Recorded before any check, so a rejected letter still counts as consumed and is not
            // checked again on the next call.
            consumedLength = charSequence.length();

            if (pending == null)
                return 0;
            if (pending.length() <= 0)
                return 0;

            // Reading past the end of currentWord throws in letterMatches. This inner catch ends
            // the loop and keeps the matches counted so far.
            try {
                int i = 0;
                while (i < pending.length()) {
                    String character_string = String.valueOf(pending.subSequence(i, i + 1).charAt(0));
                    if (character_string.trim().isEmpty() || joinerChars.contains(character_string)) {
                        i++;
                        continue;
                    }

                    CharSequence character = pending.subSequence(i, i + 1);
                    if (!this.letterMatches(character, wordNumber)) {
                        return matchedLetters - 1;
                    } else {
                        matchedLetters++;
                        wordNumber++;
                    }
                    i++;
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ffEx) {
            // A failure outside the loop, such as a null charSequence, gives 0.
            matchedLetters = 0;
        }

        return matchedLetters;
    }

    /**
     * Compares the last character of the given sequence with currentWord at wordNumber + 1,
     * ignoring case, so checking the first letter takes wordNumber -1. Throws
     * StringIndexOutOfBoundsException when wordNumber + 1 is past the end of currentWord.
     */
    public final boolean letterMatches(CharSequence character, int wordNumber) {

        if (character == null || character.length() <= 0)
            return false;

        return Character.toLowerCase(currentWord.charAt(wordNumber + 1)) == Character.toLowerCase(character.charAt(character.length() - 1));

    }

    /**
     * With more than one word, a random word is picked. Stop words and words with digits or
     * joiners (see containsDigitOrJoiner) are rejected. After 1000 tries the last pick is accepted, so the
     * loop always ends.
     */
    public final void chooseNewWord(WordDescription word, ArrayList<String> words, ArrayList<String> stopWords) {

        if (words.size() > 1) {
            boolean isStopWord = true;
            int tryWordNumber = 0;
            while (isStopWord) {
                tryWordNumber++;
                // A fresh Random is made on each try, and the same word may be drawn again.
                currentWord = words.get(new Random().nextInt(words.size()));

                // Each strip cuts exactly one character from that end.
                if (startsWithSymbol(currentWord)) {
                    currentWord = currentWord.substring(1);
                }

                if (endsWithSymbol(currentWord)) {
                    currentWord = currentWord.substring(0, currentWord.length() - 1);
                }

                if (endsWithTrailingSymbol(currentWord)) {
                    currentWord = currentWord.substring(0, currentWord.length() - 1);
                }


                isStopWord = stopWords.contains(currentWord);
                if (!isStopWord) {
                    isStopWord = containsDigitOrJoiner(currentWord);
                }

                if (isStopWord && tryWordNumber > 1000) {
                    isStopWord = false;
                }
            }

            // The first whole-word occurrence is used, so a word repeated in the phrase always
            // maps to its first position.
            String phrase = word.getLearnWord();
            // For phrase "scat cat" and word "cat", the hit at 1 follows 's', so the search moves
            // on to 5. There the space before it and the phrase end after it are both boundaries.
            int found = phrase.indexOf(currentWord);
            while (found >= 0 && !currentWord.isEmpty() && !(isWordBoundary(phrase, found - 1) && isWordBoundary(phrase, found + currentWord.length()))) {
                found = phrase.indexOf(currentWord, found + 1);
            }
            // With no whole-word hit, the first raw occurrence is used, which is -1 when the word
            // is absent.
            wordStart = found >= 0 ? found : phrase.indexOf(currentWord);
            // Ignorable characters are not counted, so wordEnd falls short of start plus the
            // word's length when the word holds format characters.
            wordEnd = wordStart + countCorrectLetters(currentWord);
        } else {
            wordStart = 0;
            wordEnd = word.getLearnWord().length();
            currentWord = word.getLearnWord();
        }

        // These strips also move the span. In the single-word branch the span starts as the whole
        // phrase, so "Hello!" with '!' as an end sign gives currentWord "Hello", wordStart 0 and
        // wordEnd 5.
        if (startsWithSymbol(currentWord)) {
            currentWord = currentWord.substring(1);
            wordStart++;
        }

        if (endsWithSymbol(currentWord)) {
            currentWord = currentWord.substring(0, currentWord.length() - 1);
            wordEnd--;
        }

        if (endsWithTrailingSymbol(currentWord)) {
            currentWord = currentWord.substring(0, currentWord.length() - 1);
            wordEnd--;
        }


        // Retries when stripping left only blanks. With a single word there is no retry, so
        // currentWord may stay blank.
        if (currentWord.trim().isEmpty() && words.size() > 1) {
            chooseNewWord(word, words, stopWords);
        }
        Logger.getInstance().log("FillInTheBlankFragmentLogic->generateNewWord=" + currentWord + "-" + wordStart + "-" + wordEnd);
    }

    /**
     * Positions outside the phrase count as boundaries, so a word at the very start or end of the
     * phrase still matches.
     */
    private boolean isWordBoundary(String phrase, int index) {
        if (index < 0 || index >= phrase.length())
            return true;
        String c = phrase.substring(index, index + 1);
        return c.trim().isEmpty() || trailingSymbols.contains(c) || symbols.contains(c);
    }

    /**
     * Counts the characters for which Character.isIdentifierIgnorable is false, which drops
     * Unicode format characters and non-whitespace control characters; "cat" counts 3.
     */
    public int countCorrectLetters(String word) {
        int length = 0;

        char[] charArray = word.toCharArray();
        for (char c : charArray) {
            if (!Character.isIdentifierIgnorable(c)) {
                length++;
            }
        }

        Logger.getInstance().log("FillInTheBlankFragmentLogic->getCorrectWordsLength:" + word + "=" + length);

        return length;
    }

    public int getWordEnd() {
        return wordEnd;
    }

    public String getCurrentWord() {
        return currentWord;
    }

    public ArrayList getKeyboardLetters() {
        return keyboardLetters;
    }

    public ArrayList getExtraLetters() {
        return extraLetters;
    }

    public ArrayList getJoinerChars() {
        return joinerChars;
    }

    public int getWordStart() {
        return wordStart;
    }

    /**
     * Returns 1 for upper case, 0 for lower case and -1 otherwise, and changes keyboardLetters to
     * that case when the phrase changes case. It reads the phrase at p = currentCorrectLine +
     * lineIndex and at p + 1, but reads currentWord at currentCorrectLine + 1, so lineIndex serves
     * as the offset between the two. A currentCorrectLine of -1 gives -1.
     */
    public int detectCaseChange(WordDescription word, int currentCorrectLine, int lineIndex, int length) {

        if (currentCorrectLine != -1) {
            try {
                // A lower-case letter followed by an upper-case one, as in "aB", upper-cases every
                // key and rearranges the keyboard. Only the first character of each key is kept.
                if ((currentCorrectLine + lineIndex + 1 < word.getLearnWord().length() && Character.isLowerCase(word.getLearnWord().charAt(currentCorrectLine + lineIndex)) && Character.isUpperCase(word.getLearnWord().charAt(currentCorrectLine + lineIndex + 1)))) {

                    if (keyboardLetters != null && keyboardLetters.size() > 0) {
                        for (int i = 0; i < keyboardLetters.size(); i++) {

                            char letter = Character.toUpperCase(keyboardLetters.get(i).charAt(0));
                            keyboardLetters.set(i, String.valueOf(letter));
                        }
                        keyboardLetters = arrangeKeyboard(keyboardLetters);
                    }

                    return 1;

                } else {

                    // An upper-case letter or joiner followed by a lower-case letter or joiner, as
                    // in "Ab" or "-b", lower-cases every key.
                    boolean joiner = joinerChars.contains(String.valueOf(word.getLearnWord().charAt(currentCorrectLine + lineIndex)));
                    boolean nextJoiner = joinerChars.contains(String.valueOf(word.getLearnWord().charAt(currentCorrectLine + lineIndex + 1)));

                    if (
                            (Character.isUpperCase(word.getLearnWord().charAt(currentCorrectLine + lineIndex)) || joiner) &&
                                    (Character.isLowerCase(word.getLearnWord().charAt(currentCorrectLine + lineIndex + 1)) || nextJoiner)) {

                        if (keyboardLetters != null && keyboardLetters.size() > 0) {
                            for (int i = 0; i < keyboardLetters.size(); i++) {

                                char letter = Character.toLowerCase(keyboardLetters.get(i).charAt(0));
                                keyboardLetters.set(i, String.valueOf(letter));
                            }
                            keyboardLetters = arrangeKeyboard(keyboardLetters);
                        }

                        return 0;
                    } else {

                        // With 12 keys this holds when p + 1 is a multiple of 12. For example, p +
                        // 1 = 12 gives 12 == 12 * (12 / 12) under integer division. The reload
                        // therefore happens once every twelve positions, and only while
                        // extraLetters still holds letters.
                        if ((currentCorrectLine + lineIndex + 1 == keyboardLetters.size() * ((currentCorrectLine + lineIndex + 1) / 12)) && extraLetters.size() > 0) {


                            // The keyboard is rebuilt from currentWord at currentCorrectLine + 1
                            // only when length is 0. The result then comes from the case of that
                            // letter below.
                            if (length == 0) {
                                if (!this.initKeyboardData(currentCorrectLine + 1)) {
                                    return -1;
                                }
                            } else {
                                return -1;
                            }

                        } else {
                            return -1;
                        }
                    }
                }
            } catch (Exception indexOutOfBoundsException) {
                // Any exception in these checks, such as reading the phrase past its end at p + 1
                // or a null keyboardLetters, yields -1.
                return -1;
            }

            try {
                // Reached only after a keyboard reload. Gives -1 if currentCorrectLine + 1 is past
                // the end of currentWord.
                return Character.isUpperCase(currentWord.charAt(currentCorrectLine + 1)) ? 1 : 0;
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }


    }

    public String buildMaskedText(WordDescription word, int currentCorrectLine, int lineIndex, int length) {

        String line = "";

        // When the character after p is a joiner, p moves one further. The joiner then counts as
        // solved, and the accent underscore lands on the letter after it.
        if ((currentCorrectLine + lineIndex + 1) < word.getLearnWord().length())
            if (joinerChars.contains(word.getLearnWord().substring(currentCorrectLine + lineIndex + 1, currentCorrectLine + lineIndex + 2)))
                currentCorrectLine++;

        String color_string = context.getResources().getString(ColorRes.blank_color);
        for (int i = 0; i < word.getLearnWord().length(); i++) {

            if (i < lineIndex || i >= length) { //outside of new correct word

                line += String.valueOf(word.getLearnWord().charAt(i));

            } else if (i <= (currentCorrectLine + lineIndex) || joinerChars.contains(word.getLearnWord().substring(i, i + 1)) || word.getLearnWord().substring(i, i + 1).trim().isEmpty()) {

                line += String.valueOf(word.getLearnWord().charAt(i));

            } else {

                if (i - 1 == currentCorrectLine + lineIndex) {
                    String accentColor = AppUtils.getAccentColor(context);
                    line += "<font color='" + accentColor + "'>_</font>";
                } else {
                    line += "<font color='" + color_string + "'>_</font>";
                }
            }
        }

        return line;
    }

    /**
     * Collects the distinct letters of currentWord from startIndex on, ignoring case and skipping
     * whitespace, symbols, joiners and ignorable characters. The first 12 go on the keyboard and
     * later ones go to extraLetters. If two or more slots remain, letters from getAlphabetLetters
     * not yet present fill the rest. For "cat" from 0 with a list running a to z, that gives c, a,
     * t, then b, d, e, f, g, h, i, j, k, arranged as a b c g h i d e f j k t. The method always
     * returns true.
     */
    public boolean initKeyboardData(int startIndex) {

        ArrayList words = getAlphabetLetters();

        String letter = null;
        ArrayList letterList = new ArrayList();
        extraLetters = new ArrayList();
        int freeSlots = 12; // letters that fit on the keyboard

        for (int wordindex = startIndex; wordindex < currentWord.length(); wordindex++) {
            letter = Character.toString(currentWord.charAt(wordindex));

            if (letter.trim().isEmpty() || symbols.contains(letter) || trailingSymbols.contains(letter) || joinerChars.contains(letter) || Character.isIdentifierIgnorable(currentWord.charAt(wordindex)))
                continue;

            boolean isExist = false;

            if (letterList.size() > 0) {
                for (int lettersCount = 0; lettersCount < letterList.size(); lettersCount++) {
                    Character candidateChar = letter.charAt(0);
                    Character listedChar = ((String) letterList.get(lettersCount)).charAt(0);
                    // The same letter in either case counts as present, so "Aa" gives a single
                    // key.
                    if ((candidateChar == Character.toLowerCase(listedChar)) || (candidateChar == Character.toUpperCase(listedChar))) {
                        isExist = true;
                    }
                }

                if (isExist)
                    continue;
            }

            if (freeSlots > 0) {
                letterList.add(letter);
                freeSlots--;
            } else
                extraLetters.add(letter);
        }


        // With exactly one free slot no padding happens, and the keyboard keeps 11 keys. Padding
        // also needs at least one letter from the word.
        if (freeSlots > 1 && words != null) {
            for (int i = 0; i < words.size(); i++) {
                boolean alreadyExists = false;

                if (letterList.size() > 0 && freeSlots > 0) {
                    for (int lettercode = 0; lettercode < letterList.size(); lettercode++) {
                        Character candidateChar = ((String) words.get(i)).charAt(0);
                        Character listedChar = ((String) letterList.get(lettercode)).charAt(0);
                        if ((candidateChar == Character.toLowerCase(listedChar)) || (candidateChar == Character.toUpperCase(listedChar))) {
                            alreadyExists = true;
                        }
                    }

                    if (alreadyExists)
                        continue;
                    else {

                        letter = (String) words.get(i);
                        // Padding letters keep their list case unless currentWord starts in lower
                        // case.
                        if (Character.isLowerCase(currentWord.charAt(0))) {
                            letter = String.valueOf(Character.toLowerCase(((String) words.get(i)).charAt(0)));
                        }

                        letterList.add(letter);
                        freeSlots--;
                    }
                }

            }

        }

        keyboardLetters = arrangeKeyboard(letterList);

        Logger.getInstance().log("initialize_data_for_keyboard[" + startIndex + "]=" + keyboardLetters.toString() + "-" + extraLetters);

        return true;
    }

    /**
     * True for any digit or joiner, which makes chooseNewWord reject words like "don't".
     */
    public final boolean containsDigitOrJoiner(String word) {
        boolean containsDigitOrJoiner = false;

        // An empty word gives false, and the loop stops at the first digit or joiner.
        if (word.isEmpty())
            return containsDigitOrJoiner;

        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (Character.isDigit(c)) {
                containsDigitOrJoiner = true;
                break;
            } else if (joinerChars.contains(String.valueOf(c))) {
                containsDigitOrJoiner = true;
                break;
            }
        }

        return containsDigitOrJoiner;
    }

    public boolean endsWithSymbol(String word) {

        // Any exception, such as one from a null word, is swallowed and gives false. The two
        // symbol checks below work the same way.
        try {
            Iterator splList = symbols.iterator();
            while (splList.hasNext()) {
                String symbol = (String) splList.next();
                if (word.endsWith(symbol))
                    return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean startsWithSymbol(String word) {

        try {
            Iterator splList = symbols.iterator();
            while (splList.hasNext()) {
                String symbol = (String) splList.next();
                if (word.startsWith(symbol)) {
                    return true;

                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public boolean endsWithTrailingSymbol(String word) {

        try {
            Iterator splList = trailingSymbols.iterator();
            while (splList.hasNext()) {
                String symbol = (String) splList.next();
                if (word.endsWith(symbol))
                    return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Splits the phrase into words at whitespace, middle signs and end signs, one character at a
     * time, and passes them with the stop words to chooseNewWord. If ',' is a middle sign and '!'
     * an end sign, "Hi, you!" gives [Hi, you].
     */
    public void loadWords(WordDescription word) {

        ArrayList words = new ArrayList();

        String currentSymbol = null, wordsString = "";
        for (int i = 0; i < word.getLearnWord().length(); i++) {

            currentSymbol = word.getLearnWord().substring(i, i + 1);

            if (currentSymbol.trim().isEmpty() || trailingSymbols.contains(currentSymbol) || symbols.contains(currentSymbol)) {
                if (!wordsString.trim().isEmpty()) {
                    words.add(wordsString); // add full word to the list
                }
                wordsString = "";
                continue;
            }

            wordsString = wordsString + String.valueOf(word.getLearnWord().charAt(i));
        }

        // The last word has no separator after it, so it is added here.
        if (!trailingSymbols.contains(wordsString) && !symbols.contains(wordsString) && !wordsString.trim().isEmpty()) {
            words.add(wordsString);
        }

        Logger.getInstance().log("FillInTheBlankFragmentLogic->loadData=" + words.toString());

        // This call sets currentWord, wordStart and wordEnd for the other methods.
        chooseNewWord(word, words, AppUtils.getStopWords(context));
    }


}
