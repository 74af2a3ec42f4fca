/*
 * Serializable record of an index, label, score, level, a fixed source and an optional hint; level
 * has no getter and is read through its field.
 */
package app.model3;

import java.io.Serializable;

public class LabeledValue implements Serializable {
    public String label;
    public int score;
    public int index;
    public int level;
    public final String source;
    /**
     * Stays "" when the five-argument constructor is used.
     */
    public String hint = "";

    public LabeledValue(int index, String label, int score, int level, String source){
        this.index=index;
        this.label=label;
        this.score = score;
        this.level = level;
        this.source=source;

    }

    /**
     * Takes hint before label, and both are Strings, so swapped arguments still compile and the
     * two values trade places.
     */
    public LabeledValue(int index, String hint, String label, int score, int level, String source){
        this.index = index;
        this.label = label;
        this.score = score;
        this.level = level;
        this.source = source;
        this.hint = hint;
    }

    public int getScore() {
        return score;
    }

    public String getLabel(){return label;}

    public String getHint(){return hint;}

    public int getIndex(){
        return index;
    }

    public String getSource(){return source;}
}
