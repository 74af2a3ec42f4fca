/*
 * Wraps a list of characters in a Serializable object so it can be passed as one value.
 */
package app.state;

import java.io.Serializable;
import java.util.ArrayList;

public class LetterListHolder implements Serializable {
    public ArrayList<Character> letters;

    public LetterListHolder(ArrayList<Character> letters) {
        this.letters = letters;
    }

    public ArrayList<Character> getLetters() {
        return letters;
    }
}
