package com.valvotia.android.apps.music.ui

import android.os.Bundle
import androidx.media3.common.MediaItem

fun PlaylistRenameDialog.Companion.newInstance(playlist: MediaItem) =
    PlaylistRenameDialog().apply {
        // Stores the playlist value under "playlist" in the arguments, so it is kept when the
        // fragment is recreated.
        arguments = Bundle().apply { putParcelable("playlist", playlist.toBundle()) }
    }
