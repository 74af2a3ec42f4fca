/*
 * Serializable wrapper that lets a board's card list travel as one fragment argument.
 */
package app.dialog2;

import java.io.Serializable;
import java.util.ArrayList;

public class CardList implements Serializable {
    private ArrayList<Card> cards;

    public CardList(ArrayList<Card> cards) {
        this.cards = cards;
    }

    public ArrayList<Card> getCards() {
        return cards;
    }
}
