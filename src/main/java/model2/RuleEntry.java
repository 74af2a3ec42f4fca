package model2;

/**
 * A letter of the rules alphabet: its media id, the letter, its type (vowel, cons, vowelcons, ...)
 * and one extra text field.
 */
public class RuleEntry {
    public int id;
    public String letter, type, extra;

    public RuleEntry(int id, String letter, String type, String extra) {
        this.id = id;
        this.letter = letter;
        this.type = type;
        this.extra = extra;
    }

    public int getId() { return id; }
    public String getLetter() { return letter; }
    public String getType() { return type; }
    public String getExtra() { return extra; }
}
