package model2;

/**
 * A letter of the course alphabet as the rules games read it (MediaID, InfoS1, InfoS2, InfoS6): its
 * media id, its capital form (extra), its small letter and its type (vowel, cons, vowelcons, ...).
 */
public class RuleEntry {
    public int id;
    public String letter, type, extra;

    public RuleEntry(int id, String extra, String letter, String type) {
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
