package resources;

/** Integer resource ids, from the generated R. */
public abstract class LayoutResourcesId {
    public static int is_tablet = R.integer.is_tablet;
}
