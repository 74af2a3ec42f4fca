package model2;

import java.io.Serializable;

/**
 * One media row of the course content: the item, its parent, its word, its own marked-up sound
 * form (audioPath, the row's InfoS2) and its parent formula (imagePath, the parent's InfoS1), and
 * the id of the sound it belongs to.
 */
public class MediaEntry implements Serializable {
    public int id, parentId, extraInfo, groupId;
    public String word, imagePath, audioPath;

    public MediaEntry(int id, int parentId, String word, String audioPath, String imagePath, int extraInfo, int groupId) {
        this.id = id;
        this.parentId = parentId;
        this.word = word;
        this.imagePath = imagePath;
        this.audioPath = audioPath;
        this.extraInfo = extraInfo;
        this.groupId = groupId;
    }

    public int getId() { return id; }
    public int getParentId() { return parentId; }
    public String getWord() { return word; }
    public String getImagePath() { return imagePath; }
    public String getAudioPath() { return audioPath; }
    public int getExtraInfo() { return extraInfo; }
    public int getGroupId() { return groupId; }
}
