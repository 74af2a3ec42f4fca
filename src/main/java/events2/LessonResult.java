package events2;

import java.util.ArrayList;

/**
 * A group of levels of one course type (words or phrases) as the Category table holds them: the
 * group id, its unit index, and its levels in order.
 */
public class LessonResult
{
    private final int id;
    private final int unitIndex;
    private final ArrayList<LessonEntry> levels = new ArrayList<>();

    public LessonResult(int id, int unitIndex)
    {
        this.id = id;
        this.unitIndex = unitIndex;
    }

    public void addLevel(LessonEntry level)
    {
        levels.add(level);
    }

    public int getId() { return id; }
    public int getGroupId() { return id; }
    public int getMainId() { return id; }
    public int getCategoryId() { return id; }
    public int getUnitIndex() { return unitIndex; }

    public ArrayList<LessonEntry> getLevels() { return levels; }
    public ArrayList<LessonEntry> getEntries() { return levels; }
    public ArrayList<LessonEntry> getSubCategories() { return levels; }
    public int getLevelCount() { return levels.size(); }
    public int getGroupCount() { return levels.size(); }

    /** A level of a group, known by its id. */
    public static class SubCategory
    {
        private final int id;

        public SubCategory(int id)
        {
            this.id = id;
        }

        public int getId() { return id; }
        public int getLevelId() { return id; }
    }

    /** A level with its position in the unit, title, and whether it is new or premium only. */
    public static class LessonEntry extends SubCategory
    {
        private final int itemIndex;
        private String title = "";
        private boolean newLevel;
        private boolean premium;

        public LessonEntry(int id, int itemIndex)
        {
            super(id);
            this.itemIndex = itemIndex;
        }

        public int getItemIndex() { return itemIndex; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public boolean isNewLevel() { return newLevel; }
        public void setNewLevel(boolean newLevel) { this.newLevel = newLevel; }
        public boolean isPremium() { return premium; }
        public void setPremium(boolean premium) { this.premium = premium; }
    }
}
