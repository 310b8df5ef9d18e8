/*
 * Builds a ResourceStatusViewHolder for a given parent by inflating the status row layout and
 * wiring in the retry callback.
 */
package resourcestatus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ids.LayoutIds;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class ResourceStatusViewHolderKt {
    /**
     * Neither companion nor companion2 is read beyond the null check. The parent only supplies the
     * context for inflation and the layout params.
     */
    public static final ResourceStatusViewHolder createResourceStatusViewHolder(ResourceStatusViewHolder.Companion companion, ViewGroup parent, Function0 onClickRetry) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(onClickRetry, "onClickRetry");
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        ResourceStatusViewHolder.Companion companion2 = ResourceStatusViewHolder.Companion;
        // attachToRoot is false because RecyclerView attaches holder views itself.
        View inflate = from.inflate(LayoutIds.itemLayout, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflate(R.layout.vh_reso…ce_status, parent, false)");
        return new ResourceStatusViewHolder(inflate, onClickRetry);
    }

}
