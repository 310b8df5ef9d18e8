/*
 * Adapter for a drag-sortable playlist track list. It keeps its own mutable copy of the tracks,
 * applies drops and removals to that copy, refreshes the list, then passes the indices to the
 * caller's callbacks. getView recycles rows through a ViewHolder kept in tag key_0, fills in the
 * title, an artist–album line with a tinted divider and the duration, then starts a lyrics-source
 * lookup for each row. That lookup's Job is kept in tag key_1 so a recycled row cancels the
 * previous lookup. submitTracks replaces the whole list.
 */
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
import app.mediastore.MediaStoreItemsKt.getPlaylistMemberId
import com.mobeta.android.dslv.DragSortListView
import jp.welmerex.ValvoTia.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Adapter for the list of tracks in a playlist.
 *
 */
class PlaylistTracksAdapter(
    private val context: Context,
    coroutineScope: CoroutineScope,
    private val onMove: (from: Int, to: Int) -> Unit,
    private val onRemove: (position: Int) -> Unit) : BaseAdapter(), DragSortListView.DragSortListener, CoroutineScope by coroutineScope {
    private val inflater = LayoutInflater.from(context)
    /**
     * Drawable ids are resolved from the theme once in init, not for each row.
     */
    private val lyricsFoundByUserIconRes: Int
    private val lyricsFoundByAppIconRes: Int
    /**
     * Replaced as a whole by submitTracks, and mutated in place by drop and remove.
     */
    private var items: MutableList<MediaItem> = mutableListOf()

    init {
        lyricsFoundByUserIconRes = MediaUtils.resolveThemeResource(context, R.attr.lyricsFoundByUserIconDrawable)
        lyricsFoundByAppIconRes = MediaUtils.resolveThemeResource(context, R.attr.lyricsFoundByAppIconDrawable)
    }
    /**
     * Moves the item locally before calling onMove. For example, with [A,B,C,D], from=1 and to=3,
     * removeAt gives [A,C,D] and add(3) gives [A,C,D,B].
     */
    override fun drop(from: Int, to: Int) {
        val item = items.removeAt(from)
        items.add(to, item)
        notifyDataSetChanged()
        onMove(from, to)
    }

    /**
     * Left empty, so the data changes only on the final drop.
     */
    override fun drag(from: Int, to: Int) {}

    override fun remove(which: Int) {
        items.removeAt(which)
        notifyDataSetChanged()
        onRemove(which)
    }

    /**
     * Stable ids come from getItemId, which uses the playlist member id.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getItemId(position: Int): Long {
        val item = items[position]
        // A track without a member id falls back to 0, so such tracks share id 0.
        return (getPlaylistMemberId(item.mediaMetadata) ?: 0).toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): MediaItem {
        return items[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val v: View
        val holder: ViewHolder
        // Only a newly inflated row gets a new ViewHolder. Recycled rows reuse the one stored in
        // tag key_0.
        if (convertView == null) {
            v = inflater.inflate(R.layout.list_item_media_track_in_playlist, parent, false)
            holder = ViewHolder()
            holder.line1 = v.findViewById(R.id.line1)
            holder.line2 = v.findViewById(R.id.line2)
            holder.duration = v.findViewById(R.id.media_duration)
            holder.nowPlayingIndicator = v.findViewById(R.id.media_now_playing_indicator)
            holder.lyricsIndicator = v.findViewById(R.id.lyrics_indicator)
            v.setTag(R.id.key_0, holder)
        } else {
            v = convertView
            holder = v.getTag(R.id.key_0) as ViewHolder
        }
        val track = getItem(position)
        val line1 = MediaUtils.trackOrUnknown(context, track.mediaMetadata.title?.toString())
        holder.line1.text = line1
        val line2 = MediaUtils.artistOrUnknown(context, track.mediaMetadata.artist?.toString())
        val line3 = MediaUtils.albumOrUnknown(context, track.mediaMetadata.albumTitle?.toString())
        // Builds "artist divider album", where the span covers only the divider with its spaces,
        // from start to length, tinted in the theme's tertiary text color.
        holder.line2.text = SpannedString(SpannableStringBuilder().apply {
            val color = context.getColor(MediaUtils.resolveThemeResource(context, android.R.attr.textColorTertiary))
            val divider = context.getString(R.string.hyphen)
            append(line2)
            val start = length
            append(" $divider ")
            setSpan(ForegroundColorSpan(color), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(line3)
        })
        // The stored duration is divided by 1000 with integer division before formatting, so
        // 215999 becomes 215. A missing duration becomes 0.
        val duration = MediaUtils.formatDuration(context, (getDuration(track.mediaMetadata)?.toLong() ?: 0L) / 1000)
        holder.duration.text = duration
        // Hidden for every row, because nothing in this adapter sets it.
        holder.nowPlayingIndicator.visibility = View.INVISIBLE

        // Check if there is lyrics in the media store.
        holder.lyricsIndicator.visibility = View.INVISIBLE
        // Clears the icon so a recycled row does not show the previous track's lyrics icon while
        // the new lookup is pending.
        holder.lyricsIndicator.setImageDrawable(null)

        // Cancels the earlier lookup for this row view, so a late result for an old track cannot
        // write into the reused row.
        val job = v.getTag(R.id.key_1) as? Job
        job?.cancel()
        // Runs in the adapter's delegated scope. Only USER or APP results show an icon, and any
        // other result leaves it hidden.
        v.setTag(R.id.key_1, launch {
            val resolver = context.contentResolver
            val found = resolver.queryFoundBy(track)
            when (found) {
                LyricsSource.USER -> {
                    holder.lyricsIndicator.visibility = View.VISIBLE
                    holder.lyricsIndicator.setImageResource(lyricsFoundByUserIconRes)
                }
                LyricsSource.APP -> {
                    holder.lyricsIndicator.visibility = View.VISIBLE
                    holder.lyricsIndicator.setImageResource(lyricsFoundByAppIconRes)
                }
                else -> {
                }
            }
        })

        return v
    }

    /**
     * toMutableList makes a new list, so drop and remove do not change the caller's list. A null
     * input gives an empty list, and the callback runs right after the refresh.
     */
    fun submitTracks(tracks: List<MediaItem>?, callback: () -> Unit) {
        items = tracks?.toMutableList() ?: mutableListOf()
        notifyDataSetChanged()
        callback()
    }

    /**
     * The lateinit fields are assigned only in getView's inflate branch, before the holder is
     * stored.
     */
    private class ViewHolder {
        lateinit var line1: TextView
        lateinit var line2: TextView
        lateinit var duration: TextView
        lateinit var nowPlayingIndicator: ImageView
        lateinit var lyricsIndicator: ImageView
    }
}
