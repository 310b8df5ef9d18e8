package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.valvotia.android.apps.music.MusicGlideModule;

import java.util.Collections;
import java.util.Set;

import app.main.AppRequestManager;

/**
 * The app's generated Glide module, the class Glide looks up by this name at start. Written here
 * in place of the annotation processor's output: the processor would name the request manager it
 * creates GlideRequests, while this app's typed request classes are app.main.AppRequestManager,
 * AppRequestBuilder and AppRequestOptions, which GlideHelper casts to. It runs the app's
 * {@link MusicGlideModule} and has Glide create AppRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MusicGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MusicGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
            @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return AppRequestManager::new;
    }
}
