/*
 * Shows every MediaStore track flagged as music, sorted by title and grouped under sticky
 * alphabetical headers. Each row marks the track now playing and shows an icon for tracks that
 * have lyrics stored. After permission is granted, the loader result goes through
 * TrackAdapter.swapCursor, which also re-points the alphabet indexer behind the section headers.
 * Each bound row asks LyricsSourceAdapter to look up lyrics by a title, artist and album key, and
 * that result sets the row's indicator. A metadata broadcast and lyrics changes both call
 * notifyDataSetChanged so rows rebind, and the ringtone action goes through a dialog whose tag
 * links it to onDialogPositiveClick.
 */
package jp.welmerex.ValvoTia.ui;

import gesture.CursorChecks;
import timber.log.Timber;
import static android.provider.BaseColumns._ID;
import static android.provider.MediaStore.Audio.AudioColumns.ALBUM;
import static android.provider.MediaStore.Audio.AudioColumns.ARTIST;
import static android.provider.MediaStore.Audio.AudioColumns.DURATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_MUSIC;
import static android.provider.MediaStore.Audio.AudioColumns.TITLE;
import static android.provider.MediaStore.Audio.AudioColumns.TITLE_KEY;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.app.AlertDialogBuilder;
import jp.welmerex.ValvoTia.app.AlertDialogBuilder.DialogCallback;
import jp.welmerex.ValvoTia.app.BaseActivity;
import jp.welmerex.ValvoTia.media.PlaybackController;
import jp.welmerex.ValvoTia.media.PlayerProvider;
import jp.welmerex.ValvoTia.model.LyricsMatch;
import jp.welmerex.ValvoTia.provider.lyrics.LyricsContract;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.AudioFxUtils;
import jp.welmerex.ValvoTia.util.BaseCursorAdapter;
import jp.welmerex.ValvoTia.util.IntentUtils;
import jp.welmerex.ValvoTia.util.LyricsQueries;
import jp.welmerex.ValvoTia.widget.SectionAlphabetIndexer;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class MediaTrackListActivity extends BaseActivity
    implements LoaderCallbacks<Cursor>, OnItemClickListener,
        DialogCallback {

    private static final int TRACK_LOADER_ID = AppUtils.nextLoaderId();

    /**
     * Column indices used throughout are 0 id, 1 title, 2 album, 3 artist and 4 duration; album
     * comes before artist.
     */
    private static final String[] TRACK_PROJECTION = { _ID, TITLE, ALBUM,
        ARTIST, DURATION };
    /**
     * Column 1 holds the value that bindResult decodes with LyricsMatch.fromValue.
     */
    private static String[] LYRICS_PROJECTION = {_ID, "lyrics_found_by"};

    private StickyListHeadersListView listView;
    private TrackAdapter adapter;
    private View emptyView;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Header views are subtracted because the menu position counts them but the adapter does
        // not.
        int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position
            - listView.getHeaderViewsCount();

        Cursor cursor = (Cursor) adapter.getItem(position);
        // Every action here works on a one-element id array, so helpers that take id arrays serve
        // a single track.
        long[] ids = new long[] { cursor.getLong(0) };

        switch (item.getItemId()) {
        case R.id.action_play:
            AudioFxUtils.playTracks(ids, 0);
            startActivity(AppUtils.newPlayerIntent(this));
            return true;

        case R.id.action_set_ringtone:
            // From Android 6.0 the ringtone can be set only with the write-settings grant. Without
            // it the user is shown a request dialog instead, and the ringtone is not set on this
            // tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(this)) {
                showWriteSettingsDialog();
            } else {
                AudioFxUtils.setRingtone(this, ids[0]);
            }
            return true;

        case R.id.action_add_to_playlist:
            SelectPlaylistDialog.newInstance(ids).show(getSupportFragmentManager(), "select_playlist");
            return true;

        case R.id.action_delete:
            // The confirmation message is formatted with the track title from column 1.
            DeleteTracksDialog.newInstance(ids,
                getString(R.string.message_media_delete_track_file,
                    cursor.getString(1))).show(getSupportFragmentManager(), "delete_tracks");
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_track_list);
        AppUtils.setupTabMenu(this, R.id.tab_menu, 2);
        setTitle(R.string.title_tab_tracks);

        listView = (StickyListHeadersListView) findViewById(android.R.id.list);

        emptyView = findViewById(android.R.id.empty);
        emptyView.setVisibility(View.GONE);

        adapter = new TrackAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);

        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.welmerex.ValvoTia.metachanged");
        // The receiver is registered here and unregistered only in onDestroy, so rows refresh on
        // metadata broadcasts for the activity's whole lifetime, including while it is stopped.
        registerReceiver(metadataReceiver, filter);

        listView.setVisibility(View.GONE);
        findViewById(R.id.permission).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        int position = ((AdapterContextMenuInfo) menuInfo).position
            - listView.getHeaderViewsCount();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.popup_track, menu);
        menu.setHeaderTitle(((Cursor) adapter.getItem(position)).getString(1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.unregisterReceiverSafely(this, metadataReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
        long id) {
        position -= listView.getHeaderViewsCount();

        Cursor cursor = (Cursor) adapter.getItem(position);
        // The whole result cursor is passed with the tapped index, whereas the context-menu play
        // action passes a single id.
        AudioFxUtils.playCursor(cursor, position);
        startActivity(AppUtils.newPlayerIntent(this));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        AppUtils.updateTabMenu(this, R.id.tab_menu);
    }

    @Override
    protected void onPermissionGranted() {
        super.onPermissionGranted();
        // Unlike the hidden state set in onCreate, the list is shown here and the query starts.
        // observeContentUri ties media changes to the same loader id.
        listView.setVisibility(View.VISIBLE);
        findViewById(R.id.permission).setVisibility(View.GONE);
        LoaderManager.getInstance(this).initLoader(TRACK_LOADER_ID, null, this);
        observeContentUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            TRACK_LOADER_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle parameters) {
        // Only rows flagged as music with a non-empty title are listed. They are ordered by the
        // title sort key, so titles with the same first letter stay together for the indexer.
        return new CursorLoader(this,
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_PROJECTION,
            TITLE + " != '' AND " + IS_MUSIC + "=1", null, TITLE_KEY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The empty view is attached on the first finished load, so it does not appear before any
        // data has arrived.
        if (CursorChecks.isNull(listView.getEmptyView())) {
            listView.setEmptyView(emptyView);
        }
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onDialogPositiveClick(String tag) {
        // Only the dialog tagged system_write_settings acts here. The tag must match the one used
        // in showWriteSettingsDialog, and the intent opens the write-settings screen for this
        // app's own package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && "system_write_settings".equals(tag)) {
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(
                Uri.parse("package:" + MediaTrackListActivity.this.getPackageName()));
            IntentUtils.startActivitySafely(this, intent);
        }
    }

    /**
     * Declining needs no action; the ringtone stays unset.
     */
    @Override
    public void onDialogNegativeClick(String tag) {
    }

    private void showWriteSettingsDialog() {
        AlertDialogBuilder.DialogBuilder builder = AlertDialogBuilder.newBuilder(this);
        builder.setTitle(R.string.title_system_write_settings_request);
        builder.setMessage(R.string.message_system_write_settings_request);
        builder.setPositiveButton(R.string.positive_system_write_settings_request);
        builder.setNegativeButton(R.string.negative_system_write_settings_request);

        builder.build().show(getSupportFragmentManager(), "system_write_settings");
    }

    private class TrackAdapter extends SimpleCursorAdapter implements StickyListHeadersAdapter, SectionIndexer {

        private final LayoutInflater inflater;
        private AlphabetIndexer indexer;
        private Object[] sections;
        /**
         * The controller is fetched once when the adapter is built and asked for the playing audio
         * id on every bind.
         */
        private PlaybackController playerState = PlayerProvider.getController();
        private LyricsSourceAdapter lyricsAdapter;

        TrackAdapter(Context context) {
            super(context, R.layout.list_item_media_track, null, new String[0],
                new int[0], 0);
            this.inflater = LayoutInflater.from(context);
            lyricsAdapter = new LyricsSourceAdapter(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TrackViewHolder holder = (TrackViewHolder) view.getTag();
            String title = cursor.getString(1);
            String artist = cursor.getString(3);
            String album = cursor.getString(2);
            holder.title.setText(title);
            holder.subtitle.setText(AppUtils.formatArtist(context, artist) + " - " +
                AppUtils.formatAlbum(context, album));
            holder.duration.setText(
                AppUtils.formatDuration(context, cursor.getLong(4) / 1000));

            // Only the row whose id equals the controller's current audio id shows the marker.
            // INVISIBLE rather than GONE keeps the row layout unchanged.
            if (cursor.getLong(0) == playerState.getAudioId()) {
                holder.nowPlayingIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.nowPlayingIndicator.setVisibility(View.INVISIBLE);
            }

            // A recycled row may still show the previous track's icon, and bindResult only ever
            // makes the indicator visible, so it is hidden before each lookup.
            holder.lyricsIndicator.setVisibility(View.INVISIBLE);
            lyricsAdapter.load(
                LyricsContract.buildTrackKey(title, artist, album), view);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            TrackViewHolder holder = new TrackViewHolder();
            holder.title = (TextView) view.findViewById(R.id.line1);
            holder.subtitle = (TextView) view.findViewById(R.id.line2);
            holder.duration = (TextView) view.findViewById(
                R.id.media_duration);
            holder.nowPlayingIndicator = (ImageView) view.findViewById(
                R.id.media_now_playing_indicator);
            holder.lyricsIndicator = (ImageView) view.findViewById(
                R.id.lyrics_indicator);
            view.setTag(holder);

            return view;
        }

        @Override
        public Cursor swapCursor(Cursor c) {
            // The indexer is built on the first swap and re-pointed at each later cursor. It
            // groups rows by the first character of the title in column 1 into 27 sections, "#"
            // followed by A to Z.
            if (indexer == null) {
                indexer = new SectionAlphabetIndexer(c, 1,
                    "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            } else {
                indexer.setCursor(c);
            }
            // Sections are cached here so getHeaderId and getHeaderView can turn a section index
            // into its label.
            sections = indexer.getSections();

            return super.swapCursor(c);
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return indexer.getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            return indexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return indexer.getSections();
        }

        @Override
        public long getHeaderId(int position) {
            // Rows in the same section share a header id, so the sticky list draws one header per
            // letter. For example, every row in the B section returns the hash of "B".
            return sections[getSectionForPosition(position)].hashCode();
        }

        @Override
        public View getHeaderView(int position, View view, ViewGroup parent) {
            // A header view is inflated only when none is offered for reuse, and reused views
            // already carry their holder.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_media_index_header,
                    parent, false);

                IndexHeaderViewHolder holder = new IndexHeaderViewHolder();
                holder.index = (TextView) view.findViewById(R.id.index);
                view.setTag(holder);
            }

            IndexHeaderViewHolder holder = (IndexHeaderViewHolder) view.getTag();
            holder.index.setText(
                String.valueOf(sections[getSectionForPosition(position)]));

            return view;
        }
    }

    private class LyricsSourceAdapter extends BaseCursorAdapter {
        private int appIconRes;
        private int userIconRes;
        private Context context;

        LyricsSourceAdapter(Context context) {
            super(context, LyricsContract.CONTENT_URI);
            this.context = context;
            // Both found-by icons are resolved once from theme attributes; the base adapter is
            // given the lyrics content URI.
            appIconRes = AppUtils.getAttributeResourceId(context,
                R.attr.lyricsFoundByAppIconDrawable);
            userIconRes = AppUtils.getAttributeResourceId(context,
                R.attr.lyricsFoundByUserIconDrawable);
        }

        @Override
        protected Cursor query(Object request, View view) {
            // The request is the track key built in bindView, and only the id and found-by columns
            // are fetched.
            return LyricsQueries.query(context, (String) request, LYRICS_PROJECTION);
        }

        @Override
        protected void bindResult(Cursor response, View view) {
            LyricsMatch match = LyricsMatch.NOT_FOUND;
            // A null or empty result counts as not found, leaving the indicator hidden as bindView
            // set it.
            if (CursorChecks.isNotNull(response) && response.moveToFirst()) {
                match = LyricsMatch.fromValue(response.getInt(1));
            }
            TrackViewHolder holder = (TrackViewHolder) view.getTag();
            // USER and APP each show their own icon; any other match leaves the indicator
            // untouched.
            switch (match) {
            case USER:
                holder.lyricsIndicator.setImageResource(userIconRes);
                holder.lyricsIndicator.setVisibility(View.VISIBLE);
                break;
            case APP:
                holder.lyricsIndicator.setImageResource(appIconRes);
                holder.lyricsIndicator.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        }

        @Override
        protected void onChanged() {
            Timber.d("onChanged()");
            // Rebinds every visible row so lyrics indicators reflect the changed lyrics data.
            adapter.notifyDataSetChanged();
        }
    }

    private BroadcastReceiver metadataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any metachanged broadcast rebinds visible rows so the now-playing marker follows the
            // current track.
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Stored in each row's tag and read both by TrackAdapter.bindView and by
     * LyricsSourceAdapter.bindResult from the view passed to the lookup.
     */
    private static class TrackViewHolder {

        TextView title;
        TextView subtitle;
        TextView duration;
        ImageView nowPlayingIndicator;
        ImageView lyricsIndicator;
    }

    private static class IndexHeaderViewHolder {

        TextView index;
    }
}
