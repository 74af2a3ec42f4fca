/*
 * A Serializable pair of an int id and a character, both public and writable.
 */
package app.model.quiz;

import java.io.Serializable;

public class Marker implements Serializable {
    public int id;
    public char letter;


    public Marker(int id, char letter) {
        this.id = id;
        this.letter = letter;
    }

    public char getLetter() {
        return letter;
    }

    public int getId() {
        return id;
    }
}
