package com.valvotia.android.apps.music.ui

import android.os.Bundle
import androidx.media3.common.MediaItem

/**
 * Turns each album into one Bundle and stores the list under "albums", keeping the input order.
 */
fun MediaPlaylistEditDialog.Companion.newAlbumsFragment(albums: List<MediaItem>) =
    MediaPlaylistEditDialog().apply {
        arguments = Bundle().apply {
            putParcelableArrayList("albums", ArrayList(albums.map { it.toBundle() }))
        }
    }

/**
 * Same mapping as newAlbumsFragment, stored under "artists".
 */
fun MediaPlaylistEditDialog.Companion.newArtistsFragment(artists: List<MediaItem>) =
    MediaPlaylistEditDialog().apply {
        arguments = Bundle().apply {
            putParcelableArrayList("artists", ArrayList(artists.map { it.toBundle() }))
        }
    }

/**
 * Same mapping as newAlbumsFragment, stored under "tracks".
 */
fun MediaPlaylistEditDialog.Companion.newTracksFragment(tracks: List<MediaItem>) =
    MediaPlaylistEditDialog().apply {
        arguments = Bundle().apply {
            putParcelableArrayList("tracks", ArrayList(tracks.map { it.toBundle() }))
        }
    }
