/*
 * Runs a circular reveal or conceal on a view once it has been laid out. The circle is centred on
 * the view's top-right corner, or on the top-left when AppUtils.isRtl returns true. A one-shot
 * pre-draw listener waits until the width and height are known before doing any work. Showing
 * hides the view first and then grows the circle from zero. Hiding shrinks the circle to zero, and
 * when it ends the view becomes invisible and any fragment the given FragmentManager holds in
 * ViewIds.revealContainer is removed.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.utils.AppUtils;

import app.resources.ViewIds;

public class CircularRevealHelper {

    public void reveal(final Context context, final View view, final boolean show, final FragmentManager host, final String credits) {
        if (view != null) {
            if (show) {
                // Keeps the view from being drawn at full size in the frame before the reveal
                // starts; the pre-draw step sets it back to VISIBLE.
                view.setVisibility(View.INVISIBLE);
            }

            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first so the animation runs once, not on every
                    // later frame.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);

                    int cx = view.getWidth();
                    int cy = 0;

                    // This is computed while cx is still the full width, so the radius reaches the
                    // far bottom corner from either top corner; for a 300 by 400 view it is 500.
                    // Computing it after cx is set to 0 would give only the height, and the circle
                    // would not cover the view.
                    int finalRadius = (int) Math.hypot(cx, view.getHeight());

                    if (AppUtils.isRtl(context)) {
                        cx = 0;
                    }

                    if (show) {
                        // createCircularReveal throws on a detached view, hence the check; if it
                        // fails on show, the view is shown without the animation.
                        if (view.isAttachedToWindow() && view.isEnabled()) {
                            Animator anim =
                                    ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
                            anim.setDuration(260);
                            anim.start();
                            view.setVisibility(View.VISIBLE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view.isAttachedToWindow() && view.isEnabled()) {
                            Animator anim =
                                    ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius, 0);
                            anim.setDuration(260);
                            anim.start();
                            // The cleanup runs only after the shrink finishes, so the view and
                            // fragment stay visible while it plays. commitAllowingStateLoss lets
                            // the removal go through even if the host's state has already been
                            // saved.
                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    view.setVisibility(View.INVISIBLE);
                                    if (host != null) {
                                        Fragment fragment = host.findFragmentById(ViewIds.revealContainer);
                                        if (fragment != null) {
                                            host.beginTransaction().remove(fragment).commitAllowingStateLoss();
                                        }
                                    }
                                    super.onAnimationEnd(animation);
                                }
                            });
                        }
                    }


                    // Returning true lets the current frame go on to draw.
                    return true;
                }
            });

        }
    }
}
