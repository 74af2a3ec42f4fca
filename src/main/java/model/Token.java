/*
 * Immutable holder for a single integer id.
 */
package model;

public class Token {
    public final int id;

    public Token(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
