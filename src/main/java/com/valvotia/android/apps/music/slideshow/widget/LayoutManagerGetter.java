/*
 * A stateless one-argument function that returns a RecyclerView's layout manager, used as the
 * mapping step over attached views. INSTANCE is shared because the object holds no state.
 */
package com.valvotia.android.apps.music.slideshow.widget;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class LayoutManagerGetter extends Lambda implements Function1 {
    public static final LayoutManagerGetter INSTANCE = new LayoutManagerGetter();

    LayoutManagerGetter() {
        super(1);
    }

    public final RecyclerView.LayoutManager layoutManagerOf(RecyclerView recyclerView) {
        return recyclerView.getLayoutManager();
    }

    @Override
    public Object invoke(Object obj) {
        // The cast throws if the argument is not a RecyclerView.
        return layoutManagerOf((RecyclerView) obj);
    }
}
