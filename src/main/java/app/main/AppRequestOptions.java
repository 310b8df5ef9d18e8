/*
 * Glide RequestOptions subclass that adds no state or behavior; every override calls the
 * superclass and returns the same object or copy typed as this class.
 * AppRequestManager.setRequestOptions creates it and uses apply to copy in any plain options it is
 * given, which keeps the manager's default options of this type.
 */
package app.main;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each override narrows the return type so chained calls keep AppRequestOptions. Every cast holds
 * only while the superclass returns an instance of this class; otherwise it throws
 * ClassCastException. AppRequestManager.setRequestOptions wraps plain RequestOptions into this type so these casts
 * keep working. Adding a chainable superclass method without an override here returns the base
 * type and breaks the chain's static type.
 */
public final class AppRequestOptions extends RequestOptions {

    /**
     * Starts from Glide's default option values; AppRequestManager creates it this way before
     * applying other options.
     */
    public AppRequestOptions() {
        super();
    }


    @NonNull
    @Override
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @NonNull
    @Override
    public AppRequestOptions override(int width, int height) {
        // Width and height are target pixel sizes that replace the size Glide would measure from
        // the view.
        return (AppRequestOptions) super.override(width, height);
    }

    @NonNull
    @Override
    public AppRequestOptions placeholder(int resourceId) {
        // Takes a resource ID, resolved only when the placeholder is shown.
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @NonNull
    @Override
    public AppRequestOptions priority(@NonNull Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @NonNull
    @Override
    public AppRequestOptions set(@NonNull Option option, @NonNull Object value) {
        // Option is raw here, so the compiler does not check that the value fits the option's
        // type.
        return (AppRequestOptions) super.set(option, value);
    }

    @NonNull
    @Override
    public AppRequestOptions signature(@NonNull Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    @NonNull
    @Override
    public AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Glide accepts only multipliers from 0 to 1 inclusive and throws IllegalArgumentException
        // otherwise.
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    public AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        // Bypasses only the in-memory cache; disk caching still follows diskCacheStrategy.
        return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @Override
    public AppRequestOptions transform(@NonNull Transformation transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @NonNull
    @Override
    public AppRequestOptions useAnimationPool(boolean isTransformationRequired) {
        return (AppRequestOptions) super.useAnimationPool(isTransformationRequired);
    }

    @NonNull
    @Override
    public AppRequestOptions apply(@NonNull BaseRequestOptions options) {
        // Merges the fields set on the given options into this object; AppRequestManager uses it
        // to convert plain RequestOptions.
        return (AppRequestOptions) super.apply(options);
    }

    @NonNull
    @Override
    public AppRequestOptions autoClone() {
        // Locks these options so a later change works on a copy instead of throwing; the cast
        // relies on that copy keeping this class.
        return (AppRequestOptions) super.autoClone();
    }

    @NonNull
    @Override
    public AppRequestOptions clone() {
        // The cast relies on the copy keeping this runtime class, as a copy made through
        // Object.clone does.
        return (AppRequestOptions) super.clone();
    }

    @NonNull
    @Override
    public AppRequestOptions decode(@NonNull Class<?> decodeClass) {
        // Takes Class<?> here, while AppRequestBuilder.decode takes a raw Class.
        return (AppRequestOptions) super.decode(decodeClass);
    }

    @NonNull
    @Override
    public AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @NonNull
    @Override
    public AppRequestOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (AppRequestOptions) super.downsample(downsampleStrategy);
    }

    @NonNull
    @Override
    public AppRequestOptions error(int resourceId) {
        return (AppRequestOptions) super.error(resourceId);
    }

    @NonNull
    @Override
    public AppRequestOptions optionalCenterCrop() {
        // Optional transforms skip resource types that have no matching transformation instead of
        // failing.
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }


}
