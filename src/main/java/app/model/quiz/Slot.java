/*
 * A Serializable slot with an id, a letter, a changeable answer character and a filled flag.
 */
package app.model.quiz;

import java.io.Serializable;

public class Slot implements Serializable {
    public int id;
    public char letter;
    public char answer;
    public boolean filled;

    public Slot(int id, char letter, char answer, boolean filled) {
        this.id = id;
        this.letter = letter;
        this.answer = answer;
        this.filled = filled;
    }

    public char getLetter() {
        return letter;
    }

    public int getId() {
        return id;
    }

    public char getAnswer() {
        return answer;
    }

    /**
     * Changes only answer; the filled flag is not updated with it.
     */
    public void setAnswer(char answer) {
        this.answer = answer;
    }
}
