/*
 * Builds an AddToPlaylistDialogFragment whose arguments carry a list of media items, each
 * converted with MediaItem.toBundle. The list is stored under "albums", "artists" or "tracks"
 * depending on the factory used. The three factories differ only in that key, which the receiving
 * fragment must read back.
 */
package com.valvotia.android.apps.music.ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.MediaItem;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

public abstract class MediaArgumentsKt {
    /**
     * The companion is only the Kotlin extension receiver and is otherwise unused.
     * checkNotNullParameter throws if it or the list is null, and an empty list yields an empty
     * array under the key.
     */
    public static final AddToPlaylistDialogFragment newAlbumsFragment(AddToPlaylistDialogFragment.Companion companion, List<MediaItem> albums) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(albums, "albums");
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle();
        // Presized to the list size so the copy never grows; the album order is kept.
        ArrayList<Bundle> albumArgs = new ArrayList<>(albums.size());
        for (MediaItem album : albums) {
            albumArgs.add(album.toBundle());
        }
        Unit unit = Unit.INSTANCE;
        args.putParcelableArrayList("albums", albumArgs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newAlbumsFragment, but the bundles go under "artists".
     */
    public static final AddToPlaylistDialogFragment newArtistsFragment(AddToPlaylistDialogFragment.Companion companion, List<MediaItem> artists) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(artists, "artists");
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle();
        ArrayList<Bundle> artistArgs = new ArrayList<>(artists.size());
        for (MediaItem artist : artists) {
            artistArgs.add(artist.toBundle());
        }
        Unit unit = Unit.INSTANCE;
        args.putParcelableArrayList("artists", artistArgs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as newAlbumsFragment, but the bundles go under "tracks".
     */
    public static final AddToPlaylistDialogFragment newTracksFragment(AddToPlaylistDialogFragment.Companion companion, List<MediaItem> tracks) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(tracks, "tracks");
        AddToPlaylistDialogFragment fragment = new AddToPlaylistDialogFragment();
        Bundle args = new Bundle();
        ArrayList<Bundle> trackArgs = new ArrayList<>(tracks.size());
        for (MediaItem track : tracks) {
            trackArgs.add(track.toBundle());
        }
        Unit unit = Unit.INSTANCE;
        args.putParcelableArrayList("tracks", trackArgs);
        fragment.setArguments(args);
        return fragment;
    }
}
