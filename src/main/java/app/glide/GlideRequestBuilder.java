/*
 * Narrows the return type of Glide's chainable request options to GlideRequestBuilder so calls
 * chain without casts. Each override only calls the base method and casts its result. The cast
 * holds because the base methods return this builder or a copy made by clone, which keeps the
 * runtime class. GlideRequests creates these builders in its as method.
 */
package app.glide;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class GlideRequestBuilder extends RequestBuilder implements Cloneable {

    /**
     * resourceClass is the type the request decodes into, such as Drawable or Bitmap.
     */
    public GlideRequestBuilder(Glide glide, RequestManager requestManager, Class resourceClass, Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    /**
     * Adds to any listeners already set rather than replacing them.
     */
    @Override
    public GlideRequestBuilder addListener(RequestListener requestListener) {
        return (GlideRequestBuilder) super.addListener(requestListener);
    }

    @Override
    public GlideRequestBuilder apply(BaseRequestOptions requestOptions) {
        return (GlideRequestBuilder) super.apply(requestOptions);
    }

    /**
     * The copy can be changed without affecting this builder, so a base request can be reused.
     */
    @Override
    public GlideRequestBuilder clone() {
        return (GlideRequestBuilder)super.clone();
    }

    @Override
    public GlideRequestBuilder decode(Class resourceClass) {
        return (GlideRequestBuilder)super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestBuilder)super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestBuilder downsample(DownsampleStrategy downsampleStrategy) {
        return (GlideRequestBuilder)super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestBuilder fitCenter() {
        return (GlideRequestBuilder)super.fitCenter();
    }

    @Override
    public GlideRequestBuilder format(DecodeFormat decodeFormat) {
        return (GlideRequestBuilder)super.format(decodeFormat);
    }

    @Override
    public GlideRequestBuilder load(Uri uri) {
        return (GlideRequestBuilder)super.load(uri);
    }

    @Override
    public GlideRequestBuilder load(Object model) {
        return (GlideRequestBuilder)super.load(model);
    }

    @Override
    public GlideRequestBuilder load(String string) {
        return (GlideRequestBuilder)super.load(string);
    }

    /**
     * The optional transforms skip resource types that have no matching transformation instead of
     * failing.
     */
    @Override
    public GlideRequestBuilder optionalCenterCrop() {
        return (GlideRequestBuilder)super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder optionalCenterInside() {
        return (GlideRequestBuilder)super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder optionalCircleCrop() {
        return (GlideRequestBuilder)super.optionalCircleCrop();
    }

    @Override
    public GlideRequestBuilder optionalFitCenter() {
        return (GlideRequestBuilder)super.optionalFitCenter();
    }

    /**
     * Sizes are in pixels and are used in place of the target's own size.
     */
    @Override
    public GlideRequestBuilder override(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder)super.override(overrideWidth, overrideHeight);
    }

    /**
     * Takes a drawable resource id that is shown while the load runs.
     */
    @Override
    public GlideRequestBuilder placeholder(int value) {
        return (GlideRequestBuilder)super.placeholder(value);
    }

    @Override
    public GlideRequestBuilder priority(Priority priority) {
        return (GlideRequestBuilder)super.priority(priority);
    }

    @Override
    public GlideRequestBuilder set(Option option, Object value) {
        return (GlideRequestBuilder)super.set(option, value);
    }

    @Override
    public GlideRequestBuilder signature(Key key) {
        return (GlideRequestBuilder)super.signature(key);
    }

    /**
     * Scales the target size. Glide accepts only values from 0 to 1, so 0.5 on a 200 by 100 target
     * loads a 100 by 50 image.
     */
    @Override
    public GlideRequestBuilder sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestBuilder)super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * True bypasses the memory cache for this load; the disk cache still follows
     * diskCacheStrategy.
     */
    @Override
    public GlideRequestBuilder skipMemoryCache(boolean value) {
        return (GlideRequestBuilder)super.skipMemoryCache(value);
    }

    @Override
    public GlideRequestBuilder theme(Resources.Theme theme) {
        return (GlideRequestBuilder)super.theme(theme);
    }

    @Override
    public GlideRequestBuilder transform(Transformation transformation) {
        return (GlideRequestBuilder)super.transform(transformation);
    }

    @Override
    public GlideRequestBuilder useAnimationPool(boolean value) {
        return (GlideRequestBuilder)super.useAnimationPool(value);
    }
}
