/*
 * Shows a dialog with the metadata of one audio track read from MediaStore. newInstance stores the
 * track id and an optional lyrics view count in the arguments. onCreateDialog reads them, inflates
 * and blanks the views, and builds the dialog. onActivityCreated then starts a CursorLoader that
 * queries the row whose _id equals that track id, and onLoadFinished passes the cursor to
 * bindMediaInfo. bindMediaInfo fills the views and wires four buttons; each button runs an
 * external search and logs an analytics event when the launch succeeds. onCreateDialog must run
 * before onCreateLoader, because the query reads the trackId field it sets.
 */
package app.album;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.welmerex.ValvoTia.R;

import app.media.IntentLauncher;
import app.media.MediaUtils;
import app.ui.ImageApplication;
import gesture.CursorChecks;
import gesture.FormatUtils;
import logging.Logger;
import lyrics.SongParcel;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that must be cast
 * to Cursor.
 */
public class MediaFileInfoDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks
{
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView composerView;
    private TextView durationView;
    private TextView trackNumberView;
    private TextView yearView;
    private TextView fileSizeView;
    private ImageView artworkView;
    private TextView headerText;
    /**
     * Placeholder bitmap decoded in onCreateDialog and handed to the image cache while the album
     * art is fetched.
     */
    private Bitmap artwork;
    /**
     * Taken from the arguments in onCreateDialog (0 when there are no arguments) and spliced into
     * the loader's selection.
     */
    private long trackId;
    /**
     * Assigned once when the class loads, so every instance of this dialog shares the same loader
     * id.
     */
    private static final int loaderId = MediaUtils.nextId();
    /**
     * Column order is load-bearing: bindMediaInfo reads these by index 0 to 8, so reordering here
     * breaks the binding.
     */
    private static final String[] PROJECTION;

    /**
     * The analytics event is logged only when the launcher reports that it started something.
     */
    private static void openYoutube(final Context context, final String artistName, final String trackTitle, final View view) {
        if (IntentLauncher.launchYoutube(context, artistName, trackTitle)) {
            final Bundle bundle = new Bundle();
            bundle.putString("app_name", "youtube");
            FirebaseAnalytics.getInstance(context).logEvent("open_app", bundle);
        }
    }

    private static void openWikipedia(final Context context, final String artistName, final String trackTitle, final View view) {
        if (IntentLauncher.launchWikipedia(context, artistName, trackTitle)) {
            final Bundle bundle = new Bundle();
            bundle.putString("app_name", "wikipedia");
            FirebaseAnalytics.getInstance(context).logEvent("open_app", bundle);
        }
    }

    private static void openAmazonMusic(final Context context, final String artistName, final View view) {
        if (IntentLauncher.launchAmazonMusic(context, artistName)) {
            final Bundle bundle = new Bundle();
            bundle.putString("app_name", "amazon_mp3");
            FirebaseAnalytics.getInstance(context).logEvent("open_app", bundle);
        }
    }

    private static void openGoogle(final Context context, final String artistName, final String trackTitle, final View view) {
        if (IntentLauncher.launchGoogle(context, artistName, trackTitle)) {
            final Bundle bundle = new Bundle();
            bundle.putString("app_name", "google");
            FirebaseAnalytics.getInstance(context).logEvent("open_app", bundle);
        }
    }

    /**
     * Track id is always stored, but the view count only when a SongParcel is present;
     * onCreateDialog relies on that key's presence to show or hide the count.
     */
    public static MediaFileInfoDialogFragment newInstance(final long trackId, final SongParcel songParcel) {
        final MediaFileInfoDialogFragment mediaFileInfoDialogFragment = new MediaFileInfoDialogFragment();
        final Bundle arguments = new Bundle(2);
        arguments.putLong("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ID", trackId);
        if (CursorChecks.isPresent(songParcel)) {
            arguments.putInt("lyrics_view_count", songParcel.getViewCount());
        }
        mediaFileInfoDialogFragment.setArguments(arguments);
        return mediaFileInfoDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle bundle) {
        final Bundle arguments = this.getArguments();
        long trackId;
        // Without arguments the id falls back to 0, so the later query selects "_id=0".
        if (CursorChecks.isPresent((Object)arguments)) {
            trackId = arguments.getLong("com.valvotia.android.apps.music.extra.EXTRA_TRACK_ID");
        }
        else {
            trackId = 0L;
        }
        this.trackId = trackId;
        final FragmentActivity activity = this.getActivity();
        // Inflated with a null root because the AlertDialog supplies the parent when setView
        // attaches it.
        final View dialogView = LayoutInflater.from((Context)activity).inflate(R.layout.dialog_media_file_info, (ViewGroup)null, false);
        this.headerText = (TextView)dialogView.findViewById(R.id.media_file_info_title);
        // Every text field is cleared here so the dialog shows blanks until the loader delivers a
        // row.
        this.headerText.setText((CharSequence)null);
        this.artworkView = (ImageView)dialogView.findViewById(R.id.media_artwork);
        this.titleView = (TextView)dialogView.findViewById(R.id.media_title);
        this.titleView.setText((CharSequence)null);
        this.artistView = (TextView)dialogView.findViewById(R.id.media_artist);
        this.artistView.setText((CharSequence)null);
        this.albumView = (TextView)dialogView.findViewById(R.id.media_album);
        this.albumView.setText((CharSequence)null);
        this.composerView = (TextView)dialogView.findViewById(R.id.media_composer);
        this.composerView.setText((CharSequence)null);
        this.durationView = (TextView)dialogView.findViewById(R.id.media_duration);
        this.durationView.setText((CharSequence)null);
        this.trackNumberView = (TextView)dialogView.findViewById(R.id.media_track_number);
        this.trackNumberView.setText((CharSequence)null);
        this.yearView = (TextView)dialogView.findViewById(R.id.media_year);
        this.yearView.setText((CharSequence)null);
        this.fileSizeView = (TextView)dialogView.findViewById(R.id.media_file_size);
        this.fileSizeView.setText((CharSequence)null);
        final TextView textView = (TextView)dialogView.findViewById(R.id.lyrics_view_count);
        // The count row is visible only when newInstance stored the key; otherwise it is removed
        // from layout with GONE.
        if (CursorChecks.isPresent((Object)arguments) && arguments.containsKey("lyrics_view_count")) {
            textView.setText((CharSequence)MediaUtils.getLyricsViewCountText((Context)activity, arguments.getInt("lyrics_view_count")));
            textView.setVisibility(View.VISIBLE);
        }
        else {
            textView.setVisibility(View.GONE);
        }
        // The placeholder drawable comes from a theme attribute, so it follows the current theme.
        this.artwork = BitmapFactory.decodeResource(this.requireContext().getResources(), MediaUtils.resolveThemeResource((Context)activity, R.attr.mediaArtworkThumbnailDrawable));
        // The only button is OK, which just dismisses the dialog.
        return (Dialog)new AlertDialog.Builder((Context)activity).setTitle(R.string.title_music_file_info).setView(dialogView).setPositiveButton(android.R.string.ok, (dialogInterface, which) -> dismissDialog(dialogInterface, which)).create();
    }

    /**
     * Leaves the views untouched when the fragment has no context, the cursor is absent or the
     * cursor has no row; only the first row is used.
     */
    public void bindMediaInfo(final Loader loader, final Cursor cursor) {
        final Context context = this.getContext();
        if (context != null) {
            if (CursorChecks.isPresent(cursor)) {
                if (cursor.moveToFirst()) {
                    // Index 8 is album_id in PROJECTION and is the key used to fetch the artwork.
                    final long albumId = cursor.getLong(8);
                    ImageApplication.getImageCache().obtainBuilder().setKey(albumId).setPlaceholder(this.artwork).setTarget(this.artworkView).submit();
                    final String title = cursor.getString(0);
                    final String artist = cursor.getString(1);
                    final String album = cursor.getString(2);
                    // The header shows the album name, or an "unknown" fallback text from
                    // MediaUtils.
                    this.headerText.setText((CharSequence)MediaUtils.albumOrUnknown(context, album));
                    // Each listener captures this row's artist and title strings; requireDialog
                    // throws if the dialog is no longer present.
                    this.requireDialog().findViewById(R.id.media_file_info_youtube).setOnClickListener(view -> openYoutube(context, artist, title, view));
                    this.requireDialog().findViewById(R.id.media_file_info_wiki).setOnClickListener(view -> openWikipedia(context, artist, title, view));
                    this.requireDialog().findViewById(R.id.media_file_info_amazon).setOnClickListener(view -> openAmazonMusic(context, artist, view));
                    this.requireDialog().findViewById(R.id.media_file_info_google).setOnClickListener(view -> openGoogle(context, artist, title, view));
                    this.titleView.setText((CharSequence)title);
                    this.artistView.setText((CharSequence)MediaUtils.artistOrUnknown(context, artist));
                    this.albumView.setText((CharSequence)MediaUtils.albumOrUnknown(context, album));
                    this.composerView.setText((CharSequence)cursor.getString(3));
                    // MediaStore stores duration in milliseconds, so it is converted to whole
                    // seconds before formatting, for example 215000 becomes 215.
                    this.durationView.setText((CharSequence)MediaUtils.formatDuration(this.requireContext(), cursor.getLong(4) / 1000L));
                    this.yearView.setText((CharSequence)cursor.getString(6));
                    // Index 5 is the track column.
                    this.trackNumberView.setText((CharSequence)MediaUtils.formatCount(cursor.getInt(5)));
                    // Index 7 is the _size column in bytes.
                    this.fileSizeView.setText((CharSequence)FormatUtils.formatFileSize(cursor.getLong(7), true));
                }
            }
        }
    }

    private static void dismissDialog(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        // The cursor belongs to the loader; bindMediaInfo reads it without keeping a reference.
        this.bindMediaInfo(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Views keep their last bound values when the loader resets.
        Logger.d("onLoaderReset");
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // initLoader reuses an existing loader with this id instead of creating a new one, so a
        // recreated fragment does not query again.
        LoaderManager.getInstance(this).initLoader(MediaFileInfoDialogFragment.loaderId, (Bundle)null, (LoaderManager.LoaderCallbacks)this);
    }

    @Override
    public Loader onCreateLoader(final int id, final Bundle bundle) {
        // The long id is concatenated straight into the selection, so no selection arguments are
        // needed; any order or extra filtering would have to be added here.
        return new CursorLoader(this.requireContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaFileInfoDialogFragment.PROJECTION, "_id=" + this.trackId, (String[])null, (String)null);
    }

    static {
        // Indices used by bindMediaInfo: 0 title, 1 artist, 2 album, 3 composer, 4 duration, 5
        // track, 6 year, 7 _size, 8 album_id.
        PROJECTION = new String[] { "title", "artist", "album", "composer", "duration", "track", "year", "_size", "album_id" };
    }
}
