package app.album

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import app.lyrics.LyricsSource
import app.media.MediaUtils
import app.media.queryFoundBy
import app.mediastore.MediaStoreItemsKt.getDuration
import app.mediastore.MediaStoreItemsKt.getItemId
import com.valvotia.android.apps.music.media.MediaServiceBinder
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Adapter for displaying recently added tracks.
 * Shows artist and album name in line2.
 *
 * - Caches view references in a ViewHolder
 * - Loads the lyrics indicator asynchronously
 */
internal class RecentlyAddedTracksAdapter(
    private val context: Context,
    private val coroutineScope: CoroutineScope
) : BaseAdapter(), CoroutineScope by coroutineScope {
    private val inflater = LayoutInflater.from(context)
    private var tracks: List<MediaItem> = emptyList()

    /**
     * The resolver is read once and reused by every lyrics lookup.
     */
    private val contentResolver = context.contentResolver

    private val userIconRes = MediaUtils.resolveThemeResource(context, R.attr.lyricsFoundByUserIconDrawable)
    private val appIconRes = MediaUtils.resolveThemeResource(context, R.attr.lyricsFoundByAppIconDrawable)

    /**
     * ViewHolder pattern to cache view references for better performance.
     * Avoids repeated findViewById calls during list scrolling.
     */
    private class ViewHolder {
        lateinit var line1: TextView
        lateinit var line2: TextView
        lateinit var duration: TextView
        lateinit var nowPlayingIndicator: ImageView
        lateinit var lyricsIndicator: ImageView
    }

    /**
     * Update tracks.
     *
     * @param trackList The new list of tracks to display. Pass null or empty list to show no tracks.
     * @param callback Called after UI update is complete
     */
    fun updateTracks(trackList: List<MediaItem>?, callback: () -> Unit) {
        // Handle null list
        tracks = trackList ?: emptyList()
        notifyDataSetChanged()
        callback()
    }

    override fun hasStableIds(): Boolean = true
    override fun getCount(): Int = tracks.size
    override fun getItem(position: Int): MediaItem = tracks[position]
    /**
     * The id comes from mediaId, so a track keeps its id when the list is replaced.
     */
    override fun getItemId(position: Int): Long = tracks[position].mediaId.hashCode().toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // ViewHolder pattern: cache view references for better performance
        val view = convertView ?: inflater.inflate(R.layout.list_item_media_track, parent, false).apply {
            // The holder is attached only on inflation. Recycled rows reuse it from key_0.
            setTag(R.id.key_0, ViewHolder().apply {
                line1 = findViewById(R.id.line1)
                line2 = findViewById(R.id.line2)
                duration = findViewById(R.id.media_duration)
                nowPlayingIndicator = findViewById(R.id.media_now_playing_indicator)
                lyricsIndicator = findViewById(R.id.lyrics_indicator)
            })
        }
        val viewHolder = view.getTag(R.id.key_0) as ViewHolder

        val track = getItem(position)
        val trackMetadata = track.mediaMetadata

        // Update track info
        val trackTitle: CharSequence = MediaUtils.trackOrUnknown(context, trackMetadata.title?.toString())

        viewHolder.line1.text = trackTitle

        val artistName = MediaUtils.artistOrUnknown(context, trackMetadata.artist?.toString())
        val albumName = MediaUtils.albumOrUnknown(context, trackMetadata.albumTitle?.toString())

        val colorAttr = MediaUtils.resolveThemeResource(context, android.R.attr.textColorTertiary)
        val color = context.getColor(colorAttr)
        val span = SpannableStringBuilder()

        val hyphen = context.getString(R.string.hyphen)
        span.append(artistName)
        // The span starts after the artist, so only the separator gets the tertiary color.
        val spanStart = span.length
        span.append(" $hyphen ")
        // The end is exclusive, so the album name appended next stays in the default color.
        span.setSpan(ForegroundColorSpan(color), spanStart, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        span.append(albumName)

        viewHolder.line2.text = SpannedString(span)

        // Update duration
        val durationMillis = getDuration(trackMetadata)
        // Milliseconds are truncated to seconds, so 59999 ms shows as 59 s. A missing duration
        // shows as 0.
        viewHolder.duration.text = MediaUtils.formatDuration(context, (durationMillis ?: 0).toLong() / 1000)

        // Show the now playing indicator for the currently playing track
        val currentPlayingId = MediaServiceBinder.getPlaybackControl().currentItemId()
        // This is compared only when the row is bound, so a change of the playing track shows
        // after a rebind.
        val isPlaying = getItemId(track) == currentPlayingId
        viewHolder.nowPlayingIndicator.visibility = if (isPlaying) View.VISIBLE else View.INVISIBLE

        // Hide lyrics indicator by default (will be shown asynchronously if lyrics exist)
        viewHolder.lyricsIndicator.visibility = View.INVISIBLE
        // The indicator is reset before the async lookup so a recycled row drops the previous
        // track's icon.
        viewHolder.lyricsIndicator.setImageDrawable(null)

        // Asynchronously load lyrics indicator
        val currentJob = view.getTag(R.id.key_1) as? Job
        // A safe cast is used, so a view with no job tagged yet simply skips the cancel.
        currentJob?.cancel() // Cancel previous job for this view
        val newJob = launch {
            val foundBy = contentResolver.queryFoundBy(track)
            when (foundBy) {
                LyricsSource.USER -> {
                    viewHolder.lyricsIndicator.visibility = View.VISIBLE
                    viewHolder.lyricsIndicator.setImageResource(userIconRes)
                }
                LyricsSource.APP -> {
                    viewHolder.lyricsIndicator.visibility = View.VISIBLE
                    viewHolder.lyricsIndicator.setImageResource(appIconRes)
                }
                else -> { /* no-op: indicator already hidden */ }
            }
        }
        // The new job is stored so the next bind of this view can cancel it before it updates the
        // reused holder.
        view.setTag(R.id.key_1, newJob) // Store job reference

        return view
    }
}
