/*
 * Every setter resolves to a few private helpers (visibility, text, image and enabled) that look
 * up the view bound to a part and quietly do nothing when that part is unbound or its view is of
 * the wrong kind. Because of this, a page can call any setter whatever layout the host bound. Taps
 * on the BUTTON and BACK parts reach the callback that is current at tap time. Flow moves go to
 * the navigator given at construction. The callback and the subscription list are the only state
 * that pages share through the bar.
 */
package bottombar;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;

import model3.Setting;

/**
 * The bar of the second onboarding's pages: title, icon, progress, message, reply and buttons,
 * and the page's way to move the flow. The host binds the bar's views by part and sets the
 * navigator; each page sets the parts up and its callback when it comes to the front.
 */
public class BottomBar {

    /**
     * Maps each bar state to the matching View constant, so pages never pass raw visibility ints.
     */
    public enum Visibility {
        VISIBLE(View.VISIBLE), INVISIBLE(View.INVISIBLE), GONE(View.GONE);

        public final int viewVisibility;

        Visibility(int viewVisibility) { this.viewVisibility = viewVisibility; }
    }

    /**
     * Keys of the bound views; only BUTTON and BACK get click handling when bound.
     */
    public enum Part { BAR, HEADER, TITLE, ICON, PROGRESS, PROGRESS_TEXT, BUTTON, BUTTON_TEXT, BACK, SKIP, MESSAGE, SUBTITLE, REPLY, PANEL, PANEL_FOOTER }

    /**
     * Implemented by the host; the bar forwards every step change here and keeps no step of its
     * own.
     */
    public interface Navigator {
        void openStep(int step);
        void openNextStep();
        void goBack();
    }

    /**
     * Holds one view per part; binding a part again replaces the view it maps to.
     */
    private final EnumMap<Part, View> views = new EnumMap<>(Part.class);
    /**
     * May be null, in which case every navigation method does nothing.
     */
    private final Navigator navigator;
    /**
     * Null until a page calls setCallback; a later page's call replaces it, so only the front page
     * hears taps.
     */
    private BottomBarCallback callback;
    public boolean animated;
    public String spokenText;
    /**
     * Returned as this same list by getSubscriptions, so callers that change it change the bar's
     * list.
     */
    public ArrayList<Setting> subscriptions = new ArrayList<>();

    public BottomBar(Navigator navigator) {
        this.navigator = navigator;
    }

    public void bind(Part part, View view) {
        views.put(part, view);
        // The click listeners are set once at bind time and look up the callback only on each tap,
        // so pages swap callbacks without rebinding views.
        if (part == Part.BUTTON) view.setOnClickListener(v -> performAction());
        if (part == Part.BACK) view.setOnClickListener(v -> performBack());
    }

    private void visibility(Part part, Visibility visibility) {
        View view = views.get(part);
        if (view != null) view.setVisibility(visibility.viewVisibility);
    }

    private void text(Part part, CharSequence text) {
        View view = views.get(part);
        // Only text views take text, so setting text on a part bound to another kind of view is
        // ignored.
        if (view instanceof TextView) ((TextView) view).setText(text);
    }

    private void image(Part part, int resId) {
        View view = views.get(part);
        // Only an ImageView takes a resource here, so setNextIcon has an effect only when BUTTON
        // is bound to an ImageView.
        if (view instanceof ImageView) ((ImageView) view).setImageResource(resId);
    }

    private void enabled(Part part, boolean enabled) {
        View view = views.get(part);
        if (view != null) {
            view.setEnabled(enabled);
            // A disabled part is drawn at half alpha and an enabled one at full, so the two states
            // differ visibly.
            view.setAlpha(enabled ? 1f : 0.5f);
        }
    }

    // Callback and buttons.
    public void setCallback(BottomBarCallback callback) { this.callback = callback; }

    /**
     * Calls all four forward handlers in this fixed order. A page that overrides more than one
     * name therefore runs each of them on a single tap.
     */
    public void performAction() {
        if (callback == null) return;
        callback.onNext();
        callback.onNextClicked();
        callback.onPrimaryClick();
        callback.onAction();
    }

    /**
     * Calls all four back handlers in turn, the same way performAction does for the forward names.
     */
    public void performBack() {
        if (callback == null) return;
        callback.onBack();
        callback.onBackClick();
        callback.onBackClicked();
        callback.onSecondaryClick();
    }

    // Moving the flow; a page's action code is the step it leads to.
    public void performAction(int step) { openStep(step); }
    /**
     * All the step-taking names below delegate here, so they behave the same.
     */
    public void openStep(int step) { if (navigator != null) navigator.openStep(step); }
    public void goToStep(int step) { openStep(step); }
    public void navigateTo(int step) { openStep(step); }
    public void jumpToStep(int step) { openStep(step); }
    public void openScreen(int step) { openStep(step); }
    public void completeStep(int step) { openStep(step); }
    public void finishStep(int step) { openStep(step); }
    public void hideStep(int step) { openStep(step); }
    public void selectTab(int step) { openStep(step); }
    public void openNextStep() { if (navigator != null) navigator.openNextStep(); }
    public void proceed() { openNextStep(); }
    public void goBack() { if (navigator != null) navigator.goBack(); }

    // Showing the bar.
    public void setAnimated(boolean animated) { this.animated = animated; }

    /**
     * Does nothing when BAR is unbound. When animated, it resets alpha to 0 before fading in, so
     * the fade also runs if the bar was already visible.
     */
    public void show(boolean animate) {
        View bar = views.get(Part.BAR);
        if (bar == null) return;
        bar.setVisibility(View.VISIBLE);
        if (animate) {
            bar.setAlpha(0f);
            bar.animate().alpha(1f).start();
        }
    }

    public void apply(boolean animate) { show(animate); }
    public void applyChanges(boolean animate) { show(animate); }
    /**
     * GONE also gives up the bar's layout space, unlike setting Visibility.INVISIBLE.
     */
    public void hide() { visibility(Part.BAR, Visibility.GONE); }
    public void setBarEnabled(boolean enabled) { enabled(Part.BAR, enabled); }
    public void setHeight(int progress) { setProgress(progress); }
    public void setToolbarVisibility(Visibility v) { visibility(Part.BAR, v); }
    public void setActionBarVisibility(Visibility v) { visibility(Part.BAR, v); }
    public void setTitleBarVisibility(Visibility v) { visibility(Part.HEADER, v); }
    public void setHeaderVisibility(Visibility v) { visibility(Part.HEADER, v); }
    public void setHeaderHeight(int progress) { setProgress(progress); }

    // Title.
    public void setTitleVisibility(Visibility v) { visibility(Part.TITLE, v); }
    public void setTitle(CharSequence title) { text(Part.TITLE, title); }
    /**
     * Sets the text before fading, so the fade shows the new title.
     */
    public void updateTitle(CharSequence title, boolean animate) {
        setTitle(title);
        if (animate) animateTitle();
    }
    // The longest title sizes the view as a transparent hint, so later titles keep the layout.
    public void setAdaptiveTitle(CharSequence title, CharSequence longest) {
        View view = views.get(Part.TITLE);
        if (view instanceof TextView) ((TextView) view).setHint(longest);
        setTitle(title);
    }
    public void refreshTitle() { animateTitle(); }
    public void setTitleSize(int progress) { setProgress(progress); }
    /**
     * Starts from alpha 0 each time, so a call made during a running fade restarts it from
     * invisible.
     */
    public void animateTitle() {
        View view = views.get(Part.TITLE);
        if (view != null) {
            view.setAlpha(0f);
            view.animate().alpha(1f).start();
        }
    }

    // Icon or image.
    public void setIconVisibility(Visibility v) { visibility(Part.ICON, v); }
    public void setImageVisibility(Visibility v) { visibility(Part.ICON, v); }
    public void setIcon(int resId) { image(Part.ICON, resId); }
    public void setIconRes(int resId) { image(Part.ICON, resId); }
    public void setImageResource(int resId) { image(Part.ICON, resId); }
    public void setImageSize(int progress) { setProgress(progress); }

    // Progress: the page's place in the flow, in thousandths (step / 31); some pages name it setHeight, setHeaderHeight, setTitleSize, setImageSize or setPanelHeight.
    public void setProgressVisibility(Visibility v) { visibility(Part.PROGRESS, v); }
    public void setProgressTextVisibility(Visibility v) { visibility(Part.PROGRESS_TEXT, v); }
    /**
     * Integer division rounds the percentage text down: 500 shows "50%" and 999 shows "99%". The
     * bar itself shows the raw value, within its own maximum.
     */
    public void setProgress(int progress) {
        View view = views.get(Part.PROGRESS);
        if (view instanceof ProgressBar) ((ProgressBar) view).setProgress(progress);
        text(Part.PROGRESS_TEXT, progress / 10 + "%");
    }

    // Main (forward) button.
    public void setButtonVisibility(Visibility v) { visibility(Part.BUTTON, v); }
    public void setNextVisibility(Visibility v) { visibility(Part.BUTTON, v); }
    public void setNextButtonVisibility(Visibility v) { visibility(Part.BUTTON, v); }
    public void setActionButtonVisibility(Visibility v) { visibility(Part.BUTTON, v); }
    public void setPrimaryButtonVisibility(Visibility v) { visibility(Part.BUTTON, v); }
    public void setButtonEnabled(boolean enabled) { enabled(Part.BUTTON, enabled); }
    public void setNextEnabled(boolean enabled) { enabled(Part.BUTTON, enabled); }
    public void setNextButtonEnabled(boolean enabled) { enabled(Part.BUTTON, enabled); }
    public void setActionEnabled(boolean enabled) { enabled(Part.BUTTON, enabled); }
    public void setNextIcon(int resId) { image(Part.BUTTON, resId); }
    public void setButtonTextVisibility(Visibility v) { visibility(Part.BUTTON_TEXT, v); }
    public void setNextTextVisibility(Visibility v) { visibility(Part.BUTTON_TEXT, v); }
    public void setButtonText(CharSequence text) { text(Part.BUTTON_TEXT, text); }
    public void setNextText(CharSequence text) { text(Part.BUTTON_TEXT, text); }
    public void setNextButtonText(CharSequence text) { text(Part.BUTTON_TEXT, text); }
    public void setActionText(CharSequence text) { text(Part.BUTTON_TEXT, text); }

    // Back (secondary) and skip buttons.
    public void setBackVisibility(Visibility v) { visibility(Part.BACK, v); }
    public void setBackButtonVisibility(Visibility v) { visibility(Part.BACK, v); }
    public void setSecondaryVisibility(Visibility v) { visibility(Part.BACK, v); }
    public void setSecondaryButtonVisibility(Visibility v) { visibility(Part.BACK, v); }
    public void setSecondaryButtonText(CharSequence text) { text(Part.BACK, text); }
    public void setSkipVisibility(Visibility v) { visibility(Part.SKIP, v); }
    public void setSkipButtonVisibility(Visibility v) { visibility(Part.SKIP, v); }

    // Message, subtitle, reply and panel.
    public TextView getMessageView() {
        // Returns null when MESSAGE is unbound or is not a TextView, so callers must check for
        // null.
        View view = views.get(Part.MESSAGE);
        return view instanceof TextView ? (TextView) view : null;
    }
    public void setMessageVisibility(Visibility v) { visibility(Part.MESSAGE, v); }
    public void setMessage(CharSequence message) { text(Part.MESSAGE, message); }
    /**
     * Reads the view again after setting the text, so the fade only runs when a message view is
     * bound.
     */
    public void setMessage(CharSequence message, boolean animate) {
        setMessage(message);
        View view = views.get(Part.MESSAGE);
        if (animate && view != null) {
            view.setAlpha(0f);
            view.animate().alpha(1f).start();
        }
    }
    // Kept for reading aloud, whether or not a message view is bound.
    public void setSpokenText(String text, boolean showMessage) {
        spokenText = text;
        if (showMessage) setMessage(text);
    }
    public void setSubtitleVisibility(Visibility v) { visibility(Part.SUBTITLE, v); }
    public void setSubtitle(CharSequence text) { text(Part.SUBTITLE, text); }
    public void setReplyVisibility(Visibility v) { visibility(Part.REPLY, v); }
    public void setReply(CharSequence text) { text(Part.REPLY, text); }
    public void setPanelVisibility(Visibility v) { visibility(Part.PANEL, v); }
    public void setPanelHeight(int progress) { setProgress(progress); }
    public void setPanelFooterVisibility(Visibility v) { visibility(Part.PANEL_FOOTER, v); }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Setting> getSubscriptions() { return subscriptions; }
}
