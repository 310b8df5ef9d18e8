/*
 * Exposes the single item layout resource ID as a constant.
 */
package app.ids;

import jp.welmerex.ValvoTia.R;

/**
 * レイアウトのID
 */
public abstract class LayoutIds
{
	public static final int itemLayout = R.layout.item;
}
