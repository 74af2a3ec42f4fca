/*
 * Carries one card's data in public fields set by a single thirteen-argument constructor. Many
 * fields are read through two getter names each, and both names return the same field. The two
 * nested types, WordCard and LessonInfo, also implement Serializable, so the card can travel
 * between screens as one object.
 */
package model2;

import java.io.Serializable;

/**
 * Everything a rules/learning card shows for one item: its ids, its texts, the stress-marked word
 * and the phoneme split with its stress. Passed between screens in bundles.
 */
public class ItemDetails implements Serializable {
    public int letterId, soundId, subId, mediaId, categoryId;
    public String mainWord, expectedWord, secondaryText, phoneticText, extraText, titleText;
    public WordCard highlightInfo;
    public LessonInfo pronunciationInfo;

    /**
     * The argument order differs from the field order: titleText comes after highlightInfo, and
     * categoryId comes last. Swapping two neighbouring String arguments still compiles and
     * silently mixes up the texts.
     */
    public ItemDetails(int letterId, int soundId, int subId, int mediaId, String mainWord, String expectedWord, String secondaryText,
                       String phoneticText, String extraText, WordCard highlightInfo, String titleText, LessonInfo pronunciationInfo, int categoryId) {
        this.letterId = letterId;
        this.soundId = soundId;
        this.subId = subId;
        this.mediaId = mediaId;
        this.mainWord = mainWord;
        this.expectedWord = expectedWord;
        this.secondaryText = secondaryText;
        this.phoneticText = phoneticText;
        this.extraText = extraText;
        this.highlightInfo = highlightInfo;
        this.titleText = titleText;
        this.pronunciationInfo = pronunciationInfo;
        this.categoryId = categoryId;
    }

    public int getLetterId() { return letterId; }
    public int getSoundId() { return soundId; }
    /**
     * The step index is the soundId field, not a separate counter.
     */
    public int getStepIndex() { return soundId; }
    public int getSubId() { return subId; }
    public int getMediaId() { return mediaId; }
    /**
     * The item id is the mediaId.
     */
    public int getItemId() { return mediaId; }
    public int getCategoryId() { return categoryId; }
    public String getMainWord() { return mainWord; }
    /**
     * The getters from here down pair an alias with each text field. For example, getSoundName and
     * getMainWord return the same string.
     */
    public String getSoundName() { return mainWord; }
    public String getExpectedWord() { return expectedWord; }
    public String getLetterCase() { return expectedWord; }
    public String getSecondaryText() { return secondaryText; }
    public String getSoundInfo() { return secondaryText; }
    public String getPhoneticText() { return phoneticText; }
    public String getTranscription() { return phoneticText; }
    public String getExtraText() { return extraText; }
    public String getSoundNotes() { return extraText; }
    public String getTitleText() { return titleText; }
    /**
     * Both getters hand out the same WordCard reference, so changes made through one show through
     * the other.
     */
    public WordCard getHighlightInfo() { return highlightInfo; }
    public WordCard getExample() { return highlightInfo; }
    public LessonInfo getPronunciationInfo() { return pronunciationInfo; }
}
