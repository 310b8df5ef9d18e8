package app.diff;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.util.Objects;

/**
 * 差分計算で比較する項目
 */
public interface SlideItem extends Parcelable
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
	 * タイトル文字列を取得する.
	 * @return タイトル
	 */
	String getTitle();

	/**
	 * サブタイトルを取得する.
	 * @return サブタイトル
	 */
	String getSubtitle();

	/**
	 * 差分計算用の比較コールバック
	 */
	final class SlideItemCallback extends DiffUtil.ItemCallback
	{
		/// インスタンス
		public static final SlideItemCallback instance = new SlideItemCallback();

		/**
		 * Casts without checking, so every item this callback compares must be a SlideItem; any
		 * other type throws ClassCastException.
		 */
		@Override
		public boolean areContentsTheSame(@NonNull final Object oldItem, @NonNull final Object newItem)
		{
			return instance.contentsMatch((SlideItem)oldItem, (SlideItem)newItem);
		}

		/**
		 * Delegates to keysMatch on the shared instance, with the same unchecked casts as above.
		 */
		@Override
		public boolean areItemsTheSame(@NonNull final Object oldItem, @NonNull final Object newItem)
		{
			return instance.keysMatch( (SlideItem)oldItem, (SlideItem)newItem);
		}

		/**
		 * アイテムが表す内容が等しいか判定する.
		 * @param oldItem 旧項目
		 * @param newItem 新項目
		 * @return 等しい場合は true そうでなければ false
		 */
		public boolean contentsMatch(@NonNull final SlideItem oldItem, @NonNull final SlideItem newItem)
		{
			// タイトル同一判定
			return Objects.equals(oldItem.getTitle(), newItem.getTitle())
							// サブタイトル同一判定
							&& Objects.equals(oldItem.getSubtitle(), newItem.getSubtitle());
		}

		/**
		 * アイテムが同一であるか判定する.
		 * @param oldItem 旧項目
		 * @param newItem 新項目
		 * @return 等しい場合は <code>true</code> そうでなければ <code>false</code>
		 */
		public boolean keysMatch(@NonNull final SlideItem oldItem, @NonNull final SlideItem newItem)
		{
			// Both path and key must be equal; Objects.equals treats two nulls as equal, so items
			// with null path and null key count as the same item.
			return Objects.equals(oldItem.getPath(), newItem.getPath()) && Objects.equals(oldItem.getKey(), newItem.getKey());
		}

		/**
		 * コンストラクター
		 */
		private SlideItemCallback()
		{
			super();
		}
	}
}
