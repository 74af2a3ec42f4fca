/*
 * Fades text into a TextView in one of two ways. fadeInSpanned sets the whole text at once and
 * animates the view's own alpha from 0 to 1. fadeInSplitText wraps every run of non-whitespace
 * characters in its own AlphaSpan and drives all the spans from one ValueAnimator, so the words
 * appear one after another. fadeInText and start simply delegate to fadeInSplitText.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a text by fading it in, either as a whole or word after word.
 */
public class TextFadeAnimator {
    /**
     * Both values are in milliseconds: WORD_DELAY is the gap between the starts of two
     * neighbouring words, and WORD_FADE is how long one word takes to become opaque.
     */
    public static final long WORD_DELAY = 90L, WORD_FADE = 300L;

    /** A span whose alpha (0 to 1) scales the text colour. */
    public static class AlphaSpan extends CharacterStyle implements UpdateAppearance {
        public float alpha;

        @Override
        public void updateDrawState(TextPaint paint) {
            // Scales the paint's existing alpha rather than replacing it, so a span alpha of 0.5
            // on opaque text (255) draws at 128.
            paint.setAlpha(Math.round(paint.getAlpha() * alpha));
        }
    }

    public void fadeInSpanned(TextView view, Spanned text) {
        view.setText(text);
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(WORD_FADE * 2).start();
    }

    public void fadeInText(TextView view, String text) {
        fadeInSplitText(view, text);
    }

    public void start(TextView view, String text) {
        fadeInSplitText(view, text);
    }

    /** Each word fades in WORD_DELAY ms after the one before it. */
    public void fadeInSplitText(final TextView view, CharSequence text) {
        if (text == null) text = "";
        SpannableStringBuilder s = new SpannableStringBuilder(text);
        final ArrayList<AlphaSpan> spans = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            int start = i;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
            if (i > start) {
                AlphaSpan span = new AlphaSpan();
                s.setSpan(span, start, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.add(span);
            }
        }
        // The per-word fading lives in the spans, so the view itself is forced fully opaque,
        // because fadeInSpanned works by lowering the view's alpha.
        view.setAlpha(1f);
        view.setText(s);
        // Example: three words give 3 * 90 + 300 = 570 ms. For empty or all-whitespace text there
        // are no spans, so the animator runs 300 ms and changes nothing.
        final long total = WORD_DELAY * spans.size() + WORD_FADE;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, total);
        animator.setDuration(total);
        animator.addUpdateListener(a -> {
            float now = (float) a.getAnimatedValue();
            // Word w's alpha is (now - w * 90) / 300, clamped to 0..1, so word 2 stays hidden
            // until 180 ms and is fully shown at 480 ms.
            for (int w = 0; w < spans.size(); w++) spans.get(w).alpha = Math.max(0f, Math.min(1f, (now - w * WORD_DELAY) / WORD_FADE));
            // The spans are changed in place without a new setText, so the view has to be told to
            // redraw.
            view.invalidate();
        });
        animator.start();
    }
}
