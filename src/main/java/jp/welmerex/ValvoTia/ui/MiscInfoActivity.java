/*
 * Shows a fixed list of links grouped under sticky category headers. onCreate builds four items: a
 * WebItem that opens a URL and three PackageItems that open an app package. MiscInfoAdapter uses
 * each item's id as its header id and the item's title as the header text, so items sharing an id
 * share a header. A row tap is passed to that item's own onClick. The menu tab at index 4 is
 * marked in onCreate and cleared when the service connects.
 */
package jp.welmerex.ValvoTia.ui;

import gesture.CursorChecks;
import gesture.Preconditions;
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

import jp.welmerex.ValvoTia.R;
import jp.welmerex.ValvoTia.base.BaseActivity;
import jp.welmerex.ValvoTia.util.AppUtils;
import jp.welmerex.ValvoTia.util.IntentUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * その他の情報アクティビティ
 */
public class MiscInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * リスト一覧ヘッダーView保持
	 */
	private static class HeaderViewHolder {
		TextView indexView;
	}

	/**
	 * リスト一覧Item保持
	 */
	private static class ItemViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView summaryView;
	}

	/**
	 * その他の情報項目
	 */
	private static class MiscInfoItem implements View.OnClickListener {
		/**
		 * The context is kept so that subclass onClick handlers can start intents.
		 */
		final Context context;
		/**
		 * The id doubles as the sticky header id.
		 */
		final long id;
		final CharSequence title;
		final Drawable icon;
		final CharSequence summary;
		final CharSequence footer;

		/**
		 * The title is always loaded. Icon, summary and footer are null when
		 * CursorChecks.isValidId rejects their resource id.
		 */
		MiscInfoItem(Context context, long id, int titleResId, int iconResId, int summaryResId, int footerResId) {
			Preconditions.checkNotNull(context);

			this.context = context;
			this.id = id;

			this.title = context.getText(titleResId);
			this.icon = CursorChecks.isValidId(iconResId) ? context.getResources().getDrawable(iconResId) : null;
			this.summary = CursorChecks.isValidId(summaryResId) ? context.getText(summaryResId) : null;
			this.footer = CursorChecks.isValidId(footerResId) ? context.getText(footerResId) : null;
		}

		CharSequence getTitle() {
			return title;
		}

		long getId() {
			return id;
		}

		Drawable getIcon() {
			return icon;
		}

		CharSequence getSummary() {
			return summary;
		}

		CharSequence getFooter() {
			return footer;
		}

		/**
		 * The view is inflated without attaching it to the parent, and its holder is stored as the
		 * tag for bindView.
		 */
		View createView(LayoutInflater inflater, ViewGroup parent) {
			View view = inflater.inflate(R.layout.list_item_misc_info, parent, false);

			ItemViewHolder viewHolder = new ItemViewHolder();
			viewHolder.iconView = (ImageView) view.findViewById(android.R.id.icon);
			viewHolder.titleView = (TextView) view.findViewById(android.R.id.text1);
			viewHolder.summaryView = (TextView) view.findViewById(android.R.id.text2);
			view.setTag(viewHolder);
			return view;
		}

		/**
		 * The title is used only as the header text. The row's first line shows the summary and
		 * its second line the footer, and a missing value hides that view with GONE.
		 */
		void bindView(View view) {
			ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();

			if (CursorChecks.isNotNull(viewHolder.iconView)) {
				Drawable icon = getIcon();
				if (CursorChecks.isNotNull(icon)) {
					// 背景部分にアイコンを設定する
					viewHolder.iconView.setBackgroundDrawable(icon);
				} else {
					viewHolder.iconView.setVisibility(View.GONE);
				}
			}

			if (CursorChecks.isNotNull(viewHolder.titleView)) {
				CharSequence summary = getSummary();
				if (CursorChecks.isNotNull((Object) summary)) {
					// ここだけSummaryを使う
					viewHolder.titleView.setText(summary);
				} else {
					viewHolder.titleView.setVisibility(View.GONE);
				}
			}

			if (CursorChecks.isNotNull(viewHolder.summaryView)) {
				CharSequence footer = getFooter();
				if (CursorChecks.isNotNull((Object) footer)) {
					// ここだけFooterを使う
					viewHolder.summaryView.setText(footer);
				} else {
					viewHolder.summaryView.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(View view) {
		}
	}

	/**
	 * ウェブリンク項目
	 */
	private static class WebItem extends MiscInfoItem {
		private final String url;

		WebItem(Context context, long id, int titleResId, int iconResId, int summaryResId, int footerResId, int urlResId) {
			super(context, id, titleResId, iconResId, summaryResId, footerResId);
			// The URL resource id is checked and resolved once, so onClick only opens a stored
			// string.
			Preconditions.checkResourceId(urlResId);
			url = context.getString(urlResId);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(View view) {
			// URLを開く
			IntentUtils.openUrl(context, url, (CharSequence) null);
		}
	}

	/**
	 * パッケージリンク項目
	 */
	private static class PackageItem extends MiscInfoItem {
		private final String packageName;

		PackageItem(Context context, long id, int titleResId, int iconResId, int summaryResId, 
				int footerResId, String packageName) {
			super(context, id, titleResId, iconResId, summaryResId, footerResId);
			// A null package name is rejected at construction rather than on a later tap.
			Preconditions.checkNotNull(packageName);
			this.packageName = packageName;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(View view) {
			// このパッケージを開く
			IntentUtils.openPackage(context, packageName);
		}
	}

	/**
	 * その他の情報リストアダプター
	 */
	private static class MiscInfoAdapter extends ArrayAdapter<MiscInfoItem> implements StickyListHeadersAdapter {
		private final LayoutInflater inflater;

		MiscInfoAdapter(Context context, List<MiscInfoItem> items) {
			// Resource 0 is passed because getView inflates rows itself through
			// MiscInfoItem.createView.
			super(context, 0, items);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			View view;
			// A header view is inflated with its holder only when there is no view to reuse.
			if (convertView == null) {
				view = inflater.inflate(R.layout.list_item_media_index_header, parent, false);

				HeaderViewHolder viewHolder = new HeaderViewHolder();
				viewHolder.indexView = (TextView) view.findViewById(R.id.index);
				view.setTag(viewHolder);
			} else {
				view = convertView;
			}
			HeaderViewHolder viewHolder = (HeaderViewHolder) view.getTag();
			MiscInfoItem item = getItem(position);
			// The header shows the item's title, which is the category string passed first in
			// onCreate.
			viewHolder.indexView.setText(item.getTitle());
			return view;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MiscInfoItem item = getItem(position);
			View view;
			if (CursorChecks.isNull(convertView)) {
				// The item inflates the row itself, so subclasses share one layout through
				// createView.
				view = item.createView(inflater, parent);
			} else {
				view = convertView;
			}
			item.bindView(view);
			return view;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getHeaderId(int position) {
			MiscInfoItem item = getItem(position);
			// Items sharing an id get one header: item 0 has header 0, and the three package items
			// all use 1.
			return item.getId();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_misc_info);

		// タブ設定
		AppUtils.setTabSelected(this, R.id.tab_menu, 4);

		// タイトルの変更
		setTitle(R.string.title_tab_misc_info);

		StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(android.R.id.list);

		ArrayList<MiscInfoItem> items = new ArrayList<MiscInfoItem>();
		// The category string goes into titleResId and shows as the header, and the row text comes
		// from summaryResId. Every item passes 0 for footerResId.
		items.add(new WebItem(
				this, 
				0,
				R.string.misc_info_category_welmerex_web_sites,
				R.drawable.ic_valvotia_web,
				R.string.title_valvotia_web,
				0,
				R.string.url_valvotia));
		items.add(new PackageItem(
				this, 
				1,
				R.string.misc_info_category_welmerex_apps,
				R.drawable.ic_launcher_valvotia_maker,
				R.string.title_valvotia_maker,
				0,
				"jp.welmerex.android.valvotia.maker"));
		items.add(new PackageItem(
				this, 
				1,
				R.string.misc_info_category_welmerex_apps,
				R.drawable.ic_launcher_valvotia_karaoke,
				R.string.title_valvotia_karaoke,
				0,
				"jp.welmerex.karaoke"));
		items.add(new PackageItem(
				this, 
				1,
				R.string.misc_info_category_welmerex_apps,
				R.drawable.ic_launcher_valvotia_search,
				R.string.title_valvotia_search,
				0,
				"jp.welmerex.android.valvotia.viewer"));

		listView.setAdapter(new MiscInfoAdapter(this, items));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from the adapter the list reports, and the click is handed to that item's
		// onClick.
		MiscInfoItem item = (MiscInfoItem) parent.getAdapter().getItem(position);
		item.onClick(view);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);

		// タブ設定
		AppUtils.clearTabSelected(this, R.id.tab_menu);
	}
}
