/*
 * Keeps two parallel lists, views and options, that share an index; start walks them together and
 * gives each view its own ViewPropertyAnimator run. The builder fills the lists. addAnimation
 * appends a spec at once, while options set on the builder are added for the builder's own view
 * only at build(), and only if no spec was added after them.
 */
package animation;

import android.view.View;

import java.util.ArrayList;

/**
 * Fades a view in while sliding it up into place (IN), or fades it out while sliding it down (OUT).
 * Built with AnimatorBuilder; start() runs every animation at once.
 */
public class AnimationKit {
    public final ArrayList<View> views = new ArrayList<>();
    public final ArrayList<AnimationOptions> options = new ArrayList<>();

    public void start() {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            AnimationOptions option = options.get(i);
            // A null view is skipped while the index still advances, which keeps both lists
            // aligned.
            if (view == null) continue;
            // 24 dp in pixels, e.g. 72 at a density of 3.
            float shift = view.getResources().getDisplayMetrics().density * 24f;
            boolean in = option.direction == AnimDirection.IN;
            // Cancelling first makes the new run start from the current alpha and offset instead
            // of competing with a run still in progress.
            view.animate().cancel();
            if (in) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0f);
                view.setTranslationY(shift);
            }
            view.animate().alpha(in ? 1f : 0f).translationY(in ? 0f : shift).setDuration(option.duration)
                    .withEndAction(in ? null : () -> view.setVisibility(View.INVISIBLE)).start();
        }
    }

    public static class AnimatorBuilder {
        public final View view;
        public final AnimationKit kit = new AnimationKit();
        public AnimationOptions options = new AnimationOptions();

        public AnimatorBuilder(View view) {
            this.view = view;
        }

        public AnimatorBuilder setOptions(AnimationOptions options) {
            this.options = options;
            return this;
        }

        public AnimatorBuilder withOptions(AnimationOptions options) {
            return setOptions(options);
        }

        public AnimatorBuilder options(AnimationOptions options) {
            return setOptions(options);
        }

        public AnimatorBuilder setAnimation(AnimationOptions options) {
            return setOptions(options);
        }

        public AnimatorBuilder animate(AnimationOptions options) {
            return setOptions(options);
        }

        /** Animates the spec's target (or this builder's view) instead of using the builder's options. */
        public AnimatorBuilder addAnimation(AnimationSpec spec) {
            kit.views.add(spec.target != null ? spec.target : view);
            kit.options.add(spec);
            // Clears the pending options so build() does not also add the builder's view; calling
            // a setter afterwards brings them back.
            options = null;
            return this;
        }

        public AnimationKit build() {
            if (options != null) {
                kit.views.add(view);
                kit.options.add(options);
            }
            return kit;
        }
    }
}
