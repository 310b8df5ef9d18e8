/*
 * Binds one list row for a grouped media item. It shows a name line and a count line from the
 * item's metadata, an expand/collapse arrow that follows a StateFlow, and a now-playing marker.
 * Two coroutines in the holder's scope do this work: one swaps the arrow icon on each expand
 * state, and the other combines the expand state with a flow that checks again, on every metadata
 * change, whether this item is the current one.
 */
package app.album

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import app.media.CoroutineViewHolder
import app.media.MediaUtils
import app.media.observeMetaChanged
import app.mediastore.MediaStoreItemsKt.getItemId
import app.mediastore.MediaStoreItemsKt.getNumberOfAlbums
import app.mediastore.MediaStoreItemsKt.getNumberOfTracks
import com.valvotia.android.apps.music.media.MediaServiceBinder
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import player.PlaybackStatus

class MediaTrackViewHolder(itemView: View) : CoroutineViewHolder(itemView) {
    private val line1: TextView = itemView.findViewById(R.id.line1)
    private val line2: TextView = itemView.findViewById(R.id.line2)
    private val nowPlayingIndicator: ImageView = itemView.findViewById(R.id.media_now_playing_indicator)
    val groupIndicator: ImageView = itemView.findViewById(R.id.group_indicator)
    private val selectableBackground = MediaUtils.resolveThemeResource(itemView.context, R.attr.selectableItemBackground)

    fun bind(artist: MediaItem, expandState: StateFlow<Boolean>) {
        val context = itemView.context

        itemView.setBackgroundResource(selectableBackground)
        groupIndicator.visibility = View.VISIBLE

        // Matches this item's metadata id against the playback control's current item id, and does
        // so fresh on every call.
        fun isNowPlaying(mediaItem: MediaItem, playbackState: PlaybackStatus): Boolean = getItemId(mediaItem) == playbackState.currentItemId()

        // collectLatest means each new expand state replaces the icon at once, and only the latest
        // value matters.
        scope.launch {
            expandState.collectLatest {
                if (it) {
                    groupIndicator.setImageResource(R.drawable.ic_baseline_expand_less_24)
                } else {
                    groupIndicator.setImageResource(R.drawable.ic_baseline_expand_more_24)
                }
            }
        }

        val trackArtist = artist.mediaMetadata.artist
        // A missing album or track count becomes 0 before it reaches the count text.
        val trackNumAlbums = getNumberOfAlbums(artist.mediaMetadata) ?: 0
        val trackNumSongs = getNumberOfTracks(artist.mediaMetadata) ?: 0

        line1.text = MediaUtils.artistOrUnknown(context, trackArtist?.toString())
        line2.text = MediaUtils.getTrackOrAlbumCountText(context, trackNumAlbums, trackNumSongs, trackArtist?.toString())

        // The playback control is looked up once per bind, but isNowPlaying queries it again on
        // every emission.
        val playbackControl = MediaServiceBinder.getPlaybackControl()
        // The metadata-change value is ignored and only acts as a trigger. onStart supplies a
        // first result so combine can emit before any change arrives.
        val isNowPlayingFlow =
                observeMetaChanged(context).map {
                    isNowPlaying(artist, playbackControl)
                }.onStart {
                    emit(isNowPlaying(artist, playbackControl))
                }

        scope.launch {
            expandState.combine(isNowPlayingFlow) { isExpanded, isNowPlaying -> Pair(isExpanded, isNowPlaying)}.collectLatest {
                // The marker shows only when the row is collapsed and playing, so expanded and
                // playing gives INVISIBLE. INVISIBLE keeps the layout space.
                nowPlayingIndicator.visibility = if (!it.first && it.second) View.VISIBLE else View.INVISIBLE
            }
        }
    }
}
