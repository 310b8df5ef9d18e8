/*
 * Wraps one row inflated from the platform single-choice list item, whose text1 view is a
 * CheckedTextView. bindTitle sets both the text and the checked state, while markChecked only
 * turns the check on.
 */
package com.valvotia.android.apps.music.slideshow.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.DefaultConstructorMarker;

final class AlbumViewHolder extends RecyclerView.ViewHolder {
    public static final Factory FACTORY = new Factory(null);
    private final CheckedTextView labelView;

    public AlbumViewHolder(View view) {
        super(view);
        View findViewById = view.findViewById(android.R.id.text1);
        // The cast relies on text1 being a CheckedTextView, which holds for the layout Factory
        // inflates.
        this.labelView = (CheckedTextView) findViewById;
    }

    public final void bindTitle(String str, boolean z) {
        this.labelView.setText(str);
        this.labelView.setChecked(z);
    }

    public final void markChecked() {
        this.labelView.setChecked(true);
    }

    public static final class Factory {
        private Factory() {
        }

        public Factory(DefaultConstructorMarker kWMarker) {
            this();
        }

        public final AlbumViewHolder create(ViewGroup viewGroup) {
            // Passes attachToRoot false because RecyclerView adds the row to the parent itself.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(android.R.layout.simple_list_item_single_choice, viewGroup, false);
            return new AlbumViewHolder(inflate);
        }
    }
}
