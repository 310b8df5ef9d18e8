/*
 * Drives a home-screen music widget from media broadcasts, without keeping widget state anywhere
 * but this instance. When the storage permission is granted, onReceive passes each broadcast to an
 * inner receiver. On a metachanged or playstatechanged action, that receiver copies the track
 * title, artist, ids and play state into fields and calls updateWidgetViews. updateWidgetViews
 * builds a RemoteViews from those fields, with album art from AlbumArtLoader and PendingIntents
 * for the tap and transport buttons, and pushViews hands the result to AppWidgetManager. onUpdate
 * and onRestored build the same views, then broadcast ACTION_NOTIFY.
 */
package com.valvotia.android.apps.music.appwidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import app.albumart.AlbumArtLoader;
import app.ui.ImageApplication;

import com.valvotia.android.apps.music.media.MediaPlaybackService;
import com.valvotia.android.apps.music.ui.MediaBrowseActivity;
import com.valvotia.android.apps.music.ui.MediaPlaybackActivity;

import jp.welmerex.ValvoTia.R;

import logging.Logger;

public class MediaAppWidgetProvider extends AppWidgetProvider {
    /**
     * A value above zero means a track is known; -1 from the constructor and 0 from a missing
     * extra both mean none.
     */
    private long trackId;
    private long albumId;
    private String trackTitle;
    private String artistName;
    /**
     * Picks the play or pause icon and which activity a tap on the widget opens.
     */
    private boolean playing;

    private AlbumArtLoader artworkProvider;
    /**
     * A single request object is reused for every artwork lookup; loadArtwork rewrites its key
     * each time.
     */
    private AlbumArtLoader.Request artworkRequest;

    private BroadcastReceiver mediaReceiver;

    public MediaAppWidgetProvider() {
        trackId = -1;
        albumId = -1;
        artworkProvider = ImageApplication.getImageCache();
        artworkRequest = new AlbumArtLoader.Request();
        artworkRequest.type = 0;
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug("mMediaReceiver action: %s", intent.getAction());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName widget = new ComponentName(context, MediaAppWidgetProvider.this.getClass());
                int[] ids = appWidgetManager.getAppWidgetIds(widget);
                // Runs only when CursorChecks.isNotEmpty accepts the ids for this provider, so
                // broadcasts that arrive with no placed widget change nothing.
                if (gesture.CursorChecks.isNotEmpty(ids)) {
                    String action = intent.getAction();
                    if ("com.valvotia.android.apps.music.metachanged".equals(action)
                            || "com.valvotia.android.apps.music.playstatechanged".equals(action)) {

                        trackTitle = intent.getStringExtra("track");
                        artistName = intent.getStringExtra("artist");
                        // A broadcast without an "id" extra sets trackId to 0, so hasTrack turns
                        // false and the placeholder layout is drawn.
                        trackId = intent.getLongExtra("id", 0);
                        albumId = intent.getLongExtra(
                                "com.valvotia.android.apps.music.service.extra.EXTRA_TRACK_ALBUM_ID", 0);
                        playing = intent.getBooleanExtra("playing", false);
                        updateWidgetViews(context, appWidgetManager, ids);
                    }
                }
            }
        };
        Logger.info("new instance");
    }

    private boolean hasTrack() {
        return trackId > 0;
    }

    // Uses the cached artwork if present, otherwise loads it and caches it.
    private Bitmap loadArtwork() {
        // The cache key is the album id, so tracks from the same album share one cached bitmap.
        artworkRequest.key = albumId;
        Bitmap bitmap = artworkProvider.getCachedBitmap(artworkRequest);
        if (gesture.CursorChecks.isNull(bitmap)) {
            bitmap = artworkProvider.decodeAlbumArt(artworkRequest);
        }
        // A bitmap found in the cache is put back under the same key, the same as a freshly
        // decoded one.
        if (gesture.CursorChecks.isNotNull(bitmap)) {
            artworkProvider.putCachedBitmap(artworkRequest, bitmap);
            // getConfig can return null, for example for some hardware formats, so ARGB_8888 is
            // the fallback for the mutable copy.
            Bitmap.Config config = bitmap.getConfig();
            if (gesture.CursorChecks.isNull(config)) {
                config = Bitmap.Config.ARGB_8888;
            }
            // The copy is a separate bitmap, so the widget gets its own bitmap rather than the one
            // held in the cache.
            bitmap = bitmap.copy(config, true);
        }
        return bitmap;
    }

    private boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * With a non-empty id array only those widgets are updated. Otherwise every widget of this
     * provider class is updated through its ComponentName.
     */
    private void pushViews(Context context, AppWidgetManager appWidgetManager, int[] ids, RemoteViews views) {
        if (gesture.CursorChecks.isNotEmpty(ids)) {
            appWidgetManager.updateAppWidget(ids, views);
        } else {
            ComponentName componentName = new ComponentName(context, getClass());
            appWidgetManager.updateAppWidget(componentName, views);
        }
    }

    private void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
        if (!hasTrack()) {
            // INVISIBLE rather than GONE keeps the title's space in the layout, so the artist line
            // does not shift.
            views.setViewVisibility(R.id.title, View.INVISIBLE);
            views.setTextViewText(R.id.artist, context.getText(R.string.widget_initial_text));
            views.setImageViewResource(R.id.album_art, R.drawable.ic_media_artwork_thumbnail);
        } else {
            views.setViewVisibility(R.id.title, View.VISIBLE);
            views.setTextViewText(R.id.title, trackTitle);
            views.setTextViewText(R.id.artist, artistName);
            // If neither the cache nor decoding yields a bitmap, the stock thumbnail is shown
            // instead.
            Bitmap bitmap = loadArtwork();
            if (gesture.CursorChecks.isNotNull(bitmap)) {
                views.setImageViewBitmap(R.id.album_art, bitmap);
            } else {
                views.setImageViewResource(R.id.album_art, R.drawable.ic_media_artwork_thumbnail);
            }
        }

        ComponentName watchWidget = new ComponentName(context, MediaPlaybackService.class);

        PendingIntent pendingIntent = null;

        // While playing, a tap opens MediaPlaybackActivity; otherwise it opens
        // MediaBrowseActivity. Both use request code 0, but their target classes differ, so they
        // stay separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the "play" extra.
        if (playing) {
            views.setImageViewResource(R.id.control_play, R.drawable.appwidget_btn_pause);
            pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MediaPlaybackActivity.class)
                            .putExtra("play", true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            views.setImageViewResource(R.id.control_play, R.drawable.appwidget_btn_play);
            pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MediaBrowseActivity.class)
                            .putExtra("play", false),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        views.setOnClickPendingIntent(R.id.album_appwidget, pendingIntent);

        // The three button intents all target MediaPlaybackService with request code 0. They
        // differ only by action, and that is enough for the system to keep three distinct
        // PendingIntents.
        Intent btnIntent = new Intent("com.valvotia.android.apps.music.musicservicecommand.togglepause");
        btnIntent.setComponent(watchWidget);
        // From Android O on, a service started from the background must be started as a foreground
        // service, so getForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(
                    context, 0, btnIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(
                    context, 0, btnIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        views.setOnClickPendingIntent(R.id.control_play, pendingIntent);

        btnIntent = new Intent("com.valvotia.android.apps.music.musicservicecommand.next");
        btnIntent.setComponent(watchWidget);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(
                    context, 0, btnIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(
                    context, 0, btnIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        views.setOnClickPendingIntent(R.id.control_next, pendingIntent);

        btnIntent = new Intent("com.valvotia.android.apps.music.musicservicecommand.previous");
        btnIntent.setComponent(watchWidget);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(
                    context, 0, btnIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(
                    context, 0, btnIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        views.setOnClickPendingIntent(R.id.control_prev, pendingIntent);

        pushViews(context, appWidgetManager, ids, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("onReceive(%s)", intent.getAction());
        // super dispatches the standard widget actions such as APPWIDGET_UPDATE to onUpdate and
        // onRestored before the media receiver runs. The media receiver ignores any action other
        // than the two media ones.
        super.onReceive(context, intent);
        // Without the permission the broadcast is only logged and the fields keep their old
        // values.
        if (hasStoragePermission(context)) {
            mediaReceiver.onReceive(context, intent);
        } else {
            Logger.debug("No external storage permission");
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Logger.info("onRestored()");
        if (hasStoragePermission(context)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Views are built for the new ids. The fields are still at their constructor defaults
            // unless a media broadcast reached this instance first.
            updateWidgetViews(context, manager, newWidgetIds);

            Intent notifyIntent = new Intent("com.valvotia.android.apps.music.service.action.ACTION_NOTIFY");
            // FLAG_RECEIVER_FOREGROUND lets receivers of this broadcast run at foreground
            // priority.
            notifyIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            context.sendBroadcast(notifyIntent);
        } else {
            Logger.debug("No external storage permission");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.info("onUpdate()");
        if (hasStoragePermission(context)) {
            // The fields are drawn as they stand, then ACTION_NOTIFY is broadcast the same way as
            // in onRestored.
            updateWidgetViews(context, appWidgetManager, appWidgetIds);

            Intent notifyIntent = new Intent("com.valvotia.android.apps.music.service.action.ACTION_NOTIFY");
            notifyIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            context.sendBroadcast(notifyIntent);
        } else {
            Logger.debug("No external storage permission");
        }
    }
}
