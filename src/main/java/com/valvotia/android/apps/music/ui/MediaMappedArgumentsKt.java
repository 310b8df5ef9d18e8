package com.valvotia.android.apps.music.ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.media3.common.c_2;

import ka.u_2;

import la.o_2;

import xa.n_2;

public abstract class MediaMappedArgumentsKt {
    /**
     * Turns each album into one Bundle and copies the result into the list stored under "albums".
     * The order of the input is kept in both passes.
     */
    public static final MediaPlaylistEditDialog newAlbumsFragment(MediaPlaylistEditDialog.Companion companion, List<c_2> albums) {
        n_2.f(companion, "<this>");
        n_2.f(albums, "albums");
        MediaPlaylistEditDialog fragment = new MediaPlaylistEditDialog();
        Bundle args = new Bundle();
        ArrayList<Bundle> albumsArray = new ArrayList<>(albums.size());
        Iterable<c_2> items = albums;
        // First pass builds the mapped Bundles.
        ArrayList<Bundle> mapped = new ArrayList<>(o_2.s(items, 10));
        for (c_2 item : items) {
            mapped.add(item.a());
        }
        // Second pass copies them one by one into the list that goes into the arguments.
        Iterator<Bundle> iterator = mapped.iterator();
        while (iterator.hasNext()) {
            albumsArray.add(iterator.next());
        }
        u_2 unit = u_2.a;
        args.putParcelableArrayList("albums", albumsArray);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same two-pass mapping as newAlbumsFragment, stored under "artists".
     */
    public static final MediaPlaylistEditDialog newArtistsFragment(MediaPlaylistEditDialog.Companion companion, List<c_2> artists) {
        n_2.f(companion, "<this>");
        n_2.f(artists, "artists");
        MediaPlaylistEditDialog fragment = new MediaPlaylistEditDialog();
        Bundle args = new Bundle();
        ArrayList<Bundle> artistsArray = new ArrayList<>(artists.size());
        Iterable<c_2> items = artists;
        ArrayList<Bundle> mapped = new ArrayList<>(o_2.s(items, 10));
        for (c_2 item : items) {
            mapped.add(item.a());
        }
        Iterator<Bundle> iterator = mapped.iterator();
        while (iterator.hasNext()) {
            artistsArray.add(iterator.next());
        }
        u_2 unit = u_2.a;
        args.putParcelableArrayList("artists", artistsArray);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same two-pass mapping as newAlbumsFragment, stored under "tracks".
     */
    public static final MediaPlaylistEditDialog newTracksFragment(MediaPlaylistEditDialog.Companion companion, List<c_2> tracks) {
        n_2.f(companion, "<this>");
        n_2.f(tracks, "tracks");
        MediaPlaylistEditDialog fragment = new MediaPlaylistEditDialog();
        Bundle args = new Bundle();
        ArrayList<Bundle> tracksArray = new ArrayList<>(tracks.size());
        Iterable<c_2> items = tracks;
        ArrayList<Bundle> mapped = new ArrayList<>(o_2.s(items, 10));
        for (c_2 item : items) {
            mapped.add(item.a());
        }
        Iterator<Bundle> iterator = mapped.iterator();
        while (iterator.hasNext()) {
            tracksArray.add(iterator.next());
        }
        u_2 unit = u_2.a;
        args.putParcelableArrayList("tracks", tracksArray);
        fragment.setArguments(args);
        return fragment;
    }
}
