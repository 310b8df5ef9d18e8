/*
 * An artist row that expands or collapses a group of rows. The containing ConcatAdapter arrives
 * through onAttached. The expanded state lives in a MutableStateFlow, created lazily from the
 * group's isExpanded, handed to the view holder on each bind, and refreshed after each toggle.
 * Clicking the holder's group indicator toggles the group and copies its new state into the flow.
 * onAttached must run before the first bind or click, or an uninitialized-property exception is
 * thrown.
 */
package app.album;

import android.view.View;

import jp.welmerex.ValvoTia.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import app.adapter.AttachListener;
import app.adapter.ConcatAdapter;
import app.adapter.ItemViewHolder;
import app.adapter.ListItem;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

/**
 * アーティストリストのアイテム
 */
public final class ArtistItem extends ListItem implements AttachListener {
    /** アーティスト情報 */
    private final androidx.media3.common.MediaItem artist;
    /**
     * Set only through onAttached; it must be set before the expanded flow is first read or the toggle is
     * clicked.
     */
    private ConcatAdapter expandableGroup;

    // 展開状態を保持するフロー（初回参照時に生成）
    private final Lazy expandedFlow = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0() {
        @Override
        public final MutableStateFlow invoke() {
            ConcatAdapter group = expandableGroup;
            if (group == null) {
                // This call always throws, so the null assignment below never takes effect.
                Intrinsics.throwUninitializedPropertyAccessException("expandableGroup");
                group = null;
            }
            // With LazyThreadSafetyMode.NONE there is no locking, so the first read must stay on
            // one thread. The seed is the group's state at that first read, not at construction.
            return StateFlowKt.MutableStateFlow(group.isExpanded());
        }
    });

    public ArtistItem(androidx.media3.common.MediaItem artist) {
        Intrinsics.checkNotNullParameter(artist, "artist");
        this.artist = artist;
    }

    public final androidx.media3.common.MediaItem getArtist() {
        return this.artist;
    }

    @Override
    public int getItemLayoutRes() {
        return R.layout.list_item_media_artist;
    }

    @Override
    public MediaTrackViewHolder onCreateViewHolder(View itemView) {
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        return new MediaTrackViewHolder(itemView);
    }

    private final MutableStateFlow getExpandedFlow() {
        return (MutableStateFlow) this.expandedFlow.getValue();
    }

    public void bindArtistHolder(final MediaTrackViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Every bind passes the same lazily created flow, so a holder rebound after a toggle shows
        // the current state.
        holder.bind(this.artist, getExpandedFlow());
        // Each bind sets a new listener that replaces the old one, so a recycled indicator view
        // toggles whichever item is bound to it now.
        holder.getGroupIndicator().setOnClickListener(v -> onClickToggle(this, v));
    }

    private static void onClickToggle(ArtistItem this_, View view) {
        Intrinsics.checkNotNullParameter(this_, "this$0");
        this_.toggleExpanded();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int i) {
        bindArtistHolder((MediaTrackViewHolder) holder, i);
    }

    @Override
    public void onAttached(ConcatAdapter onToggleListener) {
        Intrinsics.checkNotNullParameter(onToggleListener, "onToggleListener");
        // A later call replaces the group, but a flow that already exists keeps its value until
        // the next toggle.
        this.expandableGroup = onToggleListener;
    }

    private void toggleExpanded() {
        ConcatAdapter group = this.expandableGroup;
        if (group == null) {
            Intrinsics.throwUninitializedPropertyAccessException("expandableGroup");
            group = null;
        }
        group.toggleHeaderVisibility();
        // The new state is read back from the group rather than by negating the flow's value, so
        // the flow matches whatever the group reports after toggleHeaderVisibility.
        getExpandedFlow().setValue(group.isExpanded());
    }
}
