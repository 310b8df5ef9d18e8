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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adapter for displaying album tracks.
 *
 * - Caches view references in a ViewHolder
 * - Loads the lyrics indicator asynchronously
 */
internal class AlbumTracksAdapter(
    private val context: Context,
    private val album: MediaItem,
    private val coroutineScope: CoroutineScope
) : BaseAdapter(), CoroutineScope by coroutineScope {
    private val inflater = LayoutInflater.from(context)
    private var tracks: List<MediaItem> = emptyList()
    private var showDiscNumber = false
    private var showSubtitle = false

    // Job for the pending track update
    private var pendingJob: Job? = null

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
     * Update tracks, cancelling any update still in progress.
     * Disc numbers are shown when the tracks span more than one disc,
     * and the artist line when the tracks have more than one artist.
     *
     * @param trackList The new list of tracks to display. Pass null or empty list to show no tracks.
     * @param callback Called after UI update is complete
     */
    fun updateTracks(trackList: List<MediaItem>?, callback: () -> Unit) {
        // Cancel any pending update
        pendingJob?.cancel()

        // Handle null or empty list
        if (trackList.isNullOrEmpty()) {
            // This path finishes synchronously, so the callback runs before updateTracks returns.
            pendingJob = null
            tracks = emptyList()
            showDiscNumber = false
            notifyDataSetChanged()
            callback()
            return
        }

        // The previous update was cancelled above, so its callback never runs. Until this
        // coroutine runs, the adapter keeps showing the old tracks.
        pendingJob = launch {
            tracks = trackList
            showDiscNumber = withContext(Dispatchers.Default) {
                // Tracks without a disc number are ignored. For example, discs [1, 1, 2] give two
                // distinct values, so the disc prefix is shown.
                tracks.mapNotNull { it.mediaMetadata.discNumber }.distinct().count() > 1
            }
            showSubtitle = withContext(Dispatchers.Default) {
                // Tracks without an artist are ignored. The artist line appears only when at least
                // two different artists remain.
                tracks.mapNotNull { it.mediaMetadata.artist }.distinct().count() > 1
            }
            notifyDataSetChanged()
            callback()
        }
    }

    override fun hasStableIds(): Boolean = true
    override fun getCount(): Int = tracks.size
    override fun getItem(position: Int): MediaItem = tracks[position]
    /**
     * The id comes from mediaId, so the same track keeps its id across updates, as hasStableIds
     * promises.
     */
    override fun getItemId(position: Int): Long = tracks[position].mediaId.hashCode().toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // ViewHolder pattern: cache view references for better performance
        val view = convertView ?: inflater.inflate(R.layout.list_item_media_track, parent, false).apply {
            // The holder is attached only when a row is inflated. Recycled rows already carry it
            // under key_0.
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
        var trackTitle: CharSequence = MediaUtils.trackOrUnknown(context, trackMetadata.title?.toString())
        val trackNumber = trackMetadata.trackNumber
        val discNumber = trackMetadata.discNumber

        if (trackNumber != null) {
            val resolvedAttr = MediaUtils.resolveThemeResource(context, android.R.attr.textColorSecondary)
            val color = context.getColor(resolvedAttr)
            val span = SpannableStringBuilder()
            val foregroundColorSpan = ForegroundColorSpan(color)

            val spanStart = span.length
            if (showDiscNumber && discNumber != null) {
                val hyphen = context.getString(R.string.hyphen)
                // For example, disc 2 and track 5 give "2", the hyphen string, then "5. ".
                span.append("$discNumber$hyphen$trackNumber. ")
            } else {
                span.append("$trackNumber. ")
            }
            // Only the number prefix is tinted. Because the end is exclusive, the title appended
            // next keeps the default color.
            span.setSpan(foregroundColorSpan, spanStart, span.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            span.append(trackTitle)
            // This stores an immutable copy, so later edits to the builder cannot change the
            // displayed text.
            trackTitle = SpannedString(span)
        }

        viewHolder.line1.text = trackTitle

        val artistName = MediaUtils.artistOrUnknown(context, trackMetadata.artist?.toString())
        if (showSubtitle) {
            viewHolder.line2.visibility = View.VISIBLE
            viewHolder.line2.text = artistName
        } else {
            viewHolder.line2.visibility = View.GONE
        }

        // Update duration
        val durationMillis = getDuration(trackMetadata)
        // Milliseconds are truncated to whole seconds, so 125900 ms gives 125 s. A missing
        // duration shows as 0.
        viewHolder.duration.text = MediaUtils.formatDuration(context, (durationMillis ?: 0).toLong() / 1000)

        // Show the now playing indicator for the currently playing track
        val currentPlayingId = MediaServiceBinder.getPlaybackControl().currentItemId()
        // This is checked only at bind time, so the indicator changes only when the row is
        // rebound.
        val isPlaying = getItemId(track) == currentPlayingId
        viewHolder.nowPlayingIndicator.visibility = if (isPlaying) View.VISIBLE else View.INVISIBLE

        // Hide lyrics indicator by default (will be shown asynchronously if lyrics exist)
        viewHolder.lyricsIndicator.visibility = View.INVISIBLE
        // The indicator is cleared first so a recycled row never shows the icon of the track it
        // held before.
        viewHolder.lyricsIndicator.setImageDrawable(null)

        // Asynchronously load lyrics indicator
        val currentJob = view.getTag(R.id.key_1) as Job?
        currentJob?.cancel() // Cancel previous job for this view
        // The lookup for the track this view held before is cancelled, so a slower earlier result
        // cannot draw its icon over this row.
        val newJob = launch {
            val foundBy = context.contentResolver.queryFoundBy(track)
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
        // The job is kept on the view so the next bind of this view can cancel it.
        view.setTag(R.id.key_1, newJob) // Store job reference

        return view
    }
}
