/*
 * A Serializable tile with an id, a letter and a revealed flag that can be changed but has no
 * getter.
 */
package app.model.quiz;

import java.io.Serializable;

public class Tile implements Serializable {
    public int id;
    public char letter;
    public boolean revealed;

    public Tile(int id, char letter, boolean revealed) {
        this.id = id;
        this.letter = letter;
        this.revealed = revealed;
    }

    public char getLetter() {
        return letter;
    }

    public int getId() {
        return id;
    }

    /**
     * Only the flag changes; id and letter keep their values.
     */
    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }
}
