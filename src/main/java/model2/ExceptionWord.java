package model2;

/**
 * A word of a rules-exceptions round: its media, parent media and type ids; hidden while not yet
 * answered. Its audio is its own media.
 */
public class ExceptionWord extends ListItem {
    public int mediaId, parentMediaId, typeId;
    public boolean hidden;

    public ExceptionWord(int mediaId, int parentMediaId, int typeId, String text, boolean hidden) {
        super(mediaId, text);
        this.mediaId = mediaId;
        this.parentMediaId = parentMediaId;
        this.typeId = typeId;
        this.hidden = hidden;
    }

    public int getMediaId() { return mediaId; }
    public int getParentMediaId() { return parentMediaId; }
    public int getTypeId() { return typeId; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
}
