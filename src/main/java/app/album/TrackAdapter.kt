/*
 * Shows a list of tracks grouped under sticky alphabetical headers, built from an AlphabeticIndex.
 * updateIndex builds the section indexer and flattens the index's records into one item list off
 * the main thread, then swaps both in and notifies the list. getView binds the title, an artist
 * and album line with a tinted separator, the duration and a now-playing marker. It then starts a
 * coroutine for each row that looks up the lyrics source and shows a matching icon. Header views
 * and header ids both come from the section that covers a position, and until updateIndex finishes
 * the adapter is empty.
 */
package app.album

import android.content.Context
import android.icu.text.AlphabeticIndex
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.media3.common.MediaItem
import app.lyrics.LyricsSource
import app.media.AlphabeticIndexWrapper
import app.media.MediaUtils.albumOrUnknown
import app.media.MediaUtils.artistOrUnknown
import app.media.MediaUtils.formatDuration
import app.media.queryFoundBy
import app.media.MediaUtils.resolveThemeResource
import app.media.MediaUtils.trackOrUnknown
import app.mediastore.MediaStoreItemsKt.getDuration
import app.mediastore.MediaStoreItemsKt.getItemId
import com.valvotia.android.apps.music.media.MediaServiceBinder
import jp.welmerex.ValvoTia.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter

class TrackAdapter(private val context: Context,
                   private val coroutineScope: CoroutineScope
) : BaseAdapter(), StickyListHeadersAdapter, SectionIndexer, CoroutineScope {

    private val inflater = LayoutInflater.from(context)
    private val contentResolver = context.contentResolver
    /**
     * Resolved from the theme once, at construction, so each lyrics lookup in getView reuses them.
     */
    private val userIconRes = resolveThemeResource(context, R.attr.lyricsFoundByUserIconDrawable)
    private val appIconRes = resolveThemeResource(context, R.attr.lyricsFoundByAppIconDrawable)

    /**
     * Null until an index has been built; the SectionIndexer methods then answer 0 or an empty
     * array.
     */
    private var sectionIndexer: SectionIndexer? = null
    /**
     * Holds the running index build so that a newer updateIndex call can cancel it before it
     * overwrites items.
     */
    private var indexJob: Job? = null

    /**
     * Typed as Any, but each entry is cast to MediaItem on access, so any other type would throw
     * ClassCastException.
     */
    private var items: List<Any> = emptyList()

    /**
     * Coroutines launched by this adapter run in the given scope's context, so cancelling that
     * scope stops pending index and lyrics jobs.
     */
    override val coroutineContext: CoroutineContext get() = coroutineScope.coroutineContext

    /**
     * The id is the mediaId string's hashCode widened to Long, so an item keeps the same id across
     * index rebuilds.
     */
    override fun getItemId(position: Int): Long = (items[position] as MediaItem).mediaId.hashCode().toLong()

    override fun hasStableIds(): Boolean = true

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_media_index_header, parent, false)
            view.setTag(R.id.key_0, HeaderViewHolder().also {
                it.indexView = view.findViewById(R.id.index)
            })
        }

        val holder = view.getTag(R.id.key_0) as HeaderViewHolder

        // Maps the row to its section number and then to that section's label; with no indexer the
        // text is set to null.
        val section = sectionIndexer?.sections?.get(getSectionForPosition(position))
        holder.indexView.text = section?.toString()

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_media_track, parent, false)
            view.setTag(R.id.key_0, ItemViewHolder().also {
                it.line1 = view.findViewById(R.id.line1)
                it.line2 = view.findViewById(R.id.line2)
                it.duration = view.findViewById(R.id.media_duration)
                it.nowPlayingIndicator = view.findViewById(R.id.media_now_playing_indicator)
                it.lyricsIndicator = view.findViewById(R.id.lyrics_indicator)
            })
        }

        val holder = view.getTag(R.id.key_0) as ItemViewHolder

        val item = getItem(position)
        val metadata = item.mediaMetadata

        holder.line1.text = trackOrUnknown(context, metadata.title?.toString())
        val artist = artistOrUnknown(context, metadata.artist?.toString())
        val album = albumOrUnknown(context, metadata.albumTitle?.toString())
        holder.line2.text = SpannableStringBuilder().apply {
            // For artist A and album B the line reads A, then the hyphen string with a space on
            // each side, then B. Only the separator is tinted, and INCLUSIVE_EXCLUSIVE keeps the
            // span off the album appended after it.
            val secondaryColor = context.getColor(resolveThemeResource(context, android.R.attr.textColorTertiary))
            val hyphen = context.getString(R.string.hyphen)
            append(artist)
            val start = length
            append(" $hyphen ")
            setSpan(ForegroundColorSpan(secondaryColor), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(album)
        }.let { SpannedString(it) }

        // A missing duration becomes 0, and the value is divided by 1000 before formatting,
        // truncating: 215900 becomes 215.
        val duration = getDuration(metadata)?.toLong() ?: 0L
        holder.duration.text = formatDuration(context, duration / 1000L)

        val isPlaying = getItemId(item) == MediaServiceBinder.getPlaybackControl().currentItemId()
        holder.nowPlayingIndicator.visibility = if (isPlaying) View.VISIBLE else View.INVISIBLE

        // Reset before the lookup so that a recycled view does not keep the previous track's icon
        // while the new query runs.
        holder.lyricsIndicator.visibility = View.INVISIBLE
        holder.lyricsIndicator.setImageDrawable(null)
        // Cancels the job last started for this recycled view, so a late result for another track
        // cannot set this row's icon.
        val lastJob = view.getTag(R.id.key_1) as? Job
        lastJob?.cancel()
        // The holder's views are changed inside this coroutine, which Android allows only on the
        // main thread, so the scope must dispatch there.
        val job = launch {
            val source = contentResolver.queryFoundBy(item)
            when (source) {
                LyricsSource.APP -> {
                    holder.lyricsIndicator.visibility = View.VISIBLE
                    holder.lyricsIndicator.setImageResource(appIconRes)
                }
                LyricsSource.USER -> {
                    holder.lyricsIndicator.visibility = View.VISIBLE
                    holder.lyricsIndicator.setImageResource(userIconRes)
                }
                else -> {
                }
            }
        }
        // Stored on the view so that the next bind of this view can cancel it.
        view.setTag(R.id.key_1, job)

        return view
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MediaItem = items[position] as MediaItem

    /**
     * Any pending build is cancelled first. A null index clears everything at once and calls
     * callback immediately. Otherwise callback runs after the new data is installed, and not at
     * all if a later call cancels the job while it is still building.
     */
    fun updateIndex(index: AlphabeticIndex<MediaItem>?, callback: () -> Unit) {
        indexJob?.cancel()
        if (index == null) {
            indexJob = null
            sectionIndexer = null
            items = emptyList()
            notifyDataSetChanged()
            callback()
            return
        }
        indexJob = launch {
            // Both the wrapper and the flattened list are built on Dispatchers.Default; only the
            // assignment and notify run back in the adapter's context.
            val newIndexer = withContext(Dispatchers.Default) {
                AlphabeticIndexWrapper(index)
            }
            val items = withContext(Dispatchers.Default) {
                val items = mutableListOf<Any>()
                // Records and their items are walked in order: records A with two items and B with
                // one give positions 0 and 1 for A and position 2 for B.
                for (record in index) {
                    for (item in record) {
                        items.add(item.data)
                    }
                }
                items
            }
            // Indexer and items are replaced together before notifying, so headers and rows read
            // the same data.
            sectionIndexer = newIndexer
            this@TrackAdapter.items = items
            notifyDataSetChanged()
            callback()
        }
    }

    // Implementation of SectionIndexer
    // You must call updateIndex method explicitly to update index.
    override fun getPositionForSection(sectionIndex: Int): Int = sectionIndexer?.getPositionForSection(sectionIndex) ?: 0
    override fun getSectionForPosition(position: Int): Int = sectionIndexer?.getSectionForPosition(position) ?: 0
    override fun getSections(): Array<Any> = sectionIndexer?.sections ?: arrayOf()

    // Implementation of StickyListHeadersAdapter
    override fun getHeaderId(position: Int): Long {
        // Rows in the same section get the label's hashCode as an equal id, which groups them
        // under one header; with no indexer every row gets 0.
        val section = sectionIndexer?.sections?.get(getSectionForPosition(position))
        return section?.hashCode()?.toLong() ?: 0L
    }

    /**
     * Cached on the row view under key_0, so the findViewById lookups run only when a view is
     * inflated.
     */
    private class ItemViewHolder {
        lateinit var line1: TextView
        lateinit var line2: TextView
        lateinit var duration: TextView
        lateinit var nowPlayingIndicator: ImageView
        lateinit var lyricsIndicator: ImageView
    }

    private class HeaderViewHolder {
        lateinit var indexView: TextView
    }

}
