/*
 * Typed entry points to Glide for a view, fragment or activity. Each casts the RequestManager from
 * Glide.with to AppRequestManager, so it works only when Glide hands back that subclass and throws
 * ClassCastException otherwise.
 */
package app.main;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public abstract class GlideHelper {

    @NonNull
    public static AppRequestManager withView(@NonNull View view) {
        return (AppRequestManager) Glide.with(view);
    }

    @NonNull
    public static AppRequestManager withFragment(@NonNull Fragment fragment) {
        return (AppRequestManager) Glide.with(fragment);
    }

    @NonNull
    public static AppRequestManager withActivity(@NonNull FragmentActivity activity) {
        return (AppRequestManager) Glide.with(activity);
    }
}
