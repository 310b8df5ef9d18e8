/*
 * Binds one playlist MediaItem to a list row by setting the row background and the title from the
 * item's metadata. On API 30 and later it compares the playlist's owner package with this app's
 * package. A mismatch shows both the lock icon and the subtitle. On older versions both stay
 * hidden. The two visibility flags are computed the same way, so they always agree.
 */
package app.album;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import jp.welmerex.ValvoTia.R;

import app.media.CoroutineViewHolder;
import app.media.MediaUtils;
import app.mediastore.MediaStoreItemsKt;

import kotlin.jvm.internal.Intrinsics;

public final class PlaylistViewHolder extends CoroutineViewHolder {

    private final View lockView;
    private final View subtitleView;
    private final TextView titleView;
    /**
     * Resolved once per holder from the theme's selectableItemBackground attribute and reapplied
     * on every bind.
     */
    private final int backgroundRes;

    public PlaylistViewHolder(View itemView) {
        super(itemView);
        Intrinsics.checkNotNullParameter(itemView, "itemView");
        View view = itemView.findViewById(R.id.media_playlist);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.media_playlist)");
        this.titleView = (TextView)view;
        view = itemView.findViewById(R.id.lock);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.id.lock)");
        this.lockView = view;
        view = itemView.findViewById(R.id.media_playlist_subtitle);
        Intrinsics.checkNotNullExpressionValue(view, "itemView.findViewById(R.….media_playlist_subtitle)");
        this.subtitleView = view;
        this.backgroundRes = MediaUtils.resolveThemeResource(itemView.getContext(), R.attr.selectableItemBackground);
    }

    public final void bind(MediaItem playlist) {
        Intrinsics.checkNotNullParameter(playlist, "playlist");
        // The background is set again on each bind because holders are recycled between rows.
        this.itemView.setBackgroundResource(this.backgroundRes);
        this.titleView.setText(playlist.mediaMetadata.title);
        int sdkInt = Build.VERSION.SDK_INT;

        // Playlists owned by another app are shown locked (API 30+ only)
        boolean showLock;
        if (sdkInt >= Build.VERSION_CODES.R) {
            MediaMetadata metadata = playlist.mediaMetadata;
            Intrinsics.checkNotNullExpressionValue(metadata, "playlist.mediaMetadata");
            // areEqual accepts null, so a playlist with no owner package also counts as foreign
            // and is locked.
            showLock = !Intrinsics.areEqual(MediaStoreItemsKt.getOwnerPackageName(metadata), "jp.welmerex.ValvoTia");
        } else {
            showLock = false;
        }

        this.lockView.setVisibility(showLock ? View.VISIBLE : View.GONE);

        boolean showSubtitle;
        if (sdkInt >= Build.VERSION_CODES.R) {
            MediaMetadata metadata = playlist.mediaMetadata;
            Intrinsics.checkNotNullExpressionValue(metadata, "playlist.mediaMetadata");
            showSubtitle = !Intrinsics.areEqual(MediaStoreItemsKt.getOwnerPackageName(metadata), "jp.welmerex.ValvoTia");
        } else {
            showSubtitle = false;
        }

        // 0 and 8 are the values of View.VISIBLE and View.GONE.
        this.subtitleView.setVisibility(showSubtitle ? 0 : 8);
    }

}
