/*
 * Adapts Kotlin function objects to the listener interfaces of the album picker and its adapter.
 * Each method wraps the function in an anonymous listener that forwards its single argument
 * unchanged, then registers that listener.
 */
package com.valvotia.android.apps.music.slideshow.widget;

import android.content.Intent;

import kotlin.jvm.functions.Function1;

public abstract class AlbumPickerBindingsKt {
    public static final void bindSelectionListener(SlideshowAlbumPicker slideshowAlbumPicker, Function1 function1) {
        slideshowAlbumPicker.addAlbumIdListener(new SlideshowAlbumPicker.AlbumIdListener() {
            @Override
            public void onAlbumIdChanged(String albumId) {
                function1.invoke(albumId);
            }
        });
    }

    /**
     * Despite its name, this forwards library ids, because it registers through
     * addLibraryIdListener.
     */
    public static final void bindAlbumSelectedListener(SlideshowAlbumPicker slideshowAlbumPicker, Function1 function1) {
        slideshowAlbumPicker.addLibraryIdListener(new SlideshowAlbumPicker.LibraryIdListener() {
            @Override
            public void onLibraryIdChanged(String libraryId) {
                function1.invoke(libraryId);
            }
        });
    }

    /**
     * The forwarded value is the Intent passed with a recovery request, not a string id.
     */
    public static final void bindLibraryRecoveryListener(SlideshowAlbumPicker slideshowAlbumPicker, Function1 function1) {
        slideshowAlbumPicker.setOnLibraryRecoveryClickListener(new SlideshowAlbumPicker.RecoveryClickListener() {
            @Override
            public void onRecoveryRequested(Intent intent) {
                function1.invoke(intent);
            }
        });
    }

    /**
     * Goes through addSelectionListener, so a newly added function can also be called with the
     * current selection, which may be null.
     */
    public static final void bindAdapterSelection(AlbumPickerAdapter albumPickerAdapter, Function1 function1) {
        addAdapterListener(albumPickerAdapter, function1);
    }

    private static final void addAdapterListener(AlbumPickerAdapter albumPickerAdapter, Function1 function1) {
        albumPickerAdapter.addSelectionListener(new AlbumPickerAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(String str) {
                function1.invoke(str);
            }
        });
    }
}
