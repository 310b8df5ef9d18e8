/*
 * Binds one album row: a title line, a track-count line built from the total and per-artist
 * counts, a themed background, and artwork that falls back to a theme drawable. A coroutine
 * launched in the holder's scope collects a flow of whether this album is the current item, and
 * shows or hides the now-playing indicator to match. That flow emits once when collection starts
 * and again on each meta change. Theme resources are resolved once per holder and reused on every
 * bind.
 */
package app.album

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import app.main.GlideHelper
import app.media.CoroutineViewHolder
import app.media.MediaUtils
import app.media.observeMetaChanged
import app.mediastore.MediaStoreItemsKt.getItemId
import app.mediastore.MediaStoreItemsKt.getNumberOfTracks
import app.mediastore.MediaStoreItemsKt.getNumberOfTracksForArtist
import com.valvotia.android.apps.music.media.MediaServiceBinder
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import player.PlaybackStatus

/**
 * RecyclerView ViewHolder for an album row using coroutines.
 *
 * The Now Playing indicator follows a Flow of meta changes.
 */
class ArtistAlbumViewHolder(itemView : View): CoroutineViewHolder(itemView) {

    private val mediaArtwork : ImageView = itemView.findViewById(R.id.media_artwork)
    private val line1: TextView = itemView.findViewById(R.id.line1)
    private val line2: TextView = itemView.findViewById(R.id.line2)
    private val mediaNowPlayingIndicator: ImageView = itemView.findViewById(R.id.media_now_playing_indicator)
    /**
     * Resolved once from the theme, so each bind reuses the same drawable as both placeholder and
     * error image.
     */
    private val artworkDrawableId: Int = MediaUtils.resolveThemeResource(itemView.context,
        R.attr.mediaArtworkThumbnailDrawable)
    private val selectableItemBackgroundId: Int = MediaUtils.resolveThemeResource(itemView.context,
        R.attr.selectableItemBackground)

    fun bind(album: MediaItem) {


        val context = itemView.context

        itemView.setBackgroundResource(selectableItemBackgroundId)
        line1.text = MediaUtils.albumOrUnknown(context, album.mediaMetadata.title?.toString())

        // A missing count becomes 0 instead of null before it reaches the text helper.
        val nTracks = getNumberOfTracks(album.mediaMetadata) ?: 0
        val nTracksByArtist = getNumberOfTracksForArtist(album.mediaMetadata) ?: 0

        line2.text = MediaUtils.getCompilationTrackText(context, nTracks, nTracksByArtist, album.mediaMetadata.artist?.toString())


        val binder = MediaServiceBinder.getPlaybackControl()

        // onStart emits the current state at once, so the indicator is right before any meta
        // change arrives; each later change re-asks the binder.
        val isNowPlaying = observeMetaChanged(context).map { matchesNowPlaying(album, binder) }.onStart { this.emit(matchesNowPlaying(album, binder)) }

        scope.launch {
            isNowPlaying.collectLatest {
                // INVISIBLE keeps the indicator's space in the layout, so the row does not shift
                // when it toggles.
                mediaNowPlayingIndicator.visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }

        GlideHelper.withView(itemView)
            .load(album.mediaMetadata.artworkUri)
            .placeholder(artworkDrawableId)
            .error(artworkDrawableId)
            .into(mediaArtwork)
    }


    companion object {
        /**
         * True only when the item's id equals the binder's current item id.
         */
        private fun matchesNowPlaying(mediaItem: MediaItem , binder : PlaybackStatus): Boolean {
            return getItemId(mediaItem) == binder.currentItemId()
        }
    }

}
