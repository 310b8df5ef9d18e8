/*
 * Hand-wired factory functions that build the slideshow data layer from a Context. Each provide
 * call constructs fresh objects, and the larger ones compose the smaller:
 * provideSlideshowTrackViewModel gathers the source list, both preference repositories and the
 * metadata LiveData. The one shared piece of state is the lazily created background dispatcher,
 * which every SlideshowPreferenceRepository built here receives.
 */
package app.main;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.preference.PreferenceManager;

import app.livedata.BroadcastLiveDataKt;
import app.mediastore.MediaStoreRepository;
import app.slideshow.data.MainPreferenceRepository;
import app.slideshow.data.SlideshowPreferenceRepository;
import app.slideshow.data.SlideshowTrackViewModel;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

import library.MediaLibrary;

import mediastore.slideshow.MediaStoreSlideshowLibrary;

public final class AppProvider {

    /**
     * All members are static, so this instance holds no state; it only gives callers a singleton
     * reference.
     */
    public static final AppProvider INSTANCE = new AppProvider();

    private AppProvider() {}

    public static ContentResolver provideContentResolver(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ContentResolver contentResolver = context.getContentResolver();
        Intrinsics.checkNotNullExpressionValue(contentResolver, "context.contentResolver");
        return contentResolver;
    }

    /**
     * Each matching broadcast Intent is mapped to a NowPlaying by TrackInfoParser.
     * distinctUntilChanged then drops a value equal to the previous one, so a repeated broadcast
     * for the same track, artist and album emits nothing new.
     */
    public static LiveData provideMetadataChangedFlow(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvotia.android.apps.music.metachanged");
        return Transformations.distinctUntilChanged(Transformations.map(BroadcastLiveDataKt.broadcastLiveData(intentFilter, context), TrackInfoParser.INSTANCE));
    }

    public static Resources provideResources(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Resources resources = context.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
        return resources;
    }

    public static SharedPreferences provideSharedPreferences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intrinsics.checkNotNullExpressionValue(preferences, "getDefaultSharedPreferences(context)");
        return preferences;
    }

    /**
     * The list always has exactly one library, the MediaStore slideshow library, and each call
     * builds a new instance.
     */
    public static List<MediaLibrary> provideSourceList(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return CollectionsKt.listOf(provideMediaStoreSlideshowLibrary(context));
    }

    public static SlideshowTrackViewModel provideSlideshowTrackViewModel(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Each call builds new repositories and a new broadcast LiveData, so two view models share
        // none of them except the background dispatcher.
        return new SlideshowTrackViewModel(provideSourceList(context), provideMainPreferenceRepository(context), provideSlideshowPreferenceRepository(context), provideMetadataChangedFlow(context));
    }

    public static Resources.Theme provideTheme(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Resources.Theme theme = context.getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "context.theme");
        return theme;
    }

    public static MediaStoreSlideshowLibrary provideMediaStoreSlideshowLibrary(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ContentResolver contentResolver = context.getContentResolver();
        Intrinsics.checkNotNullExpressionValue(contentResolver, "context.contentResolver");
        // The resolver is fetched here directly rather than through provideContentResolver, with
        // the same null check.
        return new MediaStoreSlideshowLibrary(context, contentResolver);
    }

    public static MainPreferenceRepository provideMainPreferenceRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Combines the Context's resources, theme and default SharedPreferences.
        return new MainPreferenceRepository(provideResources(context), provideTheme(context), provideSharedPreferences(context));
    }

    public static MediaStoreRepository provideMediaStoreRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Takes the shared Dispatchers.IO and Dispatchers.Default pools rather than the
        // single-thread background dispatcher.
        return new MediaStoreRepository(context, provideContentResolver(context), Dispatchers.getIO(), Dispatchers.getDefault());
    }

    public static SlideshowPreferenceRepository provideSlideshowPreferenceRepository(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Every repository built here gets the same dispatcher, so its work from all instances
        // runs on one thread, one task at a time.
        return new SlideshowPreferenceRepository(provideResources(context), provideContentResolver(context), getBackgroundDispatcher());
    }

    private static CoroutineDispatcher getBackgroundDispatcher() {
        // The first call runs SingleThreadDispatcher.invoke and later calls return the same
        // dispatcher; Kotlin's default lazy is synchronized, so concurrent first calls still
        // create only one.
        return backgroundDispatcher.getValue();
    }

    // Single-threaded dispatcher, created on first use
    private static final Lazy<CoroutineDispatcher> backgroundDispatcher = LazyKt.lazy(SingleThreadDispatcher.INSTANCE);
}
