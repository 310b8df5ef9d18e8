/*
 * Shows a list of links to a web site and to other apps, grouped under sticky section headers,
 * inside the app's tabbed media screen. onCreate builds a fixed list of items, each resolving its
 * strings and icon from resources once at construction. The list goes to an ArrayAdapter that also
 * serves as the headers adapter. An item's id doubles as its header id, and its title resource
 * (the category string) is shown as the header text, so neighbouring items with the same id share
 * one header. Row taps are routed back to the item, which opens a URL or an app.
 */
package com.valvotia.android.apps.music.ui;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppBaseMediaActivity;

import gesture.CursorChecks;
import gesture.Preconditions;

import jp.welmerex.ValvoTia.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import app.media.IntentLauncher;
import app.media.MediaUtils;

public class MiscInfoActivity extends AppBaseMediaActivity implements
        AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misc_info);

        // Sets up the shared tab menu; the playback tab is refreshed later in onServiceConnected,
        // once the media service is bound.
        MediaUtils.setupTabMenu(this, R.id.tab_menu, 4);

        setTitle(R.string.title_tab_misc_info);

        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(android.R.id.list);
        // The first argument after the context is the header id: 0 for the web-site group, 1 for
        // the apps group. Each group's items are added next to each other so the group gets a
        // single header.
        List<BaseItem> items = new ArrayList<BaseItem>();
        // Argument order is header id, category text, icon, row label, detail (0 here) and the URL
        // resource.
        items.add(new LinkItem(this, 0, R.string.misc_info_category_welmerex_web_sites, R.drawable.ic_valvotia_web,
                R.string.title_valvotia_web, 0, R.string.url_valvotia));
        items.add(new AppItem(this, 1, R.string.misc_info_category_welmerex_apps, R.drawable.ic_launcher_valvotia_maker,
                R.string.title_valvotia_maker, 0, "jp.welmerex.android.valvotia.maker"));
        items.add(new AppItem(this, 1, R.string.misc_info_category_welmerex_apps, R.drawable.ic_launcher_valvotia_karaoke,
                R.string.title_valvotia_karaoke, 0, "jp.welmerex.karaoke"));
        items.add(new AppItem(this, 1, R.string.misc_info_category_welmerex_apps, R.drawable.ic_launcher_valvotia_search,
                R.string.title_valvotia_search, 0, "jp.welmerex.android.valvotia.viewer"));
        MiscInfoAdapter adapter = new MiscInfoAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every adapter item is a BaseItem, so the click is delegated to the item, which decides
        // what to open.
        BaseItem item = (BaseItem) parent.getAdapter().getItem(position);
        item.onClick(view);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Refreshes the playback tab only after the base class has handled the connection.
        super.onServiceConnected(name, service);
        MediaUtils.refreshPlaybackTab(this, R.id.tab_menu);
    }

    /**
     * Row that opens another installed app by package name through IntentLauncher.openApp.
     */
    private static class AppItem extends BaseItem {

        private final String packageName;

        /* package */ AppItem(Context context, long id, int titleResId, int iconResId, int summaryResId,
                int detailResId, String packageName) {
            super(context, id, titleResId, iconResId, summaryResId, detailResId);
            // A null package name fails here, when the list is built, rather than on tap.
            this.packageName = Preconditions.checkNotNull(packageName);
        }

        @Override
        public void onClick(View itemView) {
            IntentLauncher.openApp(context, packageName);
        }

    }

    /**
     * Row that opens a URL taken from a string resource.
     */
    private static class LinkItem extends BaseItem {

        private final String url;

        /* package */ LinkItem(Context context, long id, int titleResId, int iconResId, int summaryResId,
                int detailResId, int urlResId) {
            super(context, id, titleResId, iconResId, summaryResId, detailResId);
            // The URL is resolved once when the item is built, after Preconditions.checkResourceId
            // has validated the id.
            this.url = context.getString(Preconditions.checkResourceId(urlResId));
        }

        @Override
        public void onClick(View itemView) {
            IntentLauncher.openUrl(context, url, null);
        }

    }

    /**
     * Holds the data shared by all rows: the context, plus title, icon, summary and detail
     * resolved from resource ids at construction, so bindView only reads fields. Subclasses supply
     * the click action.
     */
    private static abstract class BaseItem implements View.OnClickListener {

        final Context context;
        final long id;
        final CharSequence title;
        final Drawable icon;
        final CharSequence summary;
        final CharSequence detail;

        /* package */ BaseItem(Context context, long id, int titleResId, int iconResId, int summaryResId,
                int detailResId) {
            super();
            this.context = Preconditions.checkNotNull(context);
            this.id = id;
            // The title resource is always resolved and is shown as the section header text, not
            // in the row itself.
            this.title = context.getText(titleResId);
            // Icon, summary and detail are optional: an id that fails CursorChecks.isValidId
            // leaves the field null, which bindView turns into a hidden view.
            this.icon = CursorChecks.isValidId(iconResId) ?
                    context.getResources().getDrawable(iconResId) :
                    null;
            this.summary = CursorChecks.isValidId(summaryResId) ?
                    context.getText(summaryResId) :
                    null;
            this.detail = CursorChecks.isValidId(detailResId) ?
                    context.getText(detailResId) :
                    null;
        }

        @Override
        public abstract void onClick(View itemView);

        /* package */ void bindView(View view) {
            // Relies on the ItemViewHolder that createView stored as the tag. The summary goes
            // into the row's title view and the detail into its subtitle, and each missing value
            // hides its view with GONE.
            ItemViewHolder holder = (ItemViewHolder) view.getTag();

            if (CursorChecks.isNotNull(holder.icon)) {
                Drawable icon = getIcon();
                if (CursorChecks.isNotNull(icon)) {
                    holder.icon.setBackgroundDrawable(icon);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            }

            if (CursorChecks.isNotNull(holder.title)) {
                CharSequence summary = getSummary();
                if (CursorChecks.isNotNull(summary)) {
                    holder.title.setText(summary);
                } else {
                    holder.title.setVisibility(View.GONE);
                }
            }

            if (CursorChecks.isNotNull(holder.subtitle)) {
                CharSequence detail = getDetail();
                if (CursorChecks.isNotNull(detail)) {
                    holder.subtitle.setText(detail);
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }
            }
        }

        /* package */ View createView(LayoutInflater inflater, ViewGroup parent) {
            // Inflated against the parent without attaching it, as AdapterView rows require.
            View view = inflater.inflate(R.layout.list_item_misc_info, parent, false);

            ItemViewHolder holder = new ItemViewHolder();
            holder.icon = (ImageView) view.findViewById(android.R.id.icon);
            holder.title = (TextView) view.findViewById(android.R.id.text1);
            holder.subtitle = (TextView) view.findViewById(android.R.id.text2);
            // The holder cached in the tag lets bindView skip findViewById on recycled rows.
            view.setTag(holder);

            return view;
        }

        /* package */ CharSequence getTitle() {
            return title;
        }

        /* package */ long getId() {
            return id;
        }

        /* package */ Drawable getIcon() {
            return icon;
        }

        /* package */ CharSequence getSummary() {
            return summary;
        }

        /* package */ CharSequence getDetail() {
            return detail;
        }

    }

    /**
     * Caches the header's text view across recycled header views.
     */
    private static class HeaderViewHolder {

        /* package */ TextView text;

    }

    private static class ItemViewHolder {

        /* package */ ImageView icon;
        /* package */ TextView title;
        /* package */ TextView subtitle;

    }

    /**
     * Adapter over the fixed item list; it passes 0 as the layout resource because getView
     * inflates rows itself through each item.
     */
    private static class MiscInfoAdapter extends ArrayAdapter<BaseItem> implements StickyListHeadersAdapter {

        private final LayoutInflater inflater;

        /* package */ MiscInfoAdapter(Context context, List<BaseItem> objects) {
            super(context, 0, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public long getHeaderId(int position) {
            // The item id is the header id, so items with ids 0 and 1 fall under different
            // sections.
            BaseItem item = getItem(position);
            return item.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseItem item = getItem(position);

            View view = convertView;
            // Only a null convertView gets a new row; a recycled row is rebound as it is, since
            // every row uses the same layout.
            if (CursorChecks.isNull(view)) {
                view = item.createView(inflater, parent);
            }
            item.bindView(view);

            return view;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A header view is inflated once and then reused, while its text is set on every
                // call.
                view = inflater.inflate(R.layout.list_item_media_index_header, parent, false);

                HeaderViewHolder holder = new HeaderViewHolder();
                holder.text = (TextView) view.findViewById(R.id.index);
                view.setTag(holder);
            }

            HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
            BaseItem item = getItem(position);
            // The header shows the item's title, which is the category string given as the first
            // resource id in its constructor.
            holder.text.setText(item.getTitle());

            return view;
        }

    }

}
