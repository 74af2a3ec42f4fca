/*
 * Copies five layout resource ids from R into static fields that other packages use for layout
 * inflation.
 */
package resources;

/** Layout resource ids that the app inflates. */
public abstract class LayoutIds {
	public static int editNameDialog = R.layout.edit_name_dialog;
	public static int fragmentSearchList = R.layout.fragment_search_list;
	public static int fragment_hint_shop = R.layout.fragment_hint_shop;
	public static int nameInputFragment = R.layout.name_input_fragment;
	public static int photoSourceDialog = R.layout.photo_source_dialog;
}
