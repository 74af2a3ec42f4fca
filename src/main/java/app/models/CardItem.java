package app.models;

import java.io.Serializable;

/**
 * A report card row: its layout type, the id it reports on, its title text and either a second
 * text or the media (sound or image) it plays or shows.
 */
public class CardItem implements Serializable {
    public int type, id;
    public String text, secondaryText, mediaName;

    public CardItem(int type, int id, String text) {
        this.type = type;
        this.id = id;
        this.text = text;
    }

    public CardItem(int type, int id, String text, String secondaryText) {
        this(type, id, text);
        this.secondaryText = secondaryText;
    }

    public CardItem(int type, int id, String text, int mediaId) {
        this(type, id, text);
        this.mediaName = String.valueOf(mediaId);
    }

    public int getType() { return type; }
    public int getId() { return id; }
    public String getText() { return text; }
    public String getLabel() { return text; }
    public String getCaption() { return text; }
    public String getSecondaryText() { return secondaryText; }
    public String getNote() { return secondaryText; }
    public String getDescription() { return secondaryText; }
    public String getMediaName() { return mediaName; }
}
