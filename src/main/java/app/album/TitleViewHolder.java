/*
 * Row holder that finds the title TextView once and sets its text from a string resource on each
 * bind.
 */
package app.album;

import android.view.View;
import android.widget.TextView;

import jp.welmerex.ValvoTia.R;

import app.media.CoroutineViewHolder;

import kotlin.jvm.internal.Intrinsics;

public final class TitleViewHolder extends CoroutineViewHolder {

    private final TextView titleView;

    public TitleViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        View view = itemView.findViewById(R.id.title);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.title)");
        this.titleView = (TextView)view;
    }

    /**
     * titleRes must be a string resource id; setText with an unknown id throws
     * Resources.NotFoundException.
     */
    public final void bindTitle(int titleRes) {
        this.titleView.setText(titleRes);
    }
}
