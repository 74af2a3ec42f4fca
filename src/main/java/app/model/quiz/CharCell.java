/*
 * A Serializable grid cell with an id and two characters, a letter and an answer.
 */
package app.model.quiz;

import java.io.Serializable;

public class CharCell implements Serializable {
    public int id;
    public char letter;
    public char answer;

    public CharCell(int id, char letter, char answer) {
        this.id = id;
        this.letter = letter;
        this.answer = answer;
    }

    public char getLetter() {
        return letter;
    }
}
