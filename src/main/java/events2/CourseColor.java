package events2;

/** A course, i.e. a language that can be learnt: its id, its own name and its title in the app language. */
public class CourseColor
{
    private final int id;
    private final String name;
    private final String title;

    public CourseColor(int id, String name, String title)
    {
        this.id = id;
        this.name = name;
        this.title = title;
    }

    public int getId() { return id; }
    public int getCourseId() { return id; }
    public int getLanguageId() { return id; }
    public String getName() { return name; }
    public String getTitle() { return title; }
}
