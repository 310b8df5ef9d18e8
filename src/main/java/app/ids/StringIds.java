/*
 * Gathers the label and hint string resource IDs as constants.
 */
package app.ids;

import jp.welmerex.ValvoTia.R;

/**
 * 文字列リソースのID
 */
public abstract class StringIds
{
	public static final int labelText = R.string.labelText;
	public static final int hintText = R.string.hintText;
}
