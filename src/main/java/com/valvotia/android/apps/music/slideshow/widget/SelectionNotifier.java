/*
 * A no-argument function that reports an adapter's selection to one listener. It reads the
 * selection when invoked, not when built, so it reports whatever is current at run time.
 */
package com.valvotia.android.apps.music.slideshow.widget;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SelectionNotifier extends Lambda implements Function0 {
    final AlbumPickerAdapter adapter;
    final AlbumPickerAdapter.SelectionListener listener;

    SelectionNotifier(AlbumPickerAdapter.SelectionListener selectionListener, AlbumPickerAdapter albumPickerAdapter) {
        super(0);
        this.listener = selectionListener;
        this.adapter = albumPickerAdapter;
    }

    public final void notifyListener() {
        this.listener.onSelectionChanged(this.adapter.getSelectedTitle());
    }

    @Override
    public Object invoke() {
        notifyListener();
        return Unit.INSTANCE;
    }
}
