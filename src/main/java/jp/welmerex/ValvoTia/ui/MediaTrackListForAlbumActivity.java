/*
 * Shows the tracks of one album named by the launching intent, with album artwork, an artist line,
 * per-row now-playing and lyrics indicators, and a context menu of track actions. The activity
 * starts with the list hidden behind a permission view. refreshTracks reveals the list, starts the
 * cursor loader and requests the artwork, and onLoadFinished hands each MediaStore cursor to
 * TrackListAdapter. For each bound row the adapter asks LyricsFoundByAdapter for the lyrics record
 * keyed by title, artist and album, and the result sets that row's indicator. Both a lyrics
 * content change and the metachanged broadcast call notifyDataSetChanged on the shared adapter
 * field, so every visible row is rebound.
 */
package jp.welmerex.ValvoTia.ui;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import gesture.CursorChecks;
import static android.provider.MediaStore.Audio.Media.ALBUM_ID;
import static android.provider.MediaStore.Audio.Media.ARTIST;
import static android.provider.MediaStore.Audio.Media.DURATION;
import static android.provider.MediaStore.Audio.Media.IS_MUSIC;
import static android.provider.MediaStore.Audio.Media.TITLE;
import static android.provider.MediaStore.Audio.Media.TRACK;
import static android.provider.MediaStore.Audio.Media._ID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.app.AlertDialogBuilder;
import jp.welmerex.ValvoTia.app.BaseActivity;
import jp.welmerex.ValvoTia.app.LyricsManager;
import jp.welmerex.ValvoTia.model.LyricsMatch;
import jp.welmerex.ValvoTia.media.PlaybackController;
import jp.welmerex.ValvoTia.media.PlayerProvider;
import jp.welmerex.ValvoTia.provider.LyricsContract;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.AudioFxUtils;
import jp.welmerex.ValvoTia.util.BaseCursorAdapter;
import jp.welmerex.ValvoTia.util.IntentUtils;
import jp.welmerex.ValvoTia.util.LyricsQueries;

public final class MediaTrackListForAlbumActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AlertDialogBuilder.DialogCallback {
    // Loads the lyrics status of each row and shows the matching indicator.
    private class LyricsFoundByAdapter extends BaseCursorAdapter
    {
        private Context context;

        /**
         * Drawable resource ids are resolved once from theme attributes, so each row only sets an
         * id instead of resolving the attribute again.
         */
        private int appIconResId;
        private int userIconResId;

        LyricsFoundByAdapter(final Context context)
        {
            super(context, LyricsContract.Lyrics.CONTENT_URI);
            this.context = context;
            appIconResId = AppUtils.resolveAttribute(context, R.attr.lyricsFoundByAppIconDrawable);
            userIconResId = AppUtils.resolveAttribute(context, R.attr.lyricsFoundByUserIconDrawable);
        }

        @Override
        protected Cursor loadCursor(final Object param, final View view)
        {
            // The key given to load arrives here as param and is used as the String id for
            // LyricsQueries.
            String id = (String) param;
            Cursor cursor = LyricsQueries.query(context, id, LYRICS_PROJECTION);
            return cursor;
        }

        @Override
        protected void onCursorLoaded(final Cursor cursor, final View view)
        {
            // The holder was attached by TrackListAdapter.newView, so view must be a row created
            // there.
            TrackViewHolder holder = (TrackViewHolder) view.getTag();
            LyricsMatch match;
            // A null cursor and a cursor with no rows both mean there is no lyrics record.
            // Otherwise column 1 (lyrics_found_by in LYRICS_PROJECTION) of the first row picks the
            // match kind.
            if (CursorChecks.isNotNull(cursor) && cursor.moveToFirst())
                match = LyricsMatch.fromValue(cursor.getInt(1));
            else
                match = LyricsMatch.NOT_FOUND;
            // NOT_FOUND hides the icon, and USER and APP show their own theme icons. Any other
            // value leaves the indicator as bindView left it, invisible.
            switch(match)
            {
                case NOT_FOUND:
                    holder.lyricsIndicator.setVisibility(View.INVISIBLE);
                    break;
                case USER:
                    holder.lyricsIndicator.setImageResource(userIconResId);
                    holder.lyricsIndicator.setVisibility(View.VISIBLE);
                    break;
                case APP:
                    holder.lyricsIndicator.setImageResource(appIconResId);
                    holder.lyricsIndicator.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onContentChanged()
        {
            // Rebinding every row through the activity's adapter field runs bindView again, which
            // hides and reloads each lyrics indicator.
            adapter.notifyDataSetChanged();
        }
    }

    private class TrackListAdapter extends SimpleCursorAdapter
    {
        /**
         * The controller is fetched once, when the adapter is created. bindView compares each
         * row's id with its current audio id.
         */
        private final PlaybackController playbackService = PlayerProvider.getController();
        private final Context context;
        private LyricsFoundByAdapter lyricsAdapter;

        TrackListAdapter(final Context context)
        {
            // The adapter starts with no cursor and empty column mappings because bindView fills
            // every view itself. Flags 0 keeps the adapter from registering its own content
            // observer, so refreshes come from the loader.
            super(context, R.layout.list_item_media_track, null, new String[0], new int[0], 0);
            this.context = context;
            lyricsAdapter = new LyricsFoundByAdapter(context);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor)
        {
            TrackViewHolder holder = (TrackViewHolder) view.getTag();

            // Column indexes follow TRACK_PROJECTION: 0 _ID, 1 TITLE, 2 ARTIST, 3 DURATION.
            String title = cursor.getString(1);
            String artist = cursor.getString(2);
            holder.line1.setText(title);
            holder.line2.setText(AppUtils.artistDisplayName(context, artist));
            // DURATION is in milliseconds, and integer division gives whole seconds; for example
            // 215900 ms becomes 215.
            holder.duration.setText(AppUtils.formatDuration(this.context, cursor.getLong(3) / 1000));
            // Only the row whose MediaStore id equals the controller's audio id shows the
            // now-playing mark. The explicit else branch is needed because row views are recycled.
            if (cursor.getLong(0) == playbackService.getAudioId())
            {
                holder.nowPlayingIndicator.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.nowPlayingIndicator.setVisibility(View.INVISIBLE);
            }

            // The indicator is hidden before the lookup so a recycled row does not keep the
            // previous track's lyrics icon until onCursorLoaded sets it.
            holder.lyricsIndicator.setVisibility(View.INVISIBLE);
            // The lookup uses the activity-level album title for every row rather than a per-row
            // column.
            lyricsAdapter.load(LyricsContract.Lyrics.contentUri(title, artist, albumTitle), view);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
        {
            View v = super.b(context, cursor, parent);
            // The five child views are looked up once here and cached in the tag, which spares
            // bindView a findViewById call per row.
            TrackViewHolder holder = new TrackViewHolder();
            holder.line1 = (TextView) v.findViewById(R.id.line1);
            holder.line2 = (TextView) v.findViewById(R.id.line2);
            holder.duration = (TextView) v.findViewById(R.id.media_duration);
            holder.nowPlayingIndicator = (ImageView) v.findViewById(R.id.media_now_playing_indicator);
            holder.lyricsIndicator = (ImageView) v.findViewById(R.id.lyrics_indicator);
            v.setTag(holder);
            return v;
        }
    }

    private static class TrackViewHolder
    {
        TextView line1;
        TextView line2;
        TextView duration;
        ImageView nowPlayingIndicator;
        ImageView lyricsIndicator;
    }

    /**
     * This column order fixes the indexes read by bindView, the context menu and its actions.
     */
    private static final String[] TRACK_PROJECTION = new String[] {
            _ID,
            TITLE,
            ARTIST,
            DURATION,
    };

    /**
     * One id is shared by initLoader and observeUri in refreshTracks.
     */
    private static final int AUDIO_LOADER_ID = AppUtils.generateId();

    /**
     * Index 1 is read as the lyrics_found_by value in onCursorLoaded.
     */
    private static String[] LYRICS_PROJECTION = new String[] {
            "_id",
            "lyrics_found_by",
    };

    /**
     * These fields are filled by readAlbumExtras before anything else in onCreate. albumId binds
     * the loader's selection and is passed to the artwork request. albumTitle serves as both the
     * window title and the lyrics key.
     */
    private long albumId;
    private String albumTitle;
    private String albumArtist;

    private ListView trackList;
    private View emptyView;
    private SimpleCursorAdapter adapter;

    /**
     * The receiver rebinds rows on the metachanged broadcast so the now-playing mark follows the
     * current track.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Returns false, and onCreate then finishes the activity, when there are no extras or no album
     * id. Title and artist are optional and stay null when absent.
     */
    private boolean readAlbumExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            return false;
        if (!extras.containsKey("jp.welmerex.ValvoTia.extra.EXTRA_ALBUM_ID"))
            return false;
        albumId = extras.getLong("jp.welmerex.ValvoTia.extra.EXTRA_ALBUM_ID");
        albumTitle = extras.getString("jp.welmerex.ValvoTia.extra.EXTRA_ALBUM_ALBUM");
        albumArtist = extras.getString("jp.welmerex.ValvoTia.extra.EXTRA_ALBUM_ARTIST");
        return true;
    }

    private void showWriteSettingsPrompt()
    {
        AlertDialogBuilder.DialogBuilder builder = AlertDialogBuilder.newBuilder(this);
        builder.setTitle(R.string.title_system_write_settings_request);
        builder.setMessage(R.string.message_system_write_settings_request);
        builder.setPositiveButton(R.string.positive_system_write_settings_request);
        builder.setNegativeButton(R.string.negative_system_write_settings_request);
        // This tag must match the one onSettingsDialogConfirmed checks, or confirming the dialog
        // does nothing.
        builder.create().a(g(), "system_write_settings");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        // Menu positions count header views while adapter rows do not. With one header, list
        // position 3 maps to cursor row 2.
        position -= trackList.getHeaderViewsCount();
        // getItem moves the adapter's cursor to that row and returns it, so the column reads below
        // refer to the pressed track.
        final Cursor cursor = (Cursor) adapter.getItem(position);
        // Column 0 is the MediaStore audio id, which every action below uses.
        final long id = cursor.getLong(0);
        switch (item.getItemId())
        {
            case R.id.action_play:
                long[] ids = new long[] { id };
                // Builds a one-element queue starting at index 0, then opens the now-playing
                // screen.
                AudioFxUtils.playTracks(ids, 0);
                Intent intent = AppUtils.nowPlayingIntent(this);
                startActivity(intent);
                return true;
            case R.id.action_add_to_playlist:
                SelectPlaylistDialogFragment.newInstance(new long[] { id }).a(g(), "select_playlist");
                return true;
            case R.id.action_delete:
            {
                String name = cursor.getString(1);
                String message = getString(R.string.message_media_delete_track_file, name);
                DeleteTracksDialogFragment.newInstance(new long[] { id }, message).a(g(), "delete_tracks");
                return true;
            }
            case R.id.action_set_ringtone:
                // From API 23 changing the ringtone needs the user-granted write-settings
                // permission. Without that permission the user is asked first, and this call does
                // not set the ringtone.
                if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this))
                    showWriteSettingsPrompt();
                else
                    AudioFxUtils.setRingtone(this, id);
                return true;
        }
        // Unhandled items return false so the system can pass them on.
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a valid album the activity finishes before it inflates any layout or registers
        // the receiver.
        boolean started = readAlbumExtras();
        if (!started)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_media_track_list_in_album);
        setTitle(AppUtils.albumDisplayName(this, albumTitle));

        TextView albumArtistText = (TextView) findViewById(R.id.media_album_artist);
        albumArtistText.setText(AppUtils.artistDisplayName(this, albumArtist));

        trackList = (ListView) findViewById(android.R.id.list);

        emptyView = findViewById(android.R.id.empty);
        // The empty view stays hidden until onLoadFinished attaches it, so no empty message shows
        // before the first load.
        emptyView.setVisibility(View.GONE);

        adapter = new TrackListAdapter(this);
        trackList.setAdapter(adapter);
        trackList.setOnItemClickListener(this);
        registerForContextMenu(trackList);

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.welmerex.ValvoTia.metachanged");
        // The receiver is registered only after the extras check has passed, and onDestroy
        // unregisters it.
        registerReceiver(metaChangedReceiver, filter);

        // The screen starts in the permission state, and refreshTracks swaps these visibilities.
        trackList.setVisibility(View.GONE);
        findViewById(R.id.permission).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        position -= trackList.getHeaderViewsCount();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.popup_track, menu);
        Cursor cursor = (Cursor) adapter.getItem(position);
        menu.setHeaderTitle(cursor.getString(1));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppUtils.unregisterReceiver(this, metaChangedReceiver);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        Intent intent;

        int pos = position - trackList.getHeaderViewsCount();
        AudioFxUtils.playFromCursor((Cursor) adapter.getItem(pos), pos);

        intent = AppUtils.nowPlayingIntent(this);
        startActivity(intent);
    }

    @Override
    protected void refreshTracks()
    {
        super.refreshTracks();
        // Reverses the visibilities set in onCreate.
        trackList.setVisibility(View.VISIBLE);
        findViewById(R.id.permission).setVisibility(View.GONE);

        // initLoader reuses an existing loader with this id instead of restarting it, so repeated
        // refreshes do not requery.
        LoaderManager.getInstance(this).initLoader(AUDIO_LOADER_ID, null, this);
        observeUri(Media.EXTERNAL_CONTENT_URI, AUDIO_LOADER_ID);

        // The theme attribute is resolved to a drawable id and decoded into the fallback artwork
        // for the request below.
        Bitmap defaultArtwork = BitmapFactory.decodeResource(getResources(),
                AppUtils.resolveAttribute(this, R.attr.mediaArtworkThumbnailDrawable));
        e.c.a.b.a.d.a.d_2 loader = LyricsManager.getInstance().newImageRequest();
        loader.a(albumId);
        loader.c();
        loader.a(defaultArtwork);
        loader.a((ImageView) findViewById(R.id.media_artwork));
        loader.d();
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        String sort;
        // From Android 10 the track value is cast so the order is numeric, for example 2 before
        // 10, rather than compared as text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            sort = "CAST(" + TRACK + " AS INTEGER) ASC";
        else
            sort = TRACK;
        // Selects only rows with a non-empty title that are flagged as music and belong to this
        // album. albumId is bound as a selection argument rather than joined into the SQL text.
        CursorLoader loader = new CursorLoader(this,
                Media.EXTERNAL_CONTENT_URI,
                TRACK_PROJECTION,
                TITLE + " != ''" + " AND " +
                IS_MUSIC + "=1" + " AND " +
                ALBUM_ID + "=?",
                new String[] { String.valueOf(albumId) },
                sort);
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data)
    {
        // The empty view is attached on the first load only, so it cannot appear while the list is
        // still loading.
        if (CursorChecks.isNull(trackList.getEmptyView()))
        {
            trackList.setEmptyView(emptyView);
        }
        // swapCursor does not close the old cursor, because the loader owns and closes its
        // cursors.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader)
    {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onSettingsDialogConfirmed(final String tag)
    {
        // Only the write-settings prompt is handled here. Confirming it opens the system screen
        // for this package, which exists from API 23.
        if ("system_write_settings".equals(tag))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                IntentUtils.startActivity(this, intent);
            }
        }
    }

    @Override
    public void onSettingsDialogCancelled(final String tag)
    {
    }
}
