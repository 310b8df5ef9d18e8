/*
 * Fills one album row with the item's album title and artist, falling back to the unknown-value
 * helpers when either is missing, and loads its artwork. It also shows or hides a now-playing
 * indicator. The indicator listens for a metadata-changed broadcast, which arrives through
 * LiveData turned into a flow. Each broadcast re-checks whether this item's id equals the playback
 * control's current item id, and one check is emitted before any broadcast arrives. The flow is
 * collected in the holder's coroutine scope.
 */
package app.album

import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.asFlow
import androidx.media3.common.MediaItem
import app.livedata.BroadcastLiveDataKt.broadcastLiveData
import app.main.GlideHelper
import app.mediastore.MediaStoreItemsKt.getItemId
import com.valvotia.android.apps.music.media.MediaServiceBinder
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import player.PlaybackStatus
import app.media.CoroutineViewHolder
import app.media.MediaUtils.albumOrUnknown
import app.media.MediaUtils.artistOrUnknown
import app.media.MediaUtils.resolveThemeResource

/**
 * 專輯列表項目的 ViewHolder。
 * 顯示專輯封面、標題、藝術家，以及目前播放指示器。
 */
class AlbumViewHolder(itemView: View) : CoroutineViewHolder(itemView) {
    private val artwork: ImageView = itemView.findViewById(R.id.media_artwork)
    private val title: TextView = itemView.findViewById(R.id.line1)
    private val subtitle: TextView = itemView.findViewById(R.id.line2)
    private val nowPlayingIndicator: ImageView = itemView.findViewById(R.id.media_now_playing_indicator)
    /**
     * Both theme attributes are resolved once, when the holder is built, and reused on every bind;
     * the artwork one serves as both the loading and the error image.
     */
    private val artworkPlaceholder = resolveThemeResource(itemView.context, R.attr.mediaArtworkThumbnailDrawable)
    private val itemBackground = resolveThemeResource(itemView.context, R.attr.selectableItemBackground)

    fun bind(item: MediaItem) {
        val context = itemView.context

        itemView.setBackgroundResource(itemBackground)

        title.text = albumOrUnknown(context, item.mediaMetadata.albumTitle?.toString())
        subtitle.text = artistOrUnknown(context, item.mediaMetadata.artist?.toString())

        // The playback control is fetched once per bind, and every later re-check reads its
        // current item id again.
        val playbackStatus = MediaServiceBinder.getPlaybackControl()
        val changeIntentFilter = IntentFilter().apply {
            addAction("com.valvotia.android.apps.music.metachanged")
        }
        val changeFlow = broadcastLiveData(changeIntentFilter, context).asFlow()
        // 每次收到曲目變更廣播時重新判斷，並在開始時先送出目前狀態
        val currentSongFlow = changeFlow
            .map { isCurrent(item, playbackStatus) }
            .onStart { emit(isCurrent(item, playbackStatus)) }

        // collectLatest drops work for an older value when a newer one arrives; INVISIBLE rather
        // than GONE keeps the indicator's space, so the row layout does not shift when playback
        // changes.
        scope.launch {
            currentSongFlow.collectLatest {
                nowPlayingIndicator.visibility = if (it) View.VISIBLE else View.INVISIBLE
            }
        }

        // Glide is tied to the item view, and the placeholder stays in place while loading and
        // after a failed load.
        GlideHelper
            .withView(itemView)
            .load(item.mediaMetadata.artworkUri)
            .placeholder(artworkPlaceholder)
            .error(artworkPlaceholder)
            .into(artwork)
    }

    companion object {
        /**
         * True only when both ids are equal; for example, ids 42 and 42 give a visible indicator,
         * while 42 and 7 hide it.
         */
        private fun isCurrent(item: MediaItem, playbackStatus: PlaybackStatus): Boolean {
            return getItemId(item) == playbackStatus.currentItemId()
        }
    }
}
