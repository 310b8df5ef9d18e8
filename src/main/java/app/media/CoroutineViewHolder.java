package app.media;

import android.view.View;

import app.adapter.ItemClickListener;
import app.adapter.ItemLongClickListener;
import app.adapter.ItemViewHolder;
import app.adapter.ListItem;
import pd.i0_2;
import pd.j0_2;
import pd.l2_2;
import pd.w0_2;

/**
 * Builds a new i0_2 scope on each bind. Subclasses reach it through getScope.
 */
public abstract class CoroutineViewHolder extends ItemViewHolder {

    private i0_2 scope;

    public CoroutineViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(ListItem item, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        if (scope != null) {
            // A scope from an earlier bind is passed to j0_2.c before it is replaced.
            j0_2.c(scope, null, 1, null);
        }
        scope = j0_2.a(l2_2.b(null, 1, null)
                        .I(w0_2.c().t0())
        );

        // The scope is set before super.bind, so work started during binding can already use it.
        super.bind(item, clickListener, longClickListener);
    }

    @Override
    public void unbind() {
        super.unbind();

        if (scope != null) {
            j0_2.c(scope, null, 1, null);
        }
    }

    /**
     * Throws until the first bind.
     */
    protected final i0_2 getScope() {
        if (scope == null) {
            throw new IllegalStateException("CoroutineScope is not available outside of the `bind` method");
        }

        return scope;
    }

}
