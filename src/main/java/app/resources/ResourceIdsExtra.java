package app.resources;

/**
 * This class holds a single static non-final int. Its value is outside every range in
 * ResourceIdsMain.
 */
@SuppressWarnings("unused")
public abstract class ResourceIdsExtra {
	public static int extraResourceId = 2131689472;
}
