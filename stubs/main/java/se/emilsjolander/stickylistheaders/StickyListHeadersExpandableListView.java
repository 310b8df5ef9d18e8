/*
 * Stand-in (library): an ExpandableListView with section headers, which the served
 * StickyListHeaders 2.7.0 lacks under this name (its ExpandableStickyListHeadersListView collapses
 * sections of a plain list and takes no expandable adapter). When the adapter also implements the
 * app's header contract (app.widget.ItemsFilter), the first group of each section shows the
 * section's header above it, and the header of the topmost group's section stays pinned at the top
 * until the next section's header pushes it up.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import app.widget.ItemsFilter;

public class StickyListHeadersExpandableListView extends ExpandableListView {
    private ItemsFilter headers;
    private View pinnedHeader;

    public StickyListHeadersExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // For an ItemsFilter adapter, getExpandableListAdapter then returns the HeaderAdapter
        // wrapper rather than the adapter passed in, whereas ExpandableListView returns the
        // adapter it was given.
        headers = adapter instanceof ItemsFilter ? (ItemsFilter) adapter : null;
        super.setAdapter(headers == null ? adapter : new HeaderAdapter(adapter, headers));
    }

    private boolean isSectionStart(int group) {
        return group == 0 || headers.getSectionId(group) != headers.getSectionId(group - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headers == null || getChildCount() == 0) {
            return;
        }
        final int first = getFirstVisiblePosition();
        final int group = getPackedPositionGroup(getExpandableListPosition(first));
        if (group < 0) {
            return;
        }
        pinnedHeader = headers.getHeaderView(group, pinnedHeader, this);
        pinnedHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int height = pinnedHeader.getMeasuredHeight();
        pinnedHeader.layout(0, 0, getWidth(), height);
        // The next section's first group, once it reaches the pinned header, pushes it up.
        int offset = 0;
        for (int i = 1; i < getChildCount(); i++) {
            final long packed = getExpandableListPosition(first + i);
            final int next = getPackedPositionGroup(packed);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_GROUP && next != group
                    && isSectionStart(next)) {
                offset = Math.min(0, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(0, offset);
        pinnedHeader.draw(canvas);
        canvas.restore();
    }

    /** The app's adapter with each section's header put above the section's first group. */
    private final class HeaderAdapter extends BaseExpandableListAdapter {
        private final ExpandableListAdapter adapter;
        private final ItemsFilter filter;

        HeaderAdapter(ExpandableListAdapter adapter, ItemsFilter filter) {
            this.adapter = adapter;
            this.filter = filter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
            final LinearLayout row = convertView instanceof LinearLayout
                    ? (LinearLayout) convertView : new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            final View header = filter.getHeaderView(group, row.getChildAt(0), row);
            // Because the header sits inside the group's row, a tap on a section header reaches
            // ExpandableListView as a tap on that group and by default toggles it.
            final View groupView = adapter.getGroupView(group, expanded, row.getChildAt(1), row);
            row.removeAllViews();
            row.addView(header);
            row.addView(groupView);
            header.setVisibility(isSectionStart(group) ? VISIBLE : GONE);
            return row;
        }

        @Override
        public int getGroupCount() {
            return adapter.getGroupCount();
        }

        @Override
        public int getChildrenCount(int group) {
            return adapter.getChildrenCount(group);
        }

        @Override
        public Object getGroup(int group) {
            return adapter.getGroup(group);
        }

        @Override
        public Object getChild(int group, int child) {
            return adapter.getChild(group, child);
        }

        @Override
        public long getGroupId(int group) {
            return adapter.getGroupId(group);
        }

        @Override
        public long getChildId(int group, int child) {
            return adapter.getChildId(group, child);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
            return adapter.getChildView(group, child, last, convertView, parent);
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return adapter.isChildSelectable(group, child);
        }
    }
}
