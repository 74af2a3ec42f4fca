package app.ui;

import android.content.Context;

import app.language.ui.LanguageRadioAdapter;

/**
 * The native-language list, with the listener names that the second onboarding uses: a pick
 * reports a selection, and opening the short list reports the expansion.
 */
public class LanguageAdapter extends LanguageRadioAdapter {

    public interface SelectionListener {
        void onStateChanged(boolean hasSelected);

        void onExpanded();
    }

    public LanguageAdapter(Context context, SelectionListener listener, boolean isNativeLangScreen) {
        super(context, new ChangeListener() {
            @Override
            public void onSelect() { listener.onStateChanged(true); }

            @Override
            public void onRevert() { listener.onExpanded(); }
        }, isNativeLangScreen);
    }

    public int findSelectedIndex() {
        return findSelectedPosition();
    }
}
