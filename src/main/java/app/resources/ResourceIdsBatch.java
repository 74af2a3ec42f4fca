/*
 * Groups reassignable static int style identifiers: six are literal values and eight are copied
 * from R.style fields when the class initializes.
 */
package app.resources;

@SuppressWarnings("unused")
public abstract class ResourceIdsBatch {
	/**
	 * These fields are not final, so any code may overwrite them at runtime.
	 */
	public static int batchResA = 2132017152;
	public static int batchResB = 2132017164;
	public static int batchResC = 2132017449;
	public static int batchResD = 2132017467;
	public static int batchResE = 2132017468;
	public static int batchResF = 2132017504;
	/**
	 * Each field holds a copy taken at class initialization, so reassigning it leaves R.style
	 * unchanged.
	 */
	public static int actionBarTheme = R.style.actionBarTheme;
	public static int actionsDialogTheme = R.style.actionsDialogTheme;
	public static int BlurDialog = R.style.BlurDialog;
	public static int dialog_theme = R.style.dialog_theme;
	public static int dialogTheme = R.style.dialogTheme;
	public static int popupDialogTheme = R.style.popupDialogTheme;
	public static int progressBarStyle = R.style.progressBarStyle;
	public static int shareDialogTheme = R.style.shareDialogTheme;
}
