/*
 * Glide request options subclass whose methods each call the matching parent option method and
 * cast its result back to this type, so a chain of option calls keeps returning AppRequestOptions
 * with no cast needed at each step. It adds no state or behavior of its own; every setting is
 * stored by the parent.
 */
package app.glide;

import android.content.res.Resources;

import com.bumptech.glide.Priority;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.request.BaseRequestOptions;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} to use when creating requests; every option returns this type so calls can be chained.
 */
public final class AppRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    /**
     * Like every method here, the cast relies on the parent returning this object or a copy of it,
     * which holds because the runtime class is AppRequestOptions.
     */
    @Override
    public AppRequestOptions override(int width, int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public AppRequestOptions placeholder(int value) {
        return (AppRequestOptions) super.placeholder(value);
    }

    @Override
    public AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public AppRequestOptions set(Option option, Object value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @Override
    public AppRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    /**
     * The multiplier scales the target size; Glide requires it to lie between 0 and 1.
     */
    @Override
    public AppRequestOptions sizeMultiplier(float multiplier) {
        return (AppRequestOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    public AppRequestOptions skipMemoryCache(boolean flag) {
        return (AppRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public AppRequestOptions theme(Resources.Theme theme) {
        return (AppRequestOptions) super.theme(theme);
    }

    @Override
    public AppRequestOptions transform(com.bumptech.glide.load.Transformation transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    public AppRequestOptions useAnimationPool(boolean flag) {
        return (AppRequestOptions) super.useAnimationPool(flag);
    }

    /**
     * Merges the other options' settings into this one and returns this type so the chain can
     * continue.
     */
    @Override
    public AppRequestOptions apply(BaseRequestOptions other) {
        return (AppRequestOptions) super.apply(other);
    }

    /**
     * Marks the options so that a later change works on a copy instead of this object, which
     * matters when one instance is shared as a default.
     */
    @Override
    public AppRequestOptions autoClone() {
        return (AppRequestOptions) super.autoClone();
    }

    /**
     * A copy keeps this runtime class, so the cast holds and the copy can be changed without
     * touching the original.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions decode(Class resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public AppRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    @Override
    public AppRequestOptions format(DecodeFormat format) {
        return (AppRequestOptions) super.format(format);
    }

    /**
     * The optional transforms apply only to resource types with a matching transformation and are
     * skipped for other types rather than failing.
     */
    @Override
    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }
}
