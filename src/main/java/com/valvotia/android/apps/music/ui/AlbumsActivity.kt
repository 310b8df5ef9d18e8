/*
 * Shows the device's albums in a sticky-header list fed by the view model's album flow, and lets
 * the user open, play, queue into a playlist or delete an album. onCreate shows only the
 * permission view, hiding both the list and the empty view. Once onPermissionGranted runs, it
 * hides that view and starts collecting load states. Each successful index decides whether the
 * list or the empty view shows, then goes into the adapter, after which any saved scroll state is
 * applied once. Play and delete report back through result callbacks, and a broadcast receiver,
 * paired between onCreate and onDestroy, redraws rows when the metachanged action arrives.
 */
package com.valvotia.android.apps.music.ui

import app.album.AlbumsAdapter
import app.album.AlbumsViewModel
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.icu.text.AlphabeticIndex
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.ui.AppBaseMediaActivity
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import logging.Logger
import app.media.MediaUtils.albumOrUnknown
import app.media.MediaUtils.createPlaybackIntent
import app.media.handleRecoverableError
import app.media.MediaUtils.refreshPlaybackTab
import app.media.MediaUtils.setupTabMenu
import app.media.MediaUtils.unregisterQuietly
import app.recovery.LoadState
import app.recovery.OperationFailure
import app.recovery.SuccessResult
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/**
 * Displays all albums.
 */
@SuppressLint("UnsafeOptInUsageError") class AlbumsActivity : AppBaseMediaActivity(), AdapterView.OnItemClickListener {
	private val viewModel: AlbumsViewModel by viewModels()

	/**
	 * Scroll state read from the saved bundle and held until the first index load applies it; it
	 * is cleared afterwards so later loads do not jump back.
	 */
	private var listViewState: Parcelable? = null

	private lateinit var listAdapter: AlbumsAdapter
	private lateinit var permissionView: View
	private lateinit var emptyView: View
	private lateinit var listView: StickyListHeadersListView
	/**
	 * Only redraws the existing rows; the index is not reloaded. It reads listAdapter, which
	 * onCreate assigns before registering this receiver.
	 */
	private val updateReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			listAdapter.notifyDataSetChanged()
		}
	}

	override fun onContextItemSelected(item: MenuItem): Boolean {
		// The cast holds because only listView is registered for context menus, and an AdapterView
		// supplies AdapterContextMenuInfo.
		val info = item.menuInfo as AdapterView.AdapterContextMenuInfo
		val album = listAdapter.getItem(info.position)
		return when (item.itemId) {
			R.id.action_play -> {
				playAlbum(album)
				true
			}
			
			R.id.action_add_to_playlist -> {
				addToPlaylist(album)
				true
			}
			
			R.id.action_delete -> {
				showDeleteConfirmation(album)
				true
			}
			
			else             -> false
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setTitle(R.string.title_tab_albums)
		setContentView(R.layout.activity_media_album_list)
		setupTabMenu(this, R.id.tab_menu, 1)

		permissionView = findViewById(R.id.permission)
		// Neither the list nor the empty view shows until the first successful load, so neither
		// appears before data exists.
		permissionView.visibility = View.VISIBLE

		emptyView = findViewById(android.R.id.empty)
		emptyView.visibility = View.GONE

		listView = findViewById(android.R.id.list)
		listView.visibility = View.GONE

		listAdapter = AlbumsAdapter(this, lifecycleScope)
		listView.adapter = listAdapter
		listView.setOnItemClickListener(this)
		registerForContextMenu(listView)

		val intentFilter = IntentFilter()
		intentFilter.addAction("com.valvotia.android.apps.music.metachanged")
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		registerReceiver(updateReceiver, intentFilter)

		// Only stored here; updateEmptyState applies it once the adapter holds data.
		savedInstanceState?.let {
			listViewState = it.getParcelable("list_view_state")
		}
	}

	override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo) {
		menuInflater.inflate(R.menu.popup_album, menu)
		val info = menuInfo as AdapterView.AdapterContextMenuInfo
		val album = listAdapter.getItem(info.position)
		val albumName = album.mediaMetadata.title
		// The title may be null, so albumOrUnknown receives either its string or null.
		menu.setHeaderTitle(albumOrUnknown(this, albumName?.toString()))
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.search, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onDestroy() {
		super.onDestroy()
		unregisterQuietly(this, updateReceiver)
	}

	override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		openAlbumTracks(listAdapter.getItem(position))
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == R.id.action_search) {
			openSearch()
			true
		} else {
			super.onOptionsItemSelected(item)
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		// If the restored state has not been applied yet, for example after a rotation before the
		// index loaded, it is saved again. This keeps the list's current, still-empty state from
		// replacing it.
		outState.putParcelable("list_view_state", listViewState ?: listView.onSaveInstanceState())
		super.onSaveInstanceState(outState)
	}

	override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
		super.onServiceConnected(name, service)
		refreshPlaybackTab(this, R.id.tab_menu)
	}
	
	override fun onPermissionGranted() {
		super.onPermissionGranted()
		permissionView.visibility = View.GONE
		// Albums are observed only after permission; launchWhenStarted suspends collection while
		// the activity is below the started state.
		observeIndex()
	}
	
	private fun addToPlaylist(album: MediaItem) {
		val tag = "add_to_playlist"
		MediaArgumentsKt.newAlbumsFragment(AddToPlaylistDialogFragment.Companion, listOf(album)).show(supportFragmentManager, tag)
	}
	
	private fun deleteAlbum(album: MediaItem) {
		// Success shows a toast and failure goes to handleError; any other result is ignored.
		viewModel.deleteAlbum(album) { result ->
			when (result) {
				is SuccessResult -> showDeletedToast(album)
				is OperationFailure -> handleError(result.error)
				else -> Unit
			}
		}
	}

	private fun openAlbumTracks(album: MediaItem) {
		val i = Intent(this, AlbumTracksActivity::class.java)
		// The album travels to AlbumTracksActivity as a Bundle under the key "album".
		i.putExtra("album", album.toBundle())
		startActivity(i)
	}
	
	private fun playAlbum(album: MediaItem) {
		// On success the playback screen opens; a failure is only logged and the user stays here.
		viewModel.queueAlbum(album) { result ->
			when (result) {
				is SuccessResult -> onPlayed()
				is OperationFailure -> logError(result.error)
				else -> Unit
			}
		}
	}
	
	private fun onPlayed() {
		openPlayback()
	}
	
	private fun openPlayback() {
		startActivity(createPlaybackIntent(this))
	}
	
	private fun openSearch() {
		startActivity(Intent(this, SearchActivity::class.java))
	}
	
	private fun showDeletedToast(album: MediaItem) {
		val albumName = album.mediaMetadata.title
		val toastText = getString(R.string.message_media_deleted, albumOrUnknown(this, albumName?.toString()))
		Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show()
	}
	
	private fun showDeleteConfirmation(album: MediaItem) {
		val albumName = album.mediaMetadata.title
		val msg = getString(R.string.message_media_delete_album_files, albumOrUnknown(this, albumName?.toString()))
		// Deletion runs only from the positive button; cancel closes the dialog without doing
		// anything.
		AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(R.string.action_delete) { _: DialogInterface?, _: Int -> deleteAlbum(album) }
			.setNegativeButton(android.R.string.cancel) { _: DialogInterface?, _: Int -> }
			.create()
			.show()
	}

	private fun observeIndex() {
		this.lifecycleScope.launchWhenStarted {
			// collectLatest cancels an unfinished handler when a newer state arrives; a Loading
			// state leaves the views as they are.
			viewModel.albumFlow.collectLatest { loadState ->
				when (loadState) {
					is LoadState.Loading -> onIndexLoading()
					is LoadState.Success -> updateEmptyState(loadState.data)
					is LoadState.Failure -> logIndexError(loadState)
				}
			}
		}
	}

	private fun onIndexLoading() {
	}

	private fun updateEmptyState(index: AlphabeticIndex<MediaItem>) {
		// With recordCount 0 the empty view shows and the list hides; with 12 records the list
		// shows and the empty view hides.
		val isEmpty = index.recordCount == 0
		emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
		listView.visibility = if (isEmpty) View.GONE else View.VISIBLE
		// Restoring inside the completion callback puts the scroll position onto a list that
		// already has rows. Nulling it afterwards makes only the first load restore.
		listAdapter.loadIndex(index) {
			listViewState?.let {
				listView.onRestoreInstanceState(it)
			}
			listViewState = null
		}
	}

	private fun handleError(error: Throwable) {
		// Gets the error, a supplier for this activity and two fallbacks, and both fallbacks only
		// log the error.
		handleRecoverableError(
			error,
			{ this },
			{ logError(error) },
			{ logError(error) }
		)
	}

	private fun logIndexError(loadState: LoadState.Failure) {
		logError(loadState.error)
	}

	private fun logError(error: Throwable) {
		// Every failure path in this activity, whether play, delete or index loading, ends in this
		// log call.
		Logger.v(error)
	}
}
