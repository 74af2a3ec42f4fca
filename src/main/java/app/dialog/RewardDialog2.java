package app.dialog;

import android.content.Context;

import app.games.model.RangeInfo;
import app.resources.ResourceIds2;

/**
 * Tells how many word and phrase levels are still open (the alphabet counts only for showing it);
 * continue opens the course list of the first kind with open levels.
 */
public class RewardDialog2 extends CardDialog {
    public interface CloseListener {
        void onClose();
    }

    public final int alphabet, words, phrases;
    public CloseListener listener;

    public RewardDialog2(Context context, int alphabet, int words, int phrases) {
        super(context);
        this.alphabet = alphabet;
        this.words = words;
        this.phrases = phrases;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /** Shows the dialog and returns the hook that shows it again. */
    public DismissListener show() {
        showDialog(true);
        return createRecreateCallback();
    }

    @Override
    CharSequence title() {
        return context.getString(ResourceIds2.levelsTitle);
    }

    @Override
    CharSequence message() {
        StringBuilder text = new StringBuilder();
        if (words > 0) text.append(context.getString(ResourceIds2.moreWordLevels, String.valueOf(words)));
        if (phrases > 0) text.append(text.length() > 0 ? "\n" : "").append(context.getString(ResourceIds2.morePhraseLevels, String.valueOf(phrases)));
        return text;
    }

    @Override
    int[] buttons() {
        return new int[]{ResourceIds2.continueButton};
    }

    @Override
    void onButton(int index) {
        // 10 opens the word levels, 11 the phrase levels
        if (words > 0 || phrases > 0) org.greenrobot.eventbus.EventBus.getDefault().post(new RangeInfo(words > 0 ? 10 : 11));
    }

    @Override
    void closed() {
        if (listener != null) listener.onClose();
    }
}
