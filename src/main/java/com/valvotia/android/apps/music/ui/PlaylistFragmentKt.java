/*
 * Builds a PlaylistRenameDialog whose arguments hold the given MediaItem, converted to a Bundle,
 * under "playlist"; the receiver argument is not read.
 */
package com.valvotia.android.apps.music.ui;

import android.os.Bundle;

import androidx.media3.common.MediaItem;

public abstract class PlaylistFragmentKt {
    public static final PlaylistRenameDialog newInstance(PlaylistRenameDialog.Companion receiver, MediaItem playlist) {
        PlaylistRenameDialog fragment = new PlaylistRenameDialog();
        Bundle args = new Bundle();
        args.putParcelable("playlist", playlist.toBundle());
        fragment.setArguments(args);
        return fragment;
    }
}
