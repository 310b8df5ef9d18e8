/*
 * Shows the members of one MediaStore playlist in play order, with per-row lyrics indicators, a
 * context menu and rows that can be reordered. The playlist id and name come from the launching
 * intent. The list stays hidden behind a permission view until refreshTracks starts the loader on
 * the playlist members URI and observes that URI. Each bound row asks PlaylistLyricsFoundByAdapter
 * for the lyrics record keyed by title, artist and album, and a lyrics change rebinds every row
 * through the shared adapter field. When a row is dropped in a new place, the adapter writes the
 * move back with Playlists.Members.moveItem.
 */
package jp.welmerex.ValvoTia.ui;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import gesture.CursorChecks;
import timber.log.Timber;
import static android.provider.MediaStore.Audio.Playlists.Members.ALBUM;
import static android.provider.MediaStore.Audio.Playlists.Members.ARTIST;
import static android.provider.MediaStore.Audio.Playlists.Members.AUDIO_ID;
import static android.provider.MediaStore.Audio.Playlists.Members.DURATION;
import static android.provider.MediaStore.Audio.Playlists.Members.PLAY_ORDER;
import static android.provider.MediaStore.Audio.Playlists.Members.TITLE;
import static android.provider.MediaStore.Audio.Playlists.Members._ID;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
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
import jp.welmerex.ValvoTia.model.LyricsMatch;
import jp.welmerex.ValvoTia.provider.LyricsContract;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.AudioFxUtils;
import jp.welmerex.ValvoTia.util.BaseCursorAdapter;
import jp.welmerex.ValvoTia.util.IntentUtils;
import jp.welmerex.ValvoTia.util.LyricsQueries;

public final class MediaTrackListForPlaylistActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AlertDialogBuilder.DialogCallback {

    // Loads the lyrics status of each row and shows the matching indicator.
    private class PlaylistLyricsFoundByAdapter extends BaseCursorAdapter
    {
        private Context context;

        /**
         * Drawable resource ids are resolved once from theme attributes so rows only set an id.
         */
        private int appIconResId;
        private int userIconResId;

        PlaylistLyricsFoundByAdapter(final Context context)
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
            // The holder was attached by PlaylistTrackAdapter.newView, so view must be a row
            // created there.
            PlaylistTrackViewHolder holder = (PlaylistTrackViewHolder) view.getTag();
            LyricsMatch match;
            // A null or empty cursor means there is no lyrics record. Otherwise column 1
            // (lyrics_found_by) of the first row picks the match kind.
            if (CursorChecks.isNotNull(cursor) && cursor.moveToFirst())
                match = LyricsMatch.fromValue(cursor.getInt(1));
            else
                match = LyricsMatch.NOT_FOUND;
            // NOT_FOUND hides the icon, and USER and APP show their own icons. Any other value
            // leaves the indicator invisible, as bindView set it.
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
            // Rebinds every row, which hides and reloads each lyrics indicator through bindView.
            adapter.notifyDataSetChanged();
        }
    }

    private class PlaylistTrackAdapter extends com.mobeta.android.dslv.g_2
    {
        private final Context context;
        /**
         * This is the playlist that moveItem reorders after a drop.
         */
        private final long playlistId;
        private PlaylistLyricsFoundByAdapter lyricsAdapter;

        PlaylistTrackAdapter(final Context context, final long playlistId)
        {
            // The adapter starts with no cursor and empty column mappings because bindView fills
            // every view itself.
            super(context, R.layout.list_item_media_track_in_playlist, null, new String[] { }, new int[] { }, 0);
            this.context = context;
            this.playlistId = playlistId;
            lyricsAdapter = new PlaylistLyricsFoundByAdapter(context);
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor)
        {
            PlaylistTrackViewHolder holder = (PlaylistTrackViewHolder) view.getTag();

            // Column indexes follow TRACK_PROJECTION: 0 member _ID, 1 AUDIO_ID, 2 TITLE, 3 ARTIST,
            // 4 ALBUM, 5 DURATION, 6 PLAY_ORDER.
            String title = cursor.getString(2);
            String artist = cursor.getString(3);
            String album = cursor.getString(4);
            holder.line1.setText(title);
            // The artist and album display names are joined as "Artist - Album".
            holder.line2.setText(AppUtils.artistDisplayName(context, artist) + " - " + AppUtils.albumDisplayName(context, album));
            // The millisecond duration is cut to whole seconds; for example 61500 becomes 61.
            holder.duration.setText(AppUtils.formatDuration(this.context, cursor.getLong(5) / 1000));
            // This list never shows the now-playing mark, so every row hides it.
            holder.nowPlayingIndicator.setVisibility(View.INVISIBLE);

            // The indicator is hidden before the lookup so a recycled row does not keep the
            // previous track's icon until onCursorLoaded runs.
            holder.lyricsIndicator.setVisibility(View.INVISIBLE);
            // Unlike the album screen, the lyrics key here uses each row's own album column.
            lyricsAdapter.load(LyricsContract.Lyrics.contentUri(title, artist, album), view);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
        {
            View v = super.b(context, cursor, parent);
            PlaylistTrackViewHolder holder = new PlaylistTrackViewHolder();
            holder.line1 = (TextView) v.findViewById(R.id.line1);
            holder.line2 = (TextView) v.findViewById(R.id.line2);
            holder.duration = (TextView) v.findViewById(R.id.media_duration);
            holder.nowPlayingIndicator = (ImageView) v.findViewById(R.id.media_now_playing_indicator);
            holder.lyricsIndicator = (ImageView) v.findViewById(R.id.lyrics_indicator);
            v.setTag(holder);
            return v;
        }

        @Override
        public void b(final int from, final int to)
        {
            super.b(from, to);
            Timber.d("drop from %s to %s", from, to);
            // By default the list positions are passed to moveItem unchanged.
            int oldIndex = from;
            int newIndex = to;
            // Below Jelly Bean the positions are translated through the cursor into the PLAY_ORDER
            // values (column 6) of the rows at from and to. For example, rows 1 and 3 with play
            // orders 2 and 5 make moveItem receive 2 and 5 instead of 1 and 3.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                Cursor cursor;

                cursor = a();
                cursor.moveToPosition(from);
                oldIndex = cursor.getInt(6);

                cursor.moveToPosition(to);
                newIndex = cursor.getInt(6);
            }
            Timber.d("move from %s to %s", oldIndex, newIndex);
            // Writes the reorder to MediaStore for the playlist this adapter was built with.
            Playlists.Members.moveItem(context.getContentResolver(),
                    playlistId, oldIndex, newIndex);
        }
    }

    private static class PlaylistTrackViewHolder
    {
        TextView line1;
        TextView line2;
        TextView duration;
        ImageView nowPlayingIndicator;
        ImageView lyricsIndicator;
    }

    /**
     * This column order fixes the indexes read by bindView, the drop handler and the context menu.
     * _ID is the member row and AUDIO_ID is the track.
     */
    private static final String[] TRACK_PROJECTION = new String[] {
            _ID,
            AUDIO_ID,
            TITLE,
            ARTIST,
            ALBUM,
            DURATION,
            PLAY_ORDER,
    };

    /**
     * One id is shared by initLoader and observeUri in refreshTracks.
     */
    private static final int PLAYLIST_LOADER_ID = AppUtils.generateId();

    /**
     * The generated id that onOptionsItemSelected compares menu items against.
     */
    private static final int DEBUG_MENU_ID = AppUtils.generateId();

    /**
     * Index 1 is read as the lyrics_found_by value in onCursorLoaded.
     */
    private static String[] LYRICS_PROJECTION = new String[] {
            "_id",
            "lyrics_found_by",
    };

    /**
     * Set by readPlaylistExtras. playlistId selects the members URI used for loading, observing,
     * moving and removing entries.
     */
    private long playlistId;
    private String playlistName;

    private ListView trackList;
    private View emptyView;
    private PlaylistTrackAdapter adapter;

    /**
     * Returns false, and onCreate then finishes, when the extras or the playlist id are missing. A
     * missing name leaves the title null.
     */
    private boolean readPlaylistExtras()
    {
        Bundle extras = getIntent().getExtras();
        if (extras == null)
            return false;
        if (!extras.containsKey("jp.welmerex.ValvoTia.extra.EXTRA_PLAYLIST_ID"))
            return false;
        playlistId = extras.getLong("jp.welmerex.ValvoTia.extra.EXTRA_PLAYLIST_ID");
        playlistName = extras.getString("jp.welmerex.ValvoTia.extra.EXTRA_PLAYLIST_NAME");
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
        // getItem moves the adapter's cursor to the pressed row, so the reads below refer to that
        // entry.
        final Cursor cursor = (Cursor) adapter.getItem(position);
        // Column 1 is the track's audio id, used to play, add, delete or set the ringtone. Column
        // 0 is the member row id, needed only to remove this entry from the playlist.
        final long id = cursor.getLong(1);
        final long memId = cursor.getLong(0);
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
            case R.id.action_remove_from_playlist:
                AudioFxUtils.removeFromPlaylist(this, playlistId, memId);
                return true;
            case R.id.action_add_to_playlist:
                SelectPlaylistDialogFragment.newInstance(new long[] { id }).a(g(), "select_playlist");
                return true;
            case R.id.action_delete:
            {
                String name = cursor.getString(2);
                String message = getString(R.string.message_media_delete_track_file, name);
                DeleteTracksDialogFragment.newInstance(new long[] { id }, message).a(g(), "delete_tracks");
                return true;
            }
            case R.id.action_set_ringtone:
                // From API 23 changing the ringtone needs the user-granted write-settings
                // permission. Without it the user is asked first, and this call does not set the
                // ringtone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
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
        boolean started = readPlaylistExtras();
        // Without a valid playlist the activity finishes before it inflates any layout.
        if (!started)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_media_track_list_in_playlist);
        setTitle(playlistName);

        trackList = (ListView) findViewById(android.R.id.list);

        emptyView = findViewById(android.R.id.empty);
        // The empty view stays hidden until onLoadFinished attaches it, so no empty message shows
        // before the first load.
        emptyView.setVisibility(View.GONE);

        adapter = new PlaylistTrackAdapter(this, playlistId);
        trackList.setAdapter(adapter);
        trackList.setOnItemClickListener(this);
        registerForContextMenu(trackList);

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
        inflater.inflate(R.menu.popup_playlist_track, menu);
        Cursor cursor = (Cursor) adapter.getItem(position);
        menu.setHeaderTitle(cursor.getString(2));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        Intent intent;

        // Converts the list position to an adapter row by removing the header count.
        int pos = position - trackList.getHeaderViewsCount();
        AudioFxUtils.playFromCursor((Cursor) adapter.getItem(pos), pos);

        intent = AppUtils.nowPlayingIntent(this);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Only the debug item is handled here, and it logs at debug level. All other items go to
        // the base class.
        if (item.getItemId() == DEBUG_MENU_ID)
        {
            Cursor cursor = adapter.a();
            Timber.d("%s", e.c.a.b.a.b.a.a(cursor));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void refreshTracks()
    {
        super.refreshTracks();
        trackList.setVisibility(View.VISIBLE);
        findViewById(R.id.permission).setVisibility(View.GONE);

        // initLoader reuses an existing loader with this id instead of restarting it.
        LoaderManager.getInstance(this).initLoader(PLAYLIST_LOADER_ID, null, this);
        // Observes the same members URI that the loader queries.
        observeUri(Playlists.Members.getContentUri("external", playlistId), PLAYLIST_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
    {
        // Queries the members URI of this playlist on external storage with no selection, sorted
        // by PLAY_ORDER so that list positions follow playlist order.
        CursorLoader loader = new CursorLoader(this,
                Playlists.Members.getContentUri("external", playlistId),
                TRACK_PROJECTION,
                null, null,
                PLAY_ORDER);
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
