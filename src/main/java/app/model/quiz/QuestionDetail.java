/*
 * A Serializable payload for a question: text, a number, two letters, a note, a hint and a points
 * value. Several getters are extra names for the same fields.
 */
package app.model.quiz;

import java.io.Serializable;

public class QuestionDetail implements Serializable {
    public final String text;
    public int number;
    /**
     * The constructor autoboxes its char arguments, so these start non-null. They remain public,
     * though, and the char getters unbox them, throwing NullPointerException if either is set to
     * null.
     */
    public Character lastLetter;
    public Character firstLetter;
    public String note;
    public String hint;
    public int points;

    public QuestionDetail(int number, String text, char lastLetter, char firstLetter, String hint, String note, int points) {
        this.number = number;
        this.text = text;
        this.lastLetter = lastLetter;
        this.firstLetter = firstLetter;
        this.note = note;
        this.hint = hint;
        this.points = points;
    }

    public String getText() {
        return text;
    }

    public int getNumber() {
        return number;
    }

    public char getLastLetter() {
        return lastLetter;
    }

    public char getFirstLetter() {
        return firstLetter;
    }

    public String getNote() {
        return note;
    }

    public int getPoints() {
        return points;
    }

    public String getHint() {
        return hint;
    }

    /**
     * getItemId and getMediaId return number. getLetter and getFirstChar return lastLetter, and
     * getSmallLetter and getSecondChar return firstLetter. getLetterType returns note and getWords
     * returns hint.
     */
    public int getItemId() {
        return number;
    }

    public int getMediaId() {
        return number;
    }

    public char getLetter() {
        return lastLetter;
    }

    public char getFirstChar() {
        return lastLetter;
    }

    public char getSmallLetter() {
        return firstLetter;
    }

    public char getSecondChar() {
        return firstLetter;
    }

    public String getLetterType() {
        return note;
    }

    public String getWords() {
        return hint;
    }
}
