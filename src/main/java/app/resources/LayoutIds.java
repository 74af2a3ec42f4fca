package app.resources;

/** Layout resource ids that the app inflates. */
public abstract class LayoutIds {
	public static int fragment_rewards = R.layout.fragment_rewards;
	public static int rulesListenFill = R.layout.rules_listen_fill;
}
