package bottombar;

/**
 * What a page does when the bar's main button (forward) or its back button is tapped; a page
 * overrides the names it uses.
 */
public abstract class BottomBarCallback {
    public void onNext() {}
    public void onNextClicked() {}
    public void onPrimaryClick() {}
    public void onAction() {}

    public void onBack() {}
    public void onBackClick() {}
    public void onBackClicked() {}
    public void onSecondaryClick() {}
}
