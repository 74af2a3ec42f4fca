package app.model3;

import java.io.Serializable;

/**
 * A word of the end-of-game list: its id, word, translation and transliteration. In the default
 * mode rows show right/wrong answers; in the extended mode each row has a known/unknown switch.
 */
public class SwitchItem implements Serializable {
    public static final int MODE_DEFAULT = 0, MODE_EXTENDED = 1;
    public static final int TYPE_SWITCH = MODE_EXTENDED;

    public int wordId;
    public String word, translation, transliteration;

    public SwitchItem(int wordId, String word, String translation, String transliteration) {
        this.wordId = wordId;
        this.word = word;
        this.translation = translation;
        this.transliteration = transliteration;
    }

    public int getId() { return wordId; }
    public int getWordId() { return wordId; }
    public int getProgressId() { return wordId; }
    public String getWord() { return word; }
    public String getTranslation() { return translation; }
    public String getTransliteration() { return transliteration; }
}
