package com.valvotia.android.apps.music.ui

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.view.ContextMenu
import android.widget.AdapterView
import androidx.media3.common.MediaItem
import app.album.LibraryHost
import app.mediastore.MediaStoreItemsKt
import org.robolectric.fakes.RoboMenuItem
import stubs.mediastore.MediaStoreStandIn

/** The host of the playlist and search tests: the library screens' host, and the playlists' rows. */
class PlaylistTestMedia {
    private val library = LibraryHost()
    val app: Application = library.app
    val media: MediaStoreStandIn = library.media

    /** Runs the main looper until the condition holds; the app's queries run on other threads. */
    fun waitUntil(condition: () -> Boolean) = library.await { condition() }

    fun playlistNames(): List<String> = column(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name", "name")

    /** The titles of a playlist's members in play order. */
    fun members(name: String): List<String> = column(
        MediaStore.Audio.Playlists.Members.getContentUri("external", media.playlistId(name)), "title", "play_order")

    /** A playlist of this app, as the app makes one. */
    fun createPlaylist(name: String, vararg titles: String): MediaItem {
        val uri = app.contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("name", name) })!!
        titles.forEachIndexed { order, title ->
            app.contentResolver.insert(Uri.withAppendedPath(uri, "members"), ContentValues().apply {
                put("audio_id", media.trackId(title))
                put("play_order", order)
            })
        }
        return playlist(name)
    }

    fun track(title: String): MediaItem =
        MediaItem.Builder().setMediaId(MediaStoreItemsKt.mediaIdFor("track", media.trackId(title))).build()

    fun album(name: String): MediaItem =
        MediaItem.Builder().setMediaId(MediaStoreItemsKt.mediaIdFor("album", media.albumId(name))).build()

    fun playlist(name: String): MediaItem =
        app.contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            MediaStoreItemsKt.getPlaylistProjection(), "name=?", arrayOf(name), null)!!.use {
            it.moveToFirst()
            MediaStoreItemsKt.playlistFromCursorItem(it)
        }

    private fun column(uri: android.net.Uri, column: String, order: String): List<String> =
        app.contentResolver.query(uri, arrayOf(column), null, null, order)!!.use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }

    companion object {
        /** A context-menu choice on a list row. */
        fun menuItem(id: Int, position: Int) = object : RoboMenuItem(id) {
            override fun getMenuInfo(): ContextMenu.ContextMenuInfo =
                AdapterView.AdapterContextMenuInfo(null, position, 0)
        }
    }
}
