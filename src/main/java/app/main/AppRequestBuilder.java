/*
 * Glide RequestBuilder subclass that adds no behavior: every method forwards to the superclass and
 * only narrows the declared return type. AppRequestManager creates it in as(), and its asBitmap,
 * asDrawable and load helpers cast to it. A chain started from GlideHelper therefore keeps this
 * type all the way to the final call.
 */
package app.main;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * Mirrors AppRequestOptions for builders. Each override narrows the return type so fluent chains
 * stay AppRequestBuilder. The casts hold only while the superclass returns this instance or a
 * same-class copy. Instances come from AppRequestManager.as, the only constructor call site shown;
 * the constructor is package-private.
 */
public class AppRequestBuilder extends RequestBuilder {

    /**
     * Arguments pass to Glide unchanged, and the resource class is raw, so nothing here checks it
     * at compile time.
     */
    AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager,
                      @NonNull Class resourceClass, @NonNull Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @NonNull
    @Override
    public AppRequestBuilder addListener(@NonNull RequestListener listener) {
        // Adds to the listeners already on the request instead of replacing them.
        return (AppRequestBuilder) super.addListener(listener);
    }

    @NonNull
    @Override
    public AppRequestBuilder apply(@NonNull BaseRequestOptions options) {
        // Merges the given options into this builder; with AppRequestManager those defaults are
        // already AppRequestOptions.
        return (AppRequestBuilder) super.apply(options);
    }

    @NonNull
    @Override
    public AppRequestBuilder centerCrop() {
        return (AppRequestBuilder) super.centerCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder clone() {
        // The cast relies on the copy keeping this builder's runtime class, which a copy made
        // through Object.clone does.
        return (AppRequestBuilder) super.clone();
    }

    @NonNull
    @Override
    public AppRequestBuilder decode(@NonNull Class decodeClass) {
        // The raw Class parameter means the decode type is not checked against the resource type
        // at compile time.
        return (AppRequestBuilder) super.decode(decodeClass);
    }

    @NonNull
    @Override
    public AppRequestBuilder diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @Override
    public AppRequestBuilder downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder) super.downsample(downsampleStrategy);
    }

    @NonNull
    @Override
    public AppRequestBuilder error(int resourceId) {
        // Takes a resource ID, so the drawable is resolved only when an error is shown.
        return (AppRequestBuilder) super.error(resourceId);
    }

    @NonNull
    @Override
    public AppRequestBuilder load(@Nullable Uri uri) {
        // Three load overloads exist, so a bare null literal does not compile: Uri and String are
        // unrelated and Java cannot pick between them. A typed null variable selects the matching
        // overload.
        return (AppRequestBuilder) super.load(uri);
    }

    @NonNull
    @Override
    public AppRequestBuilder load(@Nullable Object model) {
        // Any model Glide has a loader for is accepted; the type is checked only when the request
        // runs.
        return (AppRequestBuilder) super.load(model);
    }

    @NonNull
    @Override
    public AppRequestBuilder load(@Nullable String string) {
        return (AppRequestBuilder) super.load(string);
    }

    @NonNull
    @Override
    public AppRequestBuilder optionalCenterCrop() {
        // Unlike centerCrop, the optional variants skip resource types that have no matching
        // transformation registered instead of failing.
        return (AppRequestBuilder) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder optionalCenterInside() {
        return (AppRequestBuilder) super.optionalCenterInside();
    }

    @NonNull
    @Override
    public AppRequestBuilder circleCrop() {
        return (AppRequestBuilder) super.circleCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder optionalCircleCrop() {
        return (AppRequestBuilder) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder optionalFitCenter() {
        return (AppRequestBuilder) super.optionalFitCenter();
    }

    @NonNull
    @Override
    public AppRequestBuilder override(int width, int height) {
        // Fixes the target size in pixels, which Glide otherwise measures from the target view.
        return (AppRequestBuilder) super.override(width, height);
    }

    @NonNull
    @Override
    public AppRequestBuilder placeholder(int resourceId) {
        return (AppRequestBuilder) super.placeholder(resourceId);
    }

    @NonNull
    @Override
    public AppRequestBuilder priority(@NonNull Priority priority) {
        // Priority only orders this request against others waiting in Glide's queues.
        return (AppRequestBuilder) super.priority(priority);
    }

    @NonNull
    @Override
    public AppRequestBuilder set(@NonNull Option option, @NonNull Object value) {
        // Option is raw here, so the compiler does not check that the value fits the option's
        // type.
        return (AppRequestBuilder) super.set(option, value);
    }

    @NonNull
    @Override
    public AppRequestBuilder signature(@NonNull Key key) {
        return (AppRequestBuilder) super.signature(key);
    }

    @NonNull
    @Override
    public AppRequestBuilder sizeMultiplier(float sizeMultiplier) {
        // Glide accepts only multipliers from 0 to 1 inclusive and throws IllegalArgumentException
        // otherwise; 0.5 loads at half the target size.
        return (AppRequestBuilder) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    public AppRequestBuilder skipMemoryCache(boolean skipMemoryCache) {
        // Only the in-memory cache is bypassed; disk caching still follows diskCacheStrategy.
        return (AppRequestBuilder) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @Override
    public AppRequestBuilder transform(@NonNull Transformation transformation) {
        return (AppRequestBuilder) super.transform(transformation);
    }

    @NonNull
    @Override
    public AppRequestBuilder useAnimationPool(boolean isTransformationRequired) {
        // The boolean goes straight to the superclass as the animation-pool flag.
        return (AppRequestBuilder) super.useAnimationPool(isTransformationRequired);
    }


}
