package app.diff;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

import jp.welmerex.android.slideshow.SlideshowView;

import util.LayoutCallback;

/**
 * スライドショーに表示する項目
 */
public interface SlideshowEntry extends Parcelable, SlideshowView.Item
{
	/**
	 * 項目の同一判定に使う値を取得する.
	 * @return 同一判定用の値
	 */
	String getPath();

	/**
	 * 項目の同一判定に使うキーを取得する.
	 * @return キー
	 */
	String getKey();

	/**
	 * 指定のサイズに対するラベルを取得する.
	 * @param size サイズ
	 * @return ラベル
	 */
	String getLabel(LayoutCallback size);

	/**
	 * 表示用名称を取得する.
	 * @return 表示用名称
	 */
	String getName();

	/**
	 * インターフェイスの既定実装
	 */
	abstract class SlideshowEntryHelper
	{
		/**
		 * 既定のラベルを取得する. 表示用名称をそのまま返す.
		 * @param entry 表示対象
		 * @param size サイズ
		 * @return ラベル
		 */
		public static String formatDefaultLabel(@NonNull final SlideshowEntry entry, @NonNull final LayoutCallback size)
		{
			// The size is ignored, so the default label is the name for every size.
			return entry.getName();
		}

		/**
		 * 内容一致判定
		 * @param one 一方
		 * @param other 他方
		 * @return 一致する場合は <code>true</code>, そうでなければ <code>false</code>
		 */
		public static boolean isSameContent(@NonNull final SlideshowEntry one, @NonNull final SlideshowView.Item other)
		{
			// An Item that is not a SlideshowEntry never matches, whatever it shows; for entries
			// only the name is compared.
			return (other instanceof SlideshowEntry) && SlideshowEntryCallback.instance.contentsMatch(one, (SlideshowEntry)other);
		}

		/**
		 * 項目一致判定
		 * @param one 一方
		 * @param other 他方
		 * @return 一致する場合は <code>true</code>, そうでなければ <code>false</code>
		 */
		public static boolean isSameItem(@NonNull final SlideshowEntry one, @NonNull final SlideshowView.Item other)
		{
			// Same type rule as isSameContent; a match needs an equal path and an equal key.
			return (other instanceof SlideshowEntry) && SlideshowEntryCallback.instance.keysMatch(one, (SlideshowEntry)other);
		}
	}

	/**
	 * 差分計算用の比較コールバック
	 */
	final class SlideshowEntryCallback extends DiffUtil.ItemCallback
	{
		/// インスタンス
		public static final SlideshowEntryCallback instance = new SlideshowEntryCallback();

		/**
		 * Unchecked casts: both items must be SlideshowEntry values or ClassCastException is
		 * thrown.
		 */
		@Override
		public boolean areContentsTheSame(@NonNull final Object oldItem, @NonNull final Object newItem)
		{
			return instance.contentsMatch((SlideshowEntry)oldItem, (SlideshowEntry)newItem);
		}

		@Override
		public boolean areItemsTheSame(@NonNull final Object oldItem, @NonNull final Object newItem)
		{
			return instance.keysMatch( (SlideshowEntry)oldItem, (SlideshowEntry)newItem);
		}

		/**
		 * アイテムが表す内容が等しいか判定する.
		 * @param oldItem 旧項目
		 * @param newItem 新項目
		 * @return 等しい場合は true そうでなければ false
		 */
		public boolean contentsMatch(@NonNull final SlideshowEntry oldItem, @NonNull final SlideshowEntry newItem)
		{
			// 名前同一判定
			return Objects.equals(oldItem.getName(), newItem.getName());
		}

		/**
		 * アイテムが同一であるか判定する.
		 * @param oldItem 旧項目
		 * @param newItem 新項目
		 * @return 等しい場合は <code>true</code> そうでなければ <code>false</code>
		 */
		public boolean keysMatch(@NonNull final SlideshowEntry oldItem, @NonNull final SlideshowEntry newItem)
		{
			// Two null paths and two null keys compare equal, so such entries are treated as one
			// item.
			return Objects.equals(oldItem.getPath(), newItem.getPath()) && Objects.equals(oldItem.getKey(), newItem.getKey());
		}

		/**
		 * コンストラクター
		 */
		private SlideshowEntryCallback()
		{
			// Private, so the static instance is the only one the shown code creates.
			super();
		}
	}
}
