/*
 * Holds a word and its stress mark in public fields filled by one constructor. Only a few fields
 * have getters, so prefix, suffix, end, wordLength, visible, extra, bounds and tag are read
 * directly.
 */
package model2;

import java.io.Serializable;

/**
 * A word with its stress mark: the stressed part begins at start and spans length letters of text;
 * start -1 means no mark.
 */
public class WordCard implements Serializable {
    public String text, word, prefix, suffix, type;
    public int start, length, end, wordLength, extra;
    public boolean visible;
    public int[] bounds;
    public Object tag;

    /**
     * The end comes before prefix in the argument list. Nothing checks that start plus length fits
     * the text: with text "water", start 0 and length 2, the mark covers "wa".
     */
    public WordCard(String text, String word, int start, int length, int end, String prefix, String suffix, int wordLength,
                    boolean visible, String type, int extra, int[] bounds, Object tag) {
        this.text = text;
        this.word = word;
        this.start = start;
        this.length = length;
        this.end = end;
        this.prefix = prefix;
        this.suffix = suffix;
        this.wordLength = wordLength;
        this.visible = visible;
        this.type = type;
        this.extra = extra;
        this.bounds = bounds;
        this.tag = tag;
    }

    public String getText() { return text; }
    public String getWord() { return word; }
    public int getStart() { return start; }
    public int getLength() { return length; }
    public String getType() { return type; }
    /**
     * The stress type is the type field under a second name.
     */
    public String getStressType() { return type; }
}
