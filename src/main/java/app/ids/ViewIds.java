/*
 * Collects the title, subtitle and action view IDs as constants for lookup.
 */
package app.ids;

import jp.welmerex.ValvoTia.R;

/**
 * ビューのID
 */
public abstract class ViewIds
{
	public static final int titleView = R.id.title_view;

	public static final int subtitleView = R.id.subtitle_view;

	public static final int actionView = R.id.action_view;

}
