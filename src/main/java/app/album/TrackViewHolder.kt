/*
 * Fills one list row for a media track with its title, an artist–album subtitle, its duration and
 * two status icons. bind writes the text at once, then starts two coroutines in the holder's
 * scope. One re-checks whether this track is the playing item each time a metachanged broadcast
 * arrives, and once at start. The other follows where lyrics for the track were found and picks
 * the lyrics icon. Icons switch between VISIBLE and INVISIBLE, so they keep their space in the
 * row.
 */
package app.album

import android.content.IntentFilter
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.asFlow
import androidx.media3.common.MediaItem
import app.livedata.BroadcastLiveDataKt.broadcastLiveData
import app.media.CoroutineViewHolder
import app.media.MediaUtils
import app.media.observeFoundBy
import app.mediastore.MediaStoreItemsKt.getDuration
import app.mediastore.MediaStoreItemsKt.getItemId
import com.valvotia.android.apps.music.media.MediaServiceBinder
import app.lyrics.LyricsSource
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import player.PlaybackStatus

class TrackViewHolder(itemView: View) : CoroutineViewHolder(itemView) {
    private val titleView = itemView.findViewById<TextView>(R.id.line1)
    private val subtitleView = itemView.findViewById<TextView>(R.id.line2)
    private val durationView = itemView.findViewById<TextView>(R.id.media_duration)
    private val nowPlayingIcon = itemView.findViewById<ImageView>(R.id.media_now_playing_indicator)
    private val lyricsIcon = itemView.findViewById<ImageView>(R.id.lyrics_indicator)
    /**
     * These theme resources are resolved once, when the holder is created, and reused on every
     * bind.
     */
    private val userLyricsIconRes = MediaUtils.resolveThemeResource(itemView.context, R.attr.lyricsFoundByUserIconDrawable)
    private val appLyricsIconRes = MediaUtils.resolveThemeResource(itemView.context, R.attr.lyricsFoundByAppIconDrawable)
    private val selectableBackgroundRes = MediaUtils.resolveThemeResource(itemView.context, R.attr.selectableItemBackground)

    fun bind(track: MediaItem) {
        val context = itemView.context

        itemView.isClickable = true
        itemView.isLongClickable = true
        itemView.setBackgroundResource(selectableBackgroundRes)

        val metadata = track.mediaMetadata
        val title = MediaUtils.trackOrUnknown(context, metadata.title?.toString())
        titleView.text = title
        val artist = MediaUtils.artistOrUnknown(context, metadata.artist?.toString())
        val album = MediaUtils.albumOrUnknown(context, metadata.albumTitle?.toString())

        val subtitle = SpannableStringBuilder()
        val subtitleColor = context.getColor(MediaUtils.resolveThemeResource(context, android.R.attr.textColorTertiary))
        val hyphen = context.getString(R.string.hyphen)
        subtitle.append(artist)
        // Arguments are evaluated left to right, so the start is the length before the separator
        // is appended and the end is the length after. For example, artist "Abc" with hyphen "-"
        // gives span 3..6 over " - ", so only the separator takes the tertiary color.
        subtitle.setSpan(
            ForegroundColorSpan(subtitleColor),
            subtitle.length,
            subtitle.append(" $hyphen ").length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        subtitle.append(album)
        subtitleView.text = SpannedString(subtitle)
        val duration = getDuration(metadata)
        // The duration is divided by 1000 with integer division before formatting, so 215400
        // becomes 215; a null duration is formatted as 0.
        durationView.text = MediaUtils.formatDuration(context, (duration?.toLong() ?: 0L) / 1000L)

        val playbackControl = MediaServiceBinder.getPlaybackControl()
        val filter = IntentFilter()
        filter.addAction("com.valvotia.android.apps.music.metachanged")
        val trackChangedLiveData = broadcastLiveData(filter, context)

        // map re-checks on each broadcast, and onStart emits the current state first, so the icon
        // is right before any broadcast arrives.
        val isNowPlayingFlow = trackChangedLiveData.asFlow()
            .map {
                isNowPlaying(track, playbackControl)
            }.onStart {
                emit(isNowPlaying(track, playbackControl))
            }
        scope.launch {
            // collectLatest drops an unfinished update when a newer value comes in, so the last
            // value always wins.
            isNowPlayingFlow.collectLatest {
                nowPlayingIcon.visibility = if (it) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }

        // The icon is reset first so a reused holder does not show the previous track's lyrics
        // icon until the new flow emits.
        lyricsIcon.visibility = View.INVISIBLE
        lyricsIcon.setImageDrawable(null) // hidden until the lyrics source is known
        scope.launch {
            context.contentResolver.observeFoundBy(track).collectLatest {
                when (it) {
                    LyricsSource.APP -> {
                        lyricsIcon.visibility = View.VISIBLE
                        lyricsIcon.setImageResource(appLyricsIconRes)
                    }

                    LyricsSource.USER -> {
                        lyricsIcon.visibility = View.VISIBLE
                        lyricsIcon.setImageResource(userLyricsIconRes)
                    }

                    else -> lyricsIcon.visibility = View.INVISIBLE
                }
            }
        }
    }

    companion object {
        /**
         * A track counts as now playing only when its item id equals the playback control's
         * current item id.
         */
        private fun isNowPlaying(track: MediaItem, playbackControl: PlaybackStatus): Boolean {
            return getItemId(track) == playbackControl.currentItemId()
        }
    }
}
