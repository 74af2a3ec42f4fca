package app.items;

/**
 * An answer option of a word game: the word id, its name, translation, transcription and image,
 * and whether it is still active (not yet tapped wrongly; shown as an image card).
 */
public class GameItem implements java.io.Serializable {
    public int wordId, imageId;
    public String name, translation, transcription;
    public boolean active;

    public GameItem(int wordId, String name, String translation, String transcription, int imageId, boolean active) {
        this.wordId = wordId;
        this.name = name;
        this.translation = translation;
        this.transcription = transcription;
        this.imageId = imageId;
        this.active = active;
    }

    public int getWordId() { return wordId; }
    public int getProgressId() { return wordId; }
    public int getIndex() { return wordId; }
    public int getImageId() { return imageId; }
    public int getId() { return imageId; }
    public String getName() { return name; }
    public String getText() { return name; }
    public String getCaption() { return translation; }
    public String getTranscription() { return transcription; }
    public String getPrefix() { return transcription; }
    public boolean isActive() { return active; }
    public boolean isPending() { return active; }
    public boolean isImageCard() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public void setPending(boolean pending) { active = pending; }
}
