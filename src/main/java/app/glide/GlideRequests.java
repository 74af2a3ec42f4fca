/*
 * Request manager that hands out GlideRequestBuilder instances and keeps its default options as
 * AppRequestOptions. Builders are created in its as override, and the typed overrides only cast
 * what the base methods return.
 */
package app.glide;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    /**
     * An AppRequestOptions is stored unchanged; any other options are copied into a fresh
     * AppRequestOptions through apply, so the stored default has that type.
     */
    @Override
    public void setRequestOptions(RequestOptions requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    /**
     * Every typed request starts here, so the casts in asDrawable, asBitmap and the load overloads rely on the
     * base routing through this method.
     */
    @Override
    public GlideRequestBuilder as(Class resourceClass) {
        // Passes this manager so the builder's requests are tied to its lifecycle.
        return new GlideRequestBuilder(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder asDrawable() {
        return (GlideRequestBuilder) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder asBitmap() {
        return (GlideRequestBuilder) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder load(Uri uri) {
        return (GlideRequestBuilder) super.load(uri);
    }

    @Override
    public GlideRequestBuilder load(Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    @Override
    public GlideRequestBuilder load(String string) {
        return (GlideRequestBuilder) super.load(string);
    }
}
