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
 * ClassCastException. AppRequestManager.x wraps plain RequestOptions into this type so these casts
 * keep working. Adding a chainable superclass method without an override here returns the base
 * type and breaks the chain's static type.
 */
public final class AppRequestOptions extends RequestOptions {

    public AppRequestOptions() {
        super();
    }


    @NonNull
    @Override
    public AppRequestOptions V() {
        return (AppRequestOptions) super.V();
    }

    @NonNull
    @Override
    public AppRequestOptions W() {
        return (AppRequestOptions) super.W();
    }

    @NonNull
    @Override
    public AppRequestOptions Z(int width, int height) {
        return (AppRequestOptions) super.Z(width, height);
    }

    @NonNull
    @Override
    public AppRequestOptions a0(int resourceId) {
        return (AppRequestOptions) super.a0(resourceId);
    }

    @NonNull
    @Override
    public AppRequestOptions b0(@NonNull Priority priority) {
        return (AppRequestOptions) super.b0(priority);
    }

    @NonNull
    @Override
    public AppRequestOptions f0(@NonNull Option option, @NonNull Object value) {
        return (AppRequestOptions) super.f0(option, value);
    }

    @NonNull
    @Override
    public AppRequestOptions g0(@NonNull Key key) {
        return (AppRequestOptions) super.g0(key);
    }

    @NonNull
    @Override
    public AppRequestOptions h0(float sizeMultiplier) {
        return (AppRequestOptions) super.h0(sizeMultiplier);
    }

    @NonNull
    @Override
    public AppRequestOptions i0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.i0(skipMemoryCache);
    }

    @NonNull
    @Override
    public AppRequestOptions l0(@NonNull Transformation transformation) {
        return (AppRequestOptions) super.l0(transformation);
    }

    @NonNull
    @Override
    public AppRequestOptions n0(boolean isTransformationRequired) {
        return (AppRequestOptions) super.n0(isTransformationRequired);
    }

    @NonNull
    @Override
    public AppRequestOptions a(@NonNull BaseRequestOptions options) {
        return (AppRequestOptions) super.a(options);
    }

    @NonNull
    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    @NonNull
    @Override
    public AppRequestOptions clone() {
        // The clone must keep the runtime class for the cast to succeed.
        return (AppRequestOptions) super.clone();
    }

    @NonNull
    @Override
    public AppRequestOptions e(@NonNull Class<?> decodeClass) {
        return (AppRequestOptions) super.e(decodeClass);
    }

    @NonNull
    @Override
    public AppRequestOptions f(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.f(diskCacheStrategy);
    }

    @NonNull
    @Override
    public AppRequestOptions g(@NonNull DownsampleStrategy downsampleStrategy) {
        return (AppRequestOptions) super.g(downsampleStrategy);
    }

    @NonNull
    @Override
    public AppRequestOptions j(int resourceId) {
        return (AppRequestOptions) super.j(resourceId);
    }

    @NonNull
    @Override
    public AppRequestOptions T() {
        return (AppRequestOptions) super.T();
    }

    @NonNull
    @Override
    public AppRequestOptions U() {
        return (AppRequestOptions) super.U();
    }


}
