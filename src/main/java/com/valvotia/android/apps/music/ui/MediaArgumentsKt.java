package com.valvotia.android.apps.music.ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.c_2;

import ka.u_2;

import xa.n_2;

public abstract class MediaArgumentsKt {
    /**
     * Turns each album into one Bundle, in input order, and stores the list under "albums". An
     * empty list stores an empty array.
     */
    public static final AddToPlaylistDialogFragment newAlbumsFragment(AddToPlaylistDialogFragment.Companion companion, List<c_2> albums) {
        n_2.f(companion, "<this>");
        n_2.f(albums, "albums");
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle();
        // Sized to the input so it does not grow while filling.
        ArrayList<Bundle> albumArgs = new ArrayList<>(albums.size());
        for (c_2 album : albums) {
            albumArgs.add(album.a());
        }
        u_2 unit = u_2.a;
        args.putParcelableArrayList("albums", albumArgs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newAlbumsFragment, but stores the list under "artists".
     */
    public static final AddToPlaylistDialogFragment newArtistsFragment(AddToPlaylistDialogFragment.Companion companion, List<c_2> artists) {
        n_2.f(companion, "<this>");
        n_2.f(artists, "artists");
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle();
        ArrayList<Bundle> artistArgs = new ArrayList<>(artists.size());
        for (c_2 artist : artists) {
            artistArgs.add(artist.a());
        }
        u_2 unit = u_2.a;
        args.putParcelableArrayList("artists", artistArgs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newAlbumsFragment, but stores the list under "tracks".
     */
    public static final AddToPlaylistDialogFragment newTracksFragment(AddToPlaylistDialogFragment.Companion companion, List<c_2> tracks) {
        n_2.f(companion, "<this>");
        n_2.f(tracks, "tracks");
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle();
        ArrayList<Bundle> trackArgs = new ArrayList<>(tracks.size());
        for (c_2 track : tracks) {
            trackArgs.add(track.a());
        }
        u_2 unit = u_2.a;
        args.putParcelableArrayList("tracks", trackArgs);
        fragment.setArguments(args);
        return fragment;
    }
}
