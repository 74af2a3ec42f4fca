package resources;

/** Layout resource ids that the app inflates. */
public abstract class LayoutId {
	public static int Achievement = R.layout.fragment_achievement;
	public static int Profile = R.layout.fragment_profile_onboarding;
	public static int placement_list = R.layout.placement_list;
}
