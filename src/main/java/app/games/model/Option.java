/*
 * Pairs a text label with a numeric weight and an untyped list of items, all kept in public
 * fields.
 */
package app.games.model;

import java.util.ArrayList;

public class Option {
    public String label;
    public float weight;
    public ArrayList items;

    /**
     * The weight arrives as an int and is widened to the float field, so getWeight returns, for
     * example, 3.0 for 3.
     */
    public Option(String label, int weight, ArrayList items) {
        this.label = label;
        this.weight = weight;
        this.items = items;
    }

    public float getWeight() {
        return weight;
    }

    public String getLabel() {
        return label;
    }
}
