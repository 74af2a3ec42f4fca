package app.resources;

/** Layout resource ids that the app inflates. */
public abstract class Layouts {
	public static int findImageFragment = R.layout.find_image_fragment;
	public static int trueFalseArticleFragment = R.layout.true_false_article_fragment;
}
