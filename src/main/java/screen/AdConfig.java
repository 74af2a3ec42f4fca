package screen;

import app.resources.ColorRes;

/**
 * What an onboarding page asks of the host's header and bottom button: screen name for analytics,
 * icon (-1 hidden, -100 removed), progress (same codes), title, button text and its action.
 */
public class AdConfig {

    public String screenName;
    public int backgroundColor = ColorRes.onboardingBackground;
    public int icon;
    public int progress;
    public String title;
    public String buttonText;
    // 0 keeps the layout direction, 1 forces LTR, -1 forces RTL.
    public int layoutDirection = 0;
    public boolean altProgressDrawable = false;
    public boolean iconIsNext = false;
    public boolean buttonActive = true;
    public OnboardingBaseFragment.ActionListener actionListener;

    public AdConfig(String screenName, int icon, int progress, String title, String buttonText) {
        this.screenName = screenName;
        this.icon = icon;
        this.progress = progress;
        this.title = title;
        this.buttonText = buttonText;
    }

    public AdConfig(String screenName, int backgroundColor, int icon, int progress, String title, String buttonText) {
        this(screenName, icon, progress, title, buttonText);
        this.backgroundColor = backgroundColor;
    }

    public OnboardingBaseFragment.ActionListener getActionListener() { return actionListener; }

    public void setActionListener(OnboardingBaseFragment.ActionListener listener) { actionListener = listener; }
    public void setClickListener(OnboardingBaseFragment.ActionListener listener) { actionListener = listener; }
    public void setClickCallback(OnboardingBaseFragment.ActionListener listener) { actionListener = listener; }
    public void setCallback(OnboardingBaseFragment.ActionListener listener) { actionListener = listener; }
    public void setOnActionClickListener(OnboardingBaseFragment.ActionListener listener) { actionListener = listener; }

    public void setButtonActive(boolean active) { buttonActive = active; }
    public void setNextEnabled(boolean active) { buttonActive = active; }

    // The icon works as a close or next button that moves the flow forward.
    public void setEnabled(boolean next) { iconIsNext = next; }
    public void setCloseable(boolean next) { iconIsNext = next; }
    public void setFullScreen(boolean next) { iconIsNext = next; }
    public void setDismissible(boolean next) { iconIsNext = next; }
    public void setCancelable(boolean next) { iconIsNext = next; }

    public void setLightBackground() { altProgressDrawable = true; }

    public void setLayoutMode(int direction) { layoutDirection = direction; }
}
