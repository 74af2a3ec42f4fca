/*
 * Glide configuration found through the @GlideModule annotation. It sets default request options
 * and a memory cache sized by MemorySizeCalculator.
 */
package com.norvotix.activities;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.annotation.GlideModule;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

import com.bumptech.glide.module.AppGlideModule;

import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class FelGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // RGB_565 uses 2 bytes per pixel instead of 4 when the image allows it. A multiplier of
        // 0.6 loads images at 60% of the target size.
        RequestOptions requestOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .sizeMultiplier(0.6f);
        builder.setDefaultRequestOptions(requestOptions);

        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(0.65f)
                .setBitmapPoolScreens(0.6f)
                .build();
        // Only the calculator's memory cache size is applied; no bitmap pool is set on the
        // builder.
        builder.setMemoryCache(new LruResourceCache(calculator.getMemoryCacheSize()));
    }
}
