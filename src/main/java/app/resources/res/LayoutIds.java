package app.resources.res;

import app.resources.R;

/** Layout resource ids that the app inflates. */
public abstract class LayoutIds {
	public static int fragment_camemu_layout = R.layout.fragment_camemu_layout;
	public static int fragment_report_list_layout = R.layout.fragment_report_list_layout;
}
