/*
 * RequestManager subclass that makes Glide hand out AppRequestBuilder and keeps the manager's
 * default options as AppRequestOptions. as() is the one place builders are constructed. asBitmap,
 * asDrawable and the two load helpers cast what the superclass returns, so they rely on the
 * superclass building through as().
 */
package app.main;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {

    public AppRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode requestManagerTreeNode, @NonNull Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Options already of the app type are kept as the same object.
        if (options instanceof AppRequestOptions) {
            super.setRequestOptions(options);
        } else {
            // Plain RequestOptions are copied onto a fresh AppRequestOptions, so later chained
            // calls on the stored defaults keep casting to the app type.
            super.setRequestOptions(new AppRequestOptions().apply(options));
        }
    }


    @NonNull
    @Override
    public AppRequestBuilder as(@NonNull Class resourceClass) {
        // glide and context are the fields inherited from RequestManager, so the builder shares
        // this manager's Glide instance and context.
        return new AppRequestBuilder(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    public AppRequestBuilder asBitmap() {
        // The cast holds only if super.asBitmap() builds through as.
        return (AppRequestBuilder) super.asBitmap();
    }

    @NonNull
    @Override
    public AppRequestBuilder asDrawable() {
        // The cast holds only if the superclass builds through as().
        return (AppRequestBuilder) super.asDrawable();
    }

    @NonNull
    public AppRequestBuilder loadFromUri(@Nullable Uri resourceUri) {
        // The superclass load goes through its default drawable builder, so the cast depends on
        // that builder coming from as().
        return (AppRequestBuilder) super.load(resourceUri);
    }

    @NonNull
    public AppRequestBuilder loadFromString(@Nullable String string) {
        return (AppRequestBuilder) super.load(string);
    }


}
