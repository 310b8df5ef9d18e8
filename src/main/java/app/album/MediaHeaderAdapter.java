/*
 * A list item that shows one header row whose text is a string resource. Rows use the
 * list_item_media_header layout, get a TitleViewHolder, and on bind the holder receives the stored
 * resource id.
 */
package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import app.adapter.ItemViewHolder;
import app.adapter.ListItem;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class MediaHeaderAdapter extends ListItem {

    /**
     * String resource id shown as the header text; fixed at construction.
     */
    private final int titleResId;

    /**
     * The marker argument is ignored and only the title id is passed on.
     */
    public MediaHeaderAdapter(int titleResId, DefaultConstructorMarker marker) {
        this(titleResId);
    }

    private MediaHeaderAdapter(int titleResId) {
        this.titleResId = titleResId;
    }

    @Override
    public int getItemLayoutRes() {
        return R.layout.list_item_media_header;
    }

    @Override
    public TitleViewHolder onCreateViewHolder(View view) {
        Intrinsics.checkNotNullParameter(view, "itemView");
        return new TitleViewHolder(view);
    }

    public void bindHolder(TitleViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        holder.bindTitle(this.titleResId);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Assumes the holder came from onCreateViewHolder; any other ItemViewHolder type fails the
        // cast with ClassCastException.
        bindHolder((TitleViewHolder) holder, position);
    }

}
