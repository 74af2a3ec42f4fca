/*
 * Each field mirrors one R.layout id under its own name, copied once when the class is first
 * loaded, for code to reference here.
 */
package app.resources;

/** Layout resource ids that the app inflates. */
public abstract class LayoutRes {
	public static int courses_list = R.layout.courses_list;
	public static int fragmentWordPractice = R.layout.fragment_word_practice;
	public static int fragment_choose_levels = R.layout.fragment_choose_levels;
	public static int fragment_levels = R.layout.fragment_levels;
	public static int fragment_main_courses = R.layout.fragment_main_courses;
}
