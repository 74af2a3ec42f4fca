package model;

/**
 * An in-app notification row: its id (category), language (entry), app (kind), read flag, texts,
 * button texts and images, whether it offers a checkbox, its time and optional extra data.
 * (1, 0) is the placeholder row shown when there is nothing else.
 */
public class ExerciseItem {
    public int categoryId, entryId, kind, read;
    public String title, message, extraText, additionalData;
    public String[] buttonTexts, buttonImages;
    public boolean checkbox;
    public long time;

    public ExerciseItem(int categoryId, int entryId) {
        this.categoryId = categoryId;
        this.entryId = entryId;
        this.buttonTexts = new String[0];
    }

    public ExerciseItem(int categoryId, int entryId, int kind, int read, String title, String message, String extraText,
                        String[] buttonTexts, String[] buttonImages, boolean checkbox, long time, String additionalData) {
        this.categoryId = categoryId;
        this.entryId = entryId;
        this.kind = kind;
        this.read = read;
        this.title = title;
        this.message = message;
        this.extraText = extraText;
        this.buttonTexts = buttonTexts;
        this.buttonImages = buttonImages;
        this.checkbox = checkbox;
        this.time = time;
        this.additionalData = additionalData;
    }

    public int getCategoryId() { return categoryId; }
    public int getCode() { return categoryId; }
    public int getEntryId() { return entryId; }
    public int getKind() { return kind; }
    public int getAppId() { return kind; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getExtraText() { return extraText; }
    public String[] getButtonTexts() { return buttonTexts; }
    public String[] getButtonImages() { return buttonImages; }
    public boolean hasCheckbox() { return checkbox; }
    public long getTime() { return time; }
    public String getSubtopicId() { return additionalData; }

    /** The extra data "category;subcategory id;subcategory;url" of a video notification, else null. */
    public String[] getVideoInfo() {
        if (additionalData == null) return null;
        String[] parts = additionalData.split(";");
        return parts.length == 4 ? parts : null;
    }
}
