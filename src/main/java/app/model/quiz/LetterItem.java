package app.model.quiz;

import java.io.Serializable;

/**
 * A letter tile of an alphabet game: the letter's id, the letter shown, its word, its type
 * ("vowel", "cons", ...) and whether it was already placed.
 */
public class LetterItem implements Serializable {
    public int id;
    public char letter;
    public String text, type;
    public boolean done;

    public LetterItem(int id, char letter, String text, String type, boolean done) {
        this.id = id;
        this.letter = letter;
        this.text = text;
        this.type = type;
        this.done = done;
    }

    public int getId() { return id; }
    public char getLetter() { return letter; }
    public char getValue() { return letter; }
    public String getText() { return text; }
    public String getType() { return type; }
    public boolean isDone() { return done; }
    public void setDone(boolean done) { this.done = done; }
}
