/*
 * Holds one configured SDK instance. ConfigBuilder gathers a license, a test flag, a persisted
 * install uuid and a device string from the app's manifest metadata, its preferences and system
 * settings, and build passes them to the private constructor. That constructor creates the HTTP
 * client, the cache, the main-thread value notifier and the synced-lyrics controller. The
 * package-private fields are read by request classes such as the early-release request, and the
 * newXBuilder methods hand out request builders tied to this instance.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import gesture.Preconditions;

import java.util.UUID;

public final class LyricsSdk {
    final Api.Client httpClient;
    final Api.Cache cache;
    final String license;
    final String uuid;

    final String deviceInfo;

    private final SdkListener lyricsObservable;
    private final SyncedLyricsController lyricsController;

    private LyricsSdk(ConfigBuilder builder) {
        httpClient = new Api.Client(new ApiHost(builder.baseUrl, builder.license, builder.testMode));
        cache = new Api.Cache(builder.cacheKey);
        license = builder.license;
        uuid = builder.uuid;
        deviceInfo = builder.deviceId;
        // The lyrics observable is bound to the main thread's handler.
        lyricsObservable = new ValueNotifier(LyricsUtils.getMainHandler());
        // The controller is created last, after every field above is assigned, because it receives
        // this instance while construction is still running.
        lyricsController = new SyncedLyricsController(this);
    }

    public static ConfigBuilder newBuilder(Context context) {
        return new ConfigBuilder(context);
    }

    /**
     * Each newXBuilder call returns a fresh builder bound to this SDK; the early-release request,
     * for example, reads its license, uuid and device info from it.
     */
    public ArtistListRequest.ArtistListRequestBuilder newArtistListBuilder() {
        return new ArtistListRequest.ArtistListRequestBuilder(this);
    }

    /**
     * The same controller is returned here and by getSyncedLyricsController, under the public and
     * the package-private type.
     */
    public LyricsController getLyricsController() {
        return lyricsController;
    }

    SyncedLyricsController getSyncedLyricsController() {
        return lyricsController;
    }

    public SdkListener getLyricsObservable() {
        return lyricsObservable;
    }

    public EarlyReleaseListRequest.EarlyReleaseListRequestBuilder newEarlyReleaseListBuilder() {
        return new EarlyReleaseListRequest.EarlyReleaseListRequestBuilder(this);
    }

    public SearchRequest.SearchRequestBuilder newSearchBuilder() {
        return new SearchRequest.SearchRequestBuilder(this);
    }

    public ArtistRequest.ArtistRequestBuilder newArtistBuilder() {
        return new ArtistRequest.ArtistRequestBuilder(this);
    }

    public ValvoTiaProvider.ValvoTiaBuilder newLyricsBuilder() {
        return new ValvoTiaProvider.ValvoTiaBuilder(this);
    }

    public InsertLyricsCommand.InsertLyricsCommandBuilder newInsertLyricsBuilder() {
        return new InsertLyricsCommand.InsertLyricsCommandBuilder(this);
    }

    /**
     * Implemented by the value holder that getLyricsObservable returns; Callback is the observer
     * type passed to addObserver and removeObserver.
     */
    public interface SdkListener {

        void setValue(Object value);

        void addObserver(Callback observer);

        void removeObserver(Callback observer);
    }

    public interface Callback {
        void onChanged(Object value);
    }

    /**
     * The constructor fills the license, test flag, uuid and deviceId from the running app, and
     * setters called afterwards override them before build.
     */
    public static final class ConfigBuilder {
        private String license;
        private String testMode;
        private String baseUrl;
        private String uuid;
        private String cacheKey;
        private String deviceId;

        public ConfigBuilder(Context context) {
            // Throws with the given message when context is null; after this point only the
            // application context is used.
            context = Preconditions.checkNotNull(context, "context is null").getApplicationContext();

            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();

            ApplicationInfo app;

            app = null;
            try {
                // A missing package leaves app null, which skips the metadata step below.
                app = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if(app != null && app.metaData != null) {
             // Each setting is read from a primary key first, and from a fallback key only when
             // the primary is absent. The license goes through setLicense, so a malformed manifest
             // value throws here, inside the constructor.
             if(app.metaData.containsKey("com.valvotia.android.sdk.license")) {
             setLicense(app.metaData.getString("com.valvotia.android.sdk.license"));
             } else if(app.metaData.containsKey("jp.welmerex.sdk.AppCode")) {
             setLicense(app.metaData.getString("jp.welmerex.sdk.AppCode"));
             }
             if(app.metaData.containsKey("com.valvotia.android.sdk.test")) {
             setTestMode(app.metaData.getBoolean("com.valvotia.android.sdk.test"));
             } else if(app.metaData.containsKey("jp.welmerex.sdk.TestMode")) {
             setTestMode(app.metaData.getBoolean("jp.welmerex.sdk.TestMode"));
             }
            }
            // The uuid lives in private preferences so it stays the same across builds and
            // launches. A new one is generated only when the stored value is absent or empty, and
            // apply writes it in the background.
            SharedPreferences prefs = context.getSharedPreferences("jp.welmerex.sdk.prefs", Context.MODE_PRIVATE);
            String uuid;
            uuid = prefs.contains("uuid") ? prefs.getString("uuid", null) : null;
            if(uuid == null || uuid.length() == 0) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString("uuid", uuid).apply();
            }
            setUuid(uuid);
            PackageInfo pkgInfo;
            pkgInfo = null;
            try {
                pkgInfo = pm.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            String androidId = null;
            try {
                // Any failure while reading the setting is swallowed and leaves androidId null.
                androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } catch (Throwable e) {
            }

            CharSequence name = pm.getApplicationLabel(app);
            // versionCode is turned into text, or into null when the package info could not be
            // read.
            String ver = pkgInfo != null ? String.valueOf(pkgInfo.versionCode) : null;
            String verName = pkgInfo != null ? pkgInfo.versionName : null;

            // device and app identifiers joined into one string
            deviceId = Build.SERIAL + Build.FINGERPRINT + androidId + name + pkgName + ver + verName;
        }

        /**
         * null is accepted and clears the license. Any other value must be exactly 80 characters
         * long and accepted by decodeKey. A 79-character string throws, and the message reports
         * 79.
         */
        public ConfigBuilder setLicense(String license) {
            if (license != null) {
                if (license.length() != 80) {
                    throw new IllegalArgumentException("license is 80 characters long but the given length is: " + license.length());
                } else if (LyricsUtils.decodeKey(license) == null) {
                    throw new IllegalArgumentException("the given license is invalid");
                }
            }
            this.license = license;
            return this;
        }

        public ConfigBuilder setTestMode(boolean value) {
            // true stores the marker t and false stores null, so passing false clears an earlier
            // true.
            return setTestModeValue(value ? "t" : null);
        }

        /**
         * Each call builds a new SDK with its own client, cache and lyrics controller.
         */
        public LyricsSdk build() {
            return new LyricsSdk(this);
        }

        /**
         * Takes the raw value; setTestMode is the boolean front end to it.
         */
        ConfigBuilder setTestModeValue(String value) {
            this.testMode = value;
            return this;
        }

        ConfigBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }
    }
}
