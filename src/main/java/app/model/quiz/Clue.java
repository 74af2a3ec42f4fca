/*
 * A Serializable clue holding an id, a letter, fixed text and solved and hidden flags. Only solved
 * can change through a setter, while id, letter and hidden remain public, writable fields.
 */
package app.model.quiz;

import java.io.Serializable;

public class Clue implements Serializable {
    public char letter;
    public int id;
    /**
     * Final, so a clue's text is fixed once constructed; the other fields are not.
     */
    public final String text;
    public boolean solved;
    public boolean hidden;

    public Clue(int id, char letter, String text, boolean solved, boolean hidden) {
        this.id = id;
        this.letter = letter;
        this.text = text;
        this.solved = solved;
        this.hidden = hidden;
    }

    public boolean isSolved() {
        return solved;
    }

    public char getLetter() {
        return letter;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setSolved(boolean solved) {
        this.solved = solved;
    }
}
