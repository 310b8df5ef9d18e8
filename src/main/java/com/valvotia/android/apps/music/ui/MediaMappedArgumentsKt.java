/*
 * Builds a MediaPlaylistEditDialog whose arguments hold a list of media items converted with
 * MediaItem.toBundle, stored under "albums", "artists" or "tracks". Each factory first maps the
 * items into a temporary list, then copies that list into the array placed in the Bundle. The
 * result matches a single-pass conversion in both content and order. The dialog must read the key
 * that matches the factory used.
 */
package com.valvotia.android.apps.music.ui;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import androidx.media3.common.MediaItem;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public abstract class MediaMappedArgumentsKt {
    /**
     * checkNotNullParameter throws if the companion receiver or the list is null, and the receiver
     * is otherwise unused. An empty list stores an empty array.
     */
    public static final MediaPlaylistEditDialog newAlbumsFragment(MediaPlaylistEditDialog.Companion companion, List<MediaItem> albums) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(albums, "albums");
        MediaPlaylistEditDialog fragment = new MediaPlaylistEditDialog();
        Bundle args = new Bundle();
        ArrayList<Bundle> albumsArray = new ArrayList<>(albums.size());
        Iterable<MediaItem> items = albums;
        // collectionSizeOrDefault uses the size when the Iterable is a Collection and 10 only
        // otherwise, so for a List this presizes to albums.size().
        ArrayList<Bundle> mapped = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        for (MediaItem item : items) {
            mapped.add(item.toBundle());
        }
        // This second pass copies the mapped bundles, in iteration order, into the array that ends
        // up in the arguments.
        Iterator<Bundle> iterator = mapped.iterator();
        while (iterator.hasNext()) {
            albumsArray.add(iterator.next());
        }
        Unit unit = Unit.INSTANCE;
        args.putParcelableArrayList("albums", albumsArray);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same flow as newAlbumsFragment, stored under "artists".
     */
    public static final MediaPlaylistEditDialog newArtistsFragment(MediaPlaylistEditDialog.Companion companion, List<MediaItem> artists) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(artists, "artists");
        MediaPlaylistEditDialog fragment = new MediaPlaylistEditDialog();
        Bundle args = new Bundle();
        ArrayList<Bundle> artistsArray = new ArrayList<>(artists.size());
        Iterable<MediaItem> items = artists;
        ArrayList<Bundle> mapped = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        for (MediaItem item : items) {
            mapped.add(item.toBundle());
        }
        Iterator<Bundle> iterator = mapped.iterator();
        while (iterator.hasNext()) {
            artistsArray.add(iterator.next());
        }
        Unit unit = Unit.INSTANCE;
        args.putParcelableArrayList("artists", artistsArray);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same flow as newAlbumsFragment, stored under "tracks".
     */
    public static final MediaPlaylistEditDialog newTracksFragment(MediaPlaylistEditDialog.Companion companion, List<MediaItem> tracks) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(tracks, "tracks");
        MediaPlaylistEditDialog fragment = new MediaPlaylistEditDialog();
        Bundle args = new Bundle();
        ArrayList<Bundle> tracksArray = new ArrayList<>(tracks.size());
        Iterable<MediaItem> items = tracks;
        ArrayList<Bundle> mapped = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
        for (MediaItem item : items) {
            mapped.add(item.toBundle());
        }
        Iterator<Bundle> iterator = mapped.iterator();
        while (iterator.hasNext()) {
            tracksArray.add(iterator.next());
        }
        Unit unit = Unit.INSTANCE;
        args.putParcelableArrayList("tracks", tracksArray);
        fragment.setArguments(args);
        return fragment;
    }
}
