package model2;

import java.io.Serializable;

/**
 * A letter's sound card: the letter, its phonetic spelling, and its vowel or consonant label in
 * short and full form.
 */
public class PhonemeInfo implements Serializable {
    public final int id;
    public final String letter;
    public final String phonetic;
    public final String type;
    public final String fullType;

    public PhonemeInfo(int id, String letter, String phonetic, String type, String fullType) {
        this.id = id;
        this.letter = letter;
        this.phonetic = phonetic;
        this.type = type;
        this.fullType = fullType;
    }
}
