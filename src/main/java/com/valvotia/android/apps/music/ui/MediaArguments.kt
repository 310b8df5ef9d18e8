package com.valvotia.android.apps.music.ui

import android.os.Bundle
import androidx.media3.common.MediaItem

/**
 * Turns each album into one Bundle, in input order, and stores the list under "albums". An
 * empty list stores an empty array.
 */
fun AddToPlaylistDialogFragment.Companion.newAlbumsFragment(albums: List<MediaItem>) =
    AddToPlaylistDialogFragment().apply {
        arguments = Bundle().apply {
            putParcelableArrayList("albums", albums.mapTo(ArrayList(albums.size)) { it.toBundle() })
        }
    }

/**
 * Same as newAlbumsFragment, but stores the list under "artists".
 */
fun AddToPlaylistDialogFragment.Companion.newArtistsFragment(artists: List<MediaItem>) =
    AddToPlaylistDialogFragment().apply {
        arguments = Bundle().apply {
            putParcelableArrayList("artists", artists.mapTo(ArrayList(artists.size)) { it.toBundle() })
        }
    }

/**
 * Same as newAlbumsFragment, but stores the list under "tracks".
 */
fun AddToPlaylistDialogFragment.Companion.newTracksFragment(tracks: List<MediaItem>) =
    AddToPlaylistDialogFragment().apply {
        arguments = Bundle().apply {
            putParcelableArrayList("tracks", tracks.mapTo(ArrayList(tracks.size)) { it.toBundle() })
        }
    }
