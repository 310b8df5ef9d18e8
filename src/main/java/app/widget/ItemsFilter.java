package app.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * The section headers of an expandable list: positions are group positions, and groups that share
 * a section id share one header.
 */
public interface ItemsFilter {
    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getSectionId(int position);
}
