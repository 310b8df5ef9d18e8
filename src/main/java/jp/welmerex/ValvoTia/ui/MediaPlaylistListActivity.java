/*
 * Lists the device's audio playlists from MediaStore, with a recently-added entry (id -1) and,
 * when podcasts exist, a podcasts entry (id -3) placed before the real playlists. Nothing is
 * queried until onPermissionGranted starts the loader. onLoadFinished then hands each cursor to
 * PlaylistAdapter.swapCursor, which puts the pseudo rows in front through a MergeCursor. Tap
 * handling, the context menu and row binding all read the id from column 0 and the name from
 * column 1, and they branch on the -1 and -3 ids. Those two negative ids and the column order are
 * therefore a contract shared across the whole class.
 */
package jp.welmerex.ValvoTia.ui;

import gesture.CursorChecks;
import static android.provider.BaseColumns._ID;
import static android.provider.MediaStore.Audio.PlaylistsColumns.NAME;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.app.BaseActivity;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.AudioFxUtils;

public final class MediaPlaylistListActivity
    extends BaseActivity
    implements OnItemClickListener, LoaderCallbacks<Cursor> {

    private static final int PLAYLIST_LOADER_ID = AppUtils.nextLoaderId();

    /**
     * Column order matters: index 0 is the id and index 1 the name wherever a cursor is read. The
     * pseudo-row MatrixCursor reuses this array so merged rows line up with real ones.
     */
    private static final String[] PROJECTION = { _ID, NAME };

    private ListView listView;
    private PlaylistAdapter adapter;
    private View emptyView;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu-info position counts list header views while the adapter does not, so headers
        // are subtracted. With one header, a long press on list position 3 reads adapter row 2.
        int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position
            - listView.getHeaderViewsCount();

        // getItem returns the adapter's cursor moved to that row, so columns are read straight
        // from it.
        Cursor cursor = (Cursor) adapter.getItem(position);
        long playlistId = cursor.getLong(0);

        switch (item.getItemId()) {
        case R.id.action_play:
            // Pseudo entries have no MediaStore playlist behind them, so their track ids come from
            // dedicated queries. Every other id is treated as a real playlist.
            long[] list = null;
            if (playlistId == -1) {
                list = AudioFxUtils.getRecentlyAddedTrackIds(this);
            } else if (playlistId == -3){
                list = AudioFxUtils.getPodcastTrackIds(this);
            } else {
                list = AudioFxUtils.getPlaylistTrackIds(this, playlistId);
            }
            // Playback starts at index 0 of the collected id list.
            AudioFxUtils.playTracks(list, 0);
            startActivity(AppUtils.newPlayerIntent(this));
            return true;

        case R.id.action_rename_playlist:
            RenamePlaylistDialog.newInstance(playlistId, cursor.getString(1))
                .show(getSupportFragmentManager(), "rename_playlist");
            return true;

        case R.id.action_delete_playlist:
            AudioFxUtils.deletePlaylist(this, playlistId);
            return true;
        }

        // Returning false lets other menu handlers process items not matched above.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_playlist_list);
        AppUtils.setupTabMenu(this, R.id.tab_menu, 3);
        setTitle(R.string.title_tab_playlists);

        listView = (ListView) findViewById(android.R.id.list);

        emptyView = findViewById(android.R.id.empty);
        // The empty view, and further down the list, stay hidden and the permission view is shown
        // until onPermissionGranted runs, so no MediaStore query happens before access is granted.
        emptyView.setVisibility(View.GONE);

        adapter = new PlaylistAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        listView.setVisibility(View.GONE);
        findViewById(R.id.permission).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenuInfo menuInfo) {
        int position = ((AdapterContextMenuInfo) menuInfo).position
            - listView.getHeaderViewsCount();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.popup_playlist, menu);

        Cursor cursor = (Cursor) adapter.getItem(position);
        long id = cursor.getLong(0);
        // The recently-added and podcasts rows are not real playlists, so rename and delete are
        // hidden for them.
        if (id == -1 || id == -3) {
            menu.findItem(R.id.action_delete_playlist).setVisible(false);
            menu.findItem(R.id.action_rename_playlist).setVisible(false);
        }
        menu.setHeaderTitle(cursor.getString(1));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        position -= listView.getHeaderViewsCount();

        Cursor cursor = (Cursor) adapter.getItem(position);
        long playlistId = cursor.getLong(0);
        // Recently added opens its own track list. Any other id except -3 opens the playlist track
        // list with its id and name as extras, and a tap on the podcasts row starts no activity.
        if (playlistId == -1) {
            startActivity(new Intent(this,
                MediaTrackListForRecentlyAddedActivity.class));

        } else if (playlistId != -3) {
            startActivity(new Intent(this,
                MediaTrackListForPlaylistActivity.class).putExtra(
                    "jp.welmerex.ValvoTia.extra.EXTRA_PLAYLIST_ID", playlistId).putExtra(
                        "jp.welmerex.ValvoTia.extra.EXTRA_PLAYLIST_NAME", cursor.getString(1)));
        }

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        AppUtils.updateTabMenu(this, R.id.tab_menu);
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();

        findViewById(R.id.permission).setVisibility(View.GONE);

        // The loader is started here rather than in onCreate so the query runs only after
        // permission. observeContentUri ties playlist changes to the same loader id.
        LoaderManager.getInstance(this).initLoader(PLAYLIST_LOADER_ID, null, this);
        observeContentUri(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            PLAYLIST_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle parameters) {
        // Playlists with an empty name are excluded and the rest are sorted by name.
        return new CursorLoader(this,
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, PROJECTION,
            NAME + " != ''", null, NAME);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The empty view is attached on the first finished load, so it is not shown while the list
        // is still empty before any data arrives.
        if (CursorChecks.isNull(listView.getEmptyView())) {
            listView.setEmptyView(emptyView);
        }
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null drops the old cursor; swapCursor leaves null unwrapped.
        adapter.swapCursor(null);
    }

    private static class PlaylistAdapter extends SimpleCursorAdapter {

        private final Context context;
        /**
         * Both icon resources are resolved once from theme attributes, so bindView only sets ids.
         */
        private final int recentlyAddedIconRes;
        private final int defaultIconRes;

        PlaylistAdapter(Context context) {
            super(context, R.layout.list_item_media_playlist, null,
                new String[0], new int[0], 0);

            this.context = context;
            recentlyAddedIconRes = AppUtils.getAttributeResourceId(this.context,
                R.attr.mediaPlaylistThumbnailRecentlyAddedDrawable);
            defaultIconRes = AppUtils.getAttributeResourceId(this.context,
                R.attr.mediaPlaylistThumbnailDrawable);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            PlaylistViewHolder holder = (PlaylistViewHolder) view.getTag();
            long id = cursor.getLong(0);
            // Only the recently-added row gets its own icon; podcasts and real playlists share the
            // default one.
            if (id == -1) {
                holder.icon.setImageResource(recentlyAddedIconRes);
            } else {
                holder.icon.setImageResource(defaultIconRes);
            }
            holder.title.setText(cursor.getString(1));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            // The holder is kept in the view tag so bindView avoids repeated findViewById calls on
            // recycled rows.
            PlaylistViewHolder holder = new PlaylistViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.thumbnail);
            holder.title = (TextView) view.findViewById(R.id.media_playlist);
            view.setTag(holder);

            return view;
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // Prepend the "recently added" (-1) and, if any exist, "podcasts" (-3) entries
            if (CursorChecks.isNotNull(c) && !(c instanceof MergeCursor)) {
                // Reached only for a non-null cursor that is not already merged, so swapping the
                // merged cursor again does not add the pseudo rows twice. The podcast count is
                // queried again on each such swap.
                MatrixCursor pseudoTracks = new MatrixCursor(PROJECTION);
                pseudoTracks.addRow(new Object[] { (long) -1,
                    context.getString(R.string.playlist_recently_added) });
                if (AudioFxUtils.getPodcastCount(context) > 0) {
                    pseudoTracks.addRow(new Object[] { (long) -3,
                        context.getString(R.string.playlist_podcasts) });
                }
                // Pseudo rows come first, so with podcasts present the first real playlist sits at
                // adapter position 2.
                c = new MergeCursor(new Cursor[] { pseudoTracks, c });
            }
            return super.swapCursor(c);
        }
    }

    private static class PlaylistViewHolder {

        ImageView icon;
        TextView title;
    }
}
