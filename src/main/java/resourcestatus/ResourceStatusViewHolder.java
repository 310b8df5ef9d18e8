/*
 * Shows the load state of a paged list as a single list row with a progress view, a message text
 * and a retry button. The constructor looks up the three child views once and routes retry clicks
 * to the callback it is given. bind switches their visibility for each LoadState. New instances
 * come from the companion-based helper in ResourceStatusViewHolderKt.
 */
package resourcestatus;

import android.view.View;
import android.widget.TextView;

import androidx.paging.LoadState;
import androidx.recyclerview.widget.RecyclerView;

import app.ids.ViewIds;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ResourceStatusViewHolder extends RecyclerView.ViewHolder {

    public static final Companion Companion = new Companion(null);
    /**
     * Shown only while the state is Loading.
     */
    private final View progressView;
    /**
     * Shown only for Error, and holds that error's localized message.
     */
    private final TextView messageView;
    private final View retryButton;
    /**
     * Called with no arguments on each retry click. Any retry logic lives in the caller.
     */
    private final Function0 onRetry;

    public ResourceStatusViewHolder(View itemView, Function0 onClickRetry) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        Intrinsics.checkNotNullParameter(onClickRetry, "onClickRetry");
        this.onRetry = onClickRetry;
        // The lookups fail fast through the null checks if the inflated layout lacks any of these
        // ids, so the holder never keeps a null view.
        View findViewById = itemView.findViewById(ViewIds.subtitleView);
        Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.…resource_status_progress)");
        this.progressView = findViewById;
        View findViewById2 = itemView.findViewById(ViewIds.titleView);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.…_resource_status_message)");
        this.messageView = (TextView) findViewById2;
        View findViewById3 = itemView.findViewById(ViewIds.actionView);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.…vh_resource_status_retry)");
        this.retryButton = findViewById3;
        this.retryButton.setOnClickListener(view -> onRetryClicked(this, view));
    }

    /**
     * Static click target for the constructor's listener. It forwards to the callback stored on
     * the given holder.
     */
    private static final void onRetryClicked(ResourceStatusViewHolder this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.onRetry.invoke();
    }

    /**
     * Message text changes only on Error, so after a later Loading state the old text remains but
     * is hidden. For example, Loading shows only progress, and Error shows message and retry but
     * hides progress.
     */
    public final void bind(LoadState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        boolean error = state instanceof LoadState.Error;
        if (error) {
            this.messageView.setText(((LoadState.Error) state).getError().getLocalizedMessage());
        }
        // NotLoading hides all three views.
        this.progressView.setVisibility(state instanceof LoadState.Loading ? View.VISIBLE : View.GONE);
        this.messageView.setVisibility(error ? View.VISIBLE : View.GONE);
        this.retryButton.setVisibility(error ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty holder object whose only use here is as the receiver for
     * createResourceStatusViewHolder.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
