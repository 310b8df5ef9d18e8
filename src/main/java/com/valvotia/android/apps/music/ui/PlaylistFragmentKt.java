package com.valvotia.android.apps.music.ui;

import android.os.Bundle;

public abstract class PlaylistFragmentKt {
    public static final PlaylistFragment newInstance(PlaylistFragment.Playlist receiver, androidx.media3.common.c_2 playlist) {
        PlaylistFragment fragment = new PlaylistFragment();
        // Stores the playlist value under "playlist" in the arguments, so it is kept when the
        // fragment is recreated.
        Bundle args = new Bundle();
        args.putParcelable("playlist", playlist.a());
        fragment.setArguments(args);
        return fragment;
    }
}
