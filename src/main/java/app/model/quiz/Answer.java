/*
 * A Serializable answer choice pairing an int id with its display text.
 */
package app.model.quiz;

import java.io.Serializable;

public class Answer implements Serializable {

    public int id;
    public String text;

    public Answer(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getId() {
        return id;
    }
}
