package app.resources;

/**
 * This class holds a single static non-final int: the menu of the main screen's bottom bar.
 */
@SuppressWarnings("unused")
public abstract class ResourceIdsExtra {
	public static int extraResourceId = R.menu.dash_bottom_navigation;
}
