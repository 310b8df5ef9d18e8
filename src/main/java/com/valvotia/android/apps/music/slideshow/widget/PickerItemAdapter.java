package com.valvotia.android.apps.music.slideshow.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import library.MediaLibrary;

/**
 * Spinner rows of the slideshow libraries, each shown by its name.
 */
final class PickerItemAdapter extends ArrayAdapter<MediaLibrary> {
    public PickerItemAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        // The base adapter fills text1 with the item's toString. This method then replaces it with
        // the library name.
        View dropDownView = super.getDropDownView(i, view, viewGroup);
        MediaLibrary albumItem = getItem(i);
        if (albumItem != null) {
            ((TextView) dropDownView.findViewById(android.R.id.text1)).setText(albumItem.getName());
        }
        return dropDownView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        MediaLibrary albumItem = getItem(i);
        if (albumItem != null) {
            ((TextView) view2.findViewById(android.R.id.text1)).setText(albumItem.getName());
        }
        return view2;
    }
}
