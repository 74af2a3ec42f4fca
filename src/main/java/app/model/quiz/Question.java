/*
 * A Serializable quiz question with an index, a grid row and column, a length, a label, and either
 * a QuestionDetail or a raw options list. Which of these is filled depends on the constructor
 * chosen; unset ints stay 0 and unset references stay null. Several getters are extra names for
 * the same fields.
 */
package app.model.quiz;

import java.io.Serializable;
import java.util.ArrayList;

public class Question implements Serializable {
    public int index;
    public int row;
    public int column;
    public int length;
    public String label;
    public QuestionDetail detail;
    public ArrayList options;

    /**
     * The label is set to the fixed literal "c", while row, column, length, detail and options
     * keep their defaults.
     */
    public Question(int index) {
        this.index = index;
        this.label = "c";
    }

    public Question(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public Question(int index, String label, QuestionDetail detail) {
        this.index = index;
        this.label = label;
        this.detail = detail;
    }

    public Question(int row, int column, int index, int length, String label, QuestionDetail detail) {
        this.row = row;
        this.column = column;
        this.index = index;
        this.length = length;
        this.label = label;
        this.detail = detail;
    }

    /**
     * Sets options instead of detail, so getDetail and getCurrentItem return null for questions
     * built this way.
     */
    public Question(int row, int column, int index, int length, String label, ArrayList options) {
        this.row = row;
        this.column = column;
        this.index = index;
        this.length = length;
        this.label = label;
        this.options = options;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }

    public QuestionDetail getDetail() {
        return detail;
    }

    public String getLabel() {
        return label;
    }

    public ArrayList getOptions() {
        return options;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    /**
     * getGameId returns index, getLetterCase returns label, and getCurrentLetter returns detail.
     */
    public int getGameId() {
        return index;
    }

    public String getLetterCase() {
        return label;
    }

    public QuestionDetail getCurrentLetter() {
        return detail;
    }

    /** The letter asked for as a tile: its media id, capital, text and type ("vowel", "cons"). */
    public LetterItem getCurrentItem() {
        // Builds a new LetterItem on every call from the detail's number, last letter, text and
        // note, plus false. Without a detail it returns null. getLastLetter unboxes, so a detail
        // whose lastLetter was set to null throws here.
        return detail == null ? null : new LetterItem(detail.getNumber(), detail.getLastLetter(), detail.getText(), detail.getNote(), false);
    }
}
