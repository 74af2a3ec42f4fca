package model2;

import java.io.Serializable;

/**
 * A word row: media id, plain word, its display text (may hold colour markup), phonetic text,
 * a secondary text (translation or letter type) and its category. A spoken word carries its
 * recognition result (1 right, 0 wrong) as view type.
 */
public class WordItem implements Serializable {
    public int id, categoryId, viewType;
    public String word, primaryText, phonetic, secondaryText;

    public WordItem(int id, String word, String primaryText, String phonetic, String secondaryText, int categoryId) {
        this.id = id;
        this.word = word;
        this.primaryText = primaryText;
        this.phonetic = phonetic;
        this.secondaryText = secondaryText;
        this.categoryId = categoryId;
    }

    public WordItem(String word, int viewType) {
        this.word = word;
        this.primaryText = word;
        this.viewType = viewType;
    }

    public int getId() { return id; }
    public int getMediaId() { return id; }
    public int getCategoryId() { return categoryId; }
    public int getViewType() { return viewType; }
    public String getWord() { return word; }
    public String getLabel() { return word; }
    public String getPrimaryText() { return primaryText; }
    public String getSubLabel() { return primaryText; }
    public String getPhonetic() { return phonetic; }
    public String getSecondaryText() { return secondaryText; }
    public String getType() { return secondaryText; }
}
