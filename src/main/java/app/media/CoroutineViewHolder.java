/*
 * Ties coroutine work to the holder's binding. bind cancels any old scope and makes a fresh one
 * before the base bind runs, so code reached from that bind can already use getScope, and unbind
 * cancels the scope after the base unbind.
 */
package app.media;

import android.view.View;

import app.adapter.ItemClickListener;
import app.adapter.ItemLongClickListener;
import app.adapter.ItemViewHolder;
import app.adapter.ListItem;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Builds a new CoroutineScope on each bind. Subclasses reach it through getScope.
 */
public abstract class CoroutineViewHolder extends ItemViewHolder {

    private CoroutineScope scope;

    public CoroutineViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(ListItem item, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        if (scope != null) {
            // A scope from an earlier bind is cancelled before it is replaced.
            CoroutineScopeKt.cancel(scope, null);
        }
        // SupervisorJob keeps one failing child from cancelling its siblings, and the immediate
        // main dispatcher runs work at once when already on the main thread.
        scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null)
                        .plus(Dispatchers.getMain().getImmediate())
        );

        super.bind(item, clickListener, longClickListener);
    }

    @Override
    public void unbind() {
        super.unbind();

        if (scope != null) {
            CoroutineScopeKt.cancel(scope, null);
        }
    }

    protected final CoroutineScope getScope() {
        // unbind leaves the cancelled scope in the field, so this check fails only before the
        // first bind.
        if (scope == null) {
            throw new IllegalStateException("CoroutineScope is not available outside of the `bind` method");
        }

        return scope;
    }

}
