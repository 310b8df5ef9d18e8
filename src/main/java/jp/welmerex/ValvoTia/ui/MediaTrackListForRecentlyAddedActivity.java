/*
 * Lists music tracks added to external MediaStore storage within the last
 * RecentSettings.getRecentWeeks() weeks, sorted by title key. The list stays hidden behind a
 * permission view until onPermissionGranted shows it, starts the loader and registers a content
 * observer; the loaded cursor then goes to TrackListAdapter. Each row binds its title, artist and
 * album, duration and a now-playing marker, and asks LyricsIndicatorAdapter for a lyrics match
 * that sets the lyrics icon. A metachanged broadcast redraws the rows so the marker follows the
 * player. A tap plays from that row; the context menu plays, adds to a playlist, sets a ringtone
 * or deletes.
 */
package jp.welmerex.ValvoTia.ui;

import gesture.CursorChecks;
import timber.log.Timber;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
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

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.RecentSettings;
import jp.welmerex.ValvoTia.base.AlertDialogBuilder;
import jp.welmerex.ValvoTia.base.BaseActivity;
import jp.welmerex.ValvoTia.media.PlaybackController;
import jp.welmerex.ValvoTia.media.PlayerProvider;
import jp.welmerex.ValvoTia.model.LyricsMatch;
import jp.welmerex.ValvoTia.provider.contract.LyricsContract;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.AudioFxUtils;
import jp.welmerex.ValvoTia.util.BaseCursorAdapter;
import jp.welmerex.ValvoTia.util.IntentUtils;
import jp.welmerex.ValvoTia.util.LyricsQueries;

/**
 * 最近追加した楽曲一覧アクティビティ
 */
public final class MediaTrackListForRecentlyAddedActivity extends BaseActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AlertDialogBuilder.DialogCallback {
	/** 項目プロジェクション */
	private static final String[] PROJECTION = new String[] {
			MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION
		};

	/** データローダーID */
	private static final int LOADER_ID = AppUtils.nextLoaderId();

	/** 歌詞検索用プロジェクション */
	private static String[] LYRICS_PROJECTION = new String[] { "_id", "lyrics_found_by" };

	/** 一覧部品 */
	private ListView listView;

	/** 一覧に対するアダプター */
	private SimpleCursorAdapter adapter;

	/** データなし時に画面中央に表示する部品 */
	private View emptyView;

	/** 再生状態監視 */
	private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
		// Registered in onCreate and unregistered in onDestroy, so it lives for the whole
		// activity.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Redrawing reruns bindView, which compares each row's id with the player's current
			// track id again.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_track_list_in_recently_added);

		// タイトルの変更
		setTitle(R.string.playlist_recently_added);

		// 一覧に対するアダプターの作成と設定
		listView = (ListView) findViewById(android.R.id.list);
		// The empty view stays hidden and unattached until the first load, so "no data" cannot
		// flash before the query has run.
		emptyView = findViewById(android.R.id.empty);
		emptyView.setVisibility(View.GONE);

		adapter = new TrackListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// コンテキストメニューの登録
		registerForContextMenu(listView);

		// 再生状態の監視を開始
		IntentFilter s = new IntentFilter();
		// Only this action triggers the redraw.
		s.addAction("jp.welmerex.ValvoTia.metachanged");
		registerReceiver(metaChangedReceiver, s);

		// デフォルトでは非表示にしておく
		listView.setVisibility(View.GONE);
		// The permission view shows until onPermissionGranted swaps the two visibilities.
		findViewById(R.id.permission).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 再生状態の監視を終了
		unregisterReceiver(metaChangedReceiver);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu positions count header views but adapter rows do not; with one header, list
		// position 3 is adapter row 2.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - listView.getHeaderViewsCount();

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.popup_track, menu);

		// メニューのタイトルを指定する
		Cursor c = (Cursor) adapter.getItem(position);
		// Column 1 is TITLE, following the PROJECTION order.
		menu.setHeaderTitle(c.getString(1));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - listView.getHeaderViewsCount();
		Cursor c = (Cursor) adapter.getItem(position);
		// Column 0 is _ID, and every action below works on this single id.
		long id = c.getLong(0);
		switch (item.getItemId()) {
			case R.id.action_play:
				AudioFxUtils.playTracks(new long[] { id }, 0);
				startActivity(AppUtils.createPlayerIntent(this));
				return true;

			case R.id.action_add_to_playlist:
				// プレイリストに追加を表示
				SelectPlaylistDialog.newInstance(new long[] { id }).a(getSupportFragmentManager(), "select_playlist");
				return true;

			case R.id.action_set_ringtone:
				// Below API 23 there is no runtime write-settings check. On 23 and later, if
				// canWrite is false, a dialog asks for access and its positive click is handled in
				// onDialogPositiveClick.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
					AudioFxUtils.setRingtone(this, id);
				} else {
					showWriteSettingsDialog();
				}
				return true;

			case R.id.action_delete:
				DeleteTracksDialog
						.newInstance(new long[] { id }, getString(R.string.message_media_delete_track_file, c.getString(1)))
						.a(getSupportFragmentManager(), "delete_tracks");
				return true;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		position -= listView.getHeaderViewsCount();
		Cursor c = (Cursor) adapter.getItem(position);
		// Playback starts at this row's index within the loaded cursor.
		AudioFxUtils.playFromCursor(c, position);
		startActivity(AppUtils.createPlayerIntent(this));
	}

	@Override
	protected void onPermissionGranted() {
		super.onPermissionGranted();

		listView.setVisibility(View.VISIBLE);
		findViewById(R.id.permission).setVisibility(View.GONE);

		// データのロードを開始
		LoaderManager.getInstance(this).a(LOADER_ID, null, this);

		// メディア一覧DBのビュー監視開始
		registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, LOADER_ID);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// DATE_ADDED is compared in seconds, so the milliseconds are divided by 1000. A week is
		// 604800 seconds, so with 2 weeks the cutoff is now − 1,209,600.
		long now = System.currentTimeMillis() / 1000L;
		long from = now - (RecentSettings.getRecentWeeks() * 604800L);
		// This keeps music rows with a non-empty title, and the strict ">" drops a track added
		// exactly at the cutoff. The cutoff is a number, so it is concatenated directly with no
		// selection args.
		String selection = MediaStore.Audio.Media.TITLE + " != '' AND " + MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.DATE_ADDED + ">" + from;

		CursorLoader cursorLoader = new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, null, MediaStore.Audio.Media.TITLE_KEY);
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The empty view is attached only once, on the first result.
		if (CursorChecks.isNull(listView.getEmptyView())) {
			listView.setEmptyView(emptyView);
		}

		// The new cursor goes to the adapter, which rebinds every row.
		adapter.c(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null lets the adapter drop the cursor the loader is resetting.
		adapter.c(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDialogPositiveClick(String tag) {
		// The tag check limits this to the write-settings dialog, and the API guard is needed
		// because ACTION_MANAGE_WRITE_SETTINGS exists only from API 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "system_write_settings".equals(tag)) {
			// The "package:" URI opens this app's own entry on the write-settings screen.
			Intent in = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
			IntentUtils.startActivitySafely(this, in);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDialogNegativeClick(String tag) {
	}

	/**
	 * システム設定の書き込み許可を求めるダイアログを表示する
	 */
	private void showWriteSettingsDialog() {
		final AlertDialogBuilder.DialogBuilder builder = AlertDialogBuilder.newBuilder(this);
		builder.setTitle(R.string.title_system_write_settings_request);
		builder.setMessage(R.string.message_system_write_settings_request);
		builder.setPositiveButton(R.string.positive_system_write_settings_request);
		builder.setNegativeButton(R.string.negative_system_write_settings_request);
		// This tag must match the one checked in onDialogPositiveClick.
		builder.build().a(getSupportFragmentManager(), "system_write_settings");
	}

	/**
	 * リスト一覧View保持
	 */
	private static class TrackViewHolder {
		TextView titleView;
		TextView artistView;
		TextView durationView;
		ImageView nowPlayingIndicator;
		ImageView lyricsIndicator;
	}

	/**
	 * 楽曲一覧のアダプター
	 */
	private class TrackListAdapter extends SimpleCursorAdapter {
		/**
		 * The player is fetched once and queried in every bindView.
		 */
		private PlaybackController player = PlayerProvider.getPlayer();
		private LyricsIndicatorAdapter lyricsAdapter;
		
		TrackListAdapter(Context context) {
			// The from and to arrays are empty because bindView sets every view by hand. The
			// cursor is null until onLoadFinished supplies one.
			super(context, R.layout.list_item_media_track, null, new String[] {}, new int[] {}, 0);

			// 歌詞アダプター
			lyricsAdapter = new LyricsIndicatorAdapter(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TrackViewHolder viewHolder = (TrackViewHolder) view.getTag();

			// Column indices follow PROJECTION: 1 is the title, 2 the album and 3 the artist.
			String title = cursor.getString(1);
			String artist = cursor.getString(3);
			String album = cursor.getString(2);

			viewHolder.titleView.setText(title);
			viewHolder.artistView.setText(AppUtils.formatArtist(context, artist) + " - " + AppUtils.formatAlbum(context, album));
			// DURATION is in milliseconds, so 215000 becomes 215 seconds before formatting.
			viewHolder.durationView.setText(AppUtils.formatDuration(context, cursor.getLong(4) / 1000));

			// 再生中の場合は表示を出す
			if (cursor.getLong(0) == player.getCurrentTrackId()) {
				viewHolder.nowPlayingIndicator.setVisibility(View.VISIBLE);
			} else {
				viewHolder.nowPlayingIndicator.setVisibility(View.INVISIBLE);
			}

			// 歌詞インジケーターの表示を一旦非表示に
			viewHolder.lyricsIndicator.setVisibility(View.INVISIBLE);

			// 歌詞インジケーター更新
			this.lyricsAdapter.requestLyrics(LyricsContract.buildQueryUri(title, artist, album), view);
		}

		@Override
		public View b(Context context, Cursor cursor, ViewGroup parent) {
			// The holder is attached once here, so bindView can cast getTag() without looking up
			// views again.
			View view = super.b(context, cursor, parent);
			TrackViewHolder viewHolder = new TrackViewHolder();
			viewHolder.titleView = (TextView) view.findViewById(R.id.line1);
			viewHolder.artistView = (TextView) view.findViewById(R.id.line2);
			viewHolder.durationView = (TextView) view.findViewById(R.id.media_duration);
			viewHolder.nowPlayingIndicator = (ImageView) view.findViewById(R.id.media_now_playing_indicator);
			viewHolder.lyricsIndicator = (ImageView) view.findViewById(R.id.lyrics_indicator);
			view.setTag(viewHolder);
			return view;
		}
	}

	/**
	 * 歌詞インジケーター用アダプター
	 */
	private class LyricsIndicatorAdapter extends BaseCursorAdapter {
		private Context context;
		private int foundByAppIcon;
		private int foundByUserIcon;

		LyricsIndicatorAdapter(Context context) {
			super(context, LyricsContract.CONTENT_URI);
			this.context = context;

			// Theme attributes are resolved to drawable ids once, at construction.
			this.foundByAppIcon = AppUtils.getThemeResourceId(context, R.attr.lyricsFoundByAppIconDrawable);
			this.foundByUserIcon = AppUtils.getThemeResourceId(context, R.attr.lyricsFoundByUserIconDrawable);
		}

		@Override
		protected Cursor queryLyrics(Object queryString, View view) {
			// LYRICS_PROJECTION puts lyrics_found_by in column 1, which bindLyrics reads.
			return LyricsQueries.query(this.context, (String) queryString, LYRICS_PROJECTION);
		}

		@Override
		protected void bindLyrics(Cursor cursor, View view) {
			TrackViewHolder viewHolder = (TrackViewHolder) view.getTag();

			// カーソルにデータあり＋行取得成功の場合のみ取得値を使う
			LyricsMatch match = CursorChecks.isNotNull(cursor) && cursor.moveToFirst()
					? LyricsMatch.fromValue(cursor.getInt(1)) : LyricsMatch.NOT_FOUND;
			// The match comes from a row only when the cursor is non-null and moveToFirst
			// succeeds; otherwise it is NOT_FOUND. NOT_FOUND and any other value fall to default,
			// which leaves the icon hidden as bindView set it.
			switch (match) {
				case USER:
					viewHolder.lyricsIndicator.setImageResource(foundByUserIcon);
					viewHolder.lyricsIndicator.setVisibility(View.VISIBLE);
					break;
				case APP:
					// アプリが見つけたものを表示
					viewHolder.lyricsIndicator.setImageResource(foundByAppIcon);
					viewHolder.lyricsIndicator.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}

		/**
		 * CursorAdapterの内容変更通知機構の拡張
		 */
		@Override
		protected void onContentChanged() {
			// テーブル内容の変更を一覧に通知する
			Timber.d("onChanged()");
			// This notifies the outer track adapter, not this one, so every row rebinds and asks
			// for lyrics again.
			adapter.notifyDataSetChanged();
		}
	}
}
