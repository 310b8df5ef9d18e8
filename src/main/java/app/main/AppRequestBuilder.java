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
 * same-class copy. Instances come from AppRequestManager.k, the only constructor call site shown;
 * the constructor is package-private.
 */
public class AppRequestBuilder extends RequestBuilder {

    AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager,
                      @NonNull Class resourceClass, @NonNull Context context) {
        super(glide, requestManager, resourceClass, context);
    }

    @NonNull
    @Override
    public AppRequestBuilder o0(@NonNull RequestListener listener) {
        return (AppRequestBuilder) super.o0(listener);
    }

    @NonNull
    @Override
    public AppRequestBuilder a(@NonNull BaseRequestOptions options) {
        return (AppRequestBuilder) super.a(options);
    }

    /**
     * A named entry point; it returns whatever super.c() returns, cast to this type.
     */
    @NonNull
    public AppRequestBuilder asBitmap() {
        return (AppRequestBuilder) super.c();
    }

    @NonNull
    @Override
    public AppRequestBuilder clone() {
        return (AppRequestBuilder) super.clone();
    }

    @NonNull
    @Override
    public AppRequestBuilder e(@NonNull Class<?> decodeClass) {
        return (AppRequestBuilder) super.e(decodeClass);
    }

    @NonNull
    @Override
    public AppRequestBuilder f(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder) super.f(diskCacheStrategy);
    }

    @NonNull
    @Override
    public AppRequestBuilder g(@NonNull DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder) super.g(downsampleStrategy);
    }

    @NonNull
    @Override
    public AppRequestBuilder j(int resourceId) {
        return (AppRequestBuilder) super.j(resourceId);
    }

    /**
     * Null models are accepted here, as the annotations allow.
     */
    @NonNull
    @Override
    public AppRequestBuilder B0(@Nullable Uri uri) {
        return (AppRequestBuilder) super.B0(uri);
    }

    @NonNull
    @Override
    public AppRequestBuilder C0(@Nullable Object model) {
        return (AppRequestBuilder) super.C0(model);
    }

    @NonNull
    @Override
    public AppRequestBuilder D0(@Nullable String string) {
        return (AppRequestBuilder) super.D0(string);
    }

    @NonNull
    @Override
    public AppRequestBuilder T() {
        return (AppRequestBuilder) super.T();
    }

    @NonNull
    @Override
    public AppRequestBuilder U() {
        return (AppRequestBuilder) super.U();
    }

    @NonNull
    @Override
    public AppRequestBuilder V() {
        return (AppRequestBuilder) super.V();
    }

    @NonNull
    @Override
    public AppRequestBuilder W() {
        return (AppRequestBuilder) super.W();
    }

    @NonNull
    @Override
    public AppRequestBuilder Z(int width, int height) {
        return (AppRequestBuilder) super.Z(width, height);
    }

    @NonNull
    @Override
    public AppRequestBuilder a0(int resourceId) {
        return (AppRequestBuilder) super.a0(resourceId);
    }

    @NonNull
    @Override
    public AppRequestBuilder b0(@NonNull Priority priority) {
        return (AppRequestBuilder) super.b0(priority);
    }

    @NonNull
    @Override
    public AppRequestBuilder f0(@NonNull Option option, @NonNull Object value) {
        return (AppRequestBuilder) super.f0(option, value);
    }

    @NonNull
    @Override
    public AppRequestBuilder g0(@NonNull Key key) {
        return (AppRequestBuilder) super.g0(key);
    }

    @NonNull
    @Override
    public AppRequestBuilder h0(float sizeMultiplier) {
        return (AppRequestBuilder) super.h0(sizeMultiplier);
    }

    @NonNull
    @Override
    public AppRequestBuilder i0(boolean skipMemoryCache) {
        return (AppRequestBuilder) super.i0(skipMemoryCache);
    }

    @NonNull
    @Override
    public AppRequestBuilder l0(@NonNull Transformation transformation) {
        return (AppRequestBuilder) super.l0(transformation);
    }

    @NonNull
    @Override
    public AppRequestBuilder n0(boolean isTransformationRequired) {
        return (AppRequestBuilder) super.n0(isTransformationRequired);
    }


}
