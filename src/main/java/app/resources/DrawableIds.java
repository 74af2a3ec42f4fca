package app.resources;

/** Drawable resource ids, from the generated R. */
public abstract class DrawableIds {
    public static int back_goal_green_bold = R.drawable.back_goal_green_bold;
    public static int back_goal_red_bold = R.drawable.back_goal_red_bold;
    public static int ic_arrow = R.drawable.ic_arrow;
    public static int nextIcon = R.drawable.next_icon;
}
