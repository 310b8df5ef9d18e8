/*
 * Serves an alphabetically grouped album list to a sticky-header list view, built from an
 * AlphabeticIndex. loadIndex builds a section indexer and a flat item list on a background
 * dispatcher, then swaps both in on the supplied scope's context and notifies the list. Rows and
 * headers reuse recycled views through holders kept under a view tag. Headers are grouped by the
 * section that each position maps to. Every section lookup goes through the current indexer and
 * falls back to 0, or to an empty array, until an index is loaded.
 */
package app.album

import android.content.Context
import android.icu.text.AlphabeticIndex
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import androidx.media3.common.MediaItem
import app.main.GlideHelper
import app.media.AlphabeticIndexWrapper
import app.media.MediaUtils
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

class AlbumsAdapter(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) : BaseAdapter(),
    StickyListHeadersAdapter,
    SectionIndexer,
    CoroutineScope {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var items: List<MediaItem> = emptyList()
    private var sectionIndexer: SectionIndexer? = null
    private var indexJob: Job? = null

    /**
     * Delegating to the supplied scope makes launch in loadIndex run on that scope's dispatcher
     * and follow its cancellation.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    // Builds the section indexer and flattens the index buckets off the main thread.
    fun loadIndex(
        index: AlphabeticIndex<MediaItem>?,
        callback: () -> Unit,
    ) {
        // Cancelling first stops a slower, earlier build from assigning its results after this
        // call.
        indexJob?.cancel()
        // A null index clears everything at once and calls the callback right away, without
        // launching a coroutine.
        if (index == null) {
            indexJob = null
            sectionIndexer = null
            items = emptyList()
            notifyDataSetChanged()
            callback()
        } else {
            indexJob =
                launch {
                    val indexer =
                        withContext(Dispatchers.Default) {
                            AlphabeticIndexWrapper(index)
                        }
                    val newItems =
                        withContext(Dispatchers.Default) {
                            val albumItems = mutableListOf<MediaItem>()
                            // Items follow bucket order, then record order. For example, bucket A
                            // with 2 records and bucket B with 3 give items 0–1 under A and 2–4
                            // under B.
                            for (bucket in index) {
                                for (record in bucket) {
                                    albumItems += record.data
                                }
                            }
                            albumItems
                        }
                    // The indexer is set with the items list, after both are built, so a layout
                    // pass never meets the new indexer with the old items.
                    sectionIndexer = indexer
                    items = newItems
                    notifyDataSetChanged()
                    callback()
                }
        }
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    /**
     * The id is the hash of the mediaId, so an item keeps the same id across reloads, as
     * hasStableIds promises.
     */
    override fun getItemId(position: Int) = items[position].mediaId.hashCode().toLong()

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        val view =
            convertView
                ?: inflater.inflate(R.layout.list_item_media_album, parent, false).also { v ->
                    val holder = ItemViewHolder()
                    holder.artwork = v.findViewById(R.id.media_artwork)
                    holder.line1 = v.findViewById(R.id.line1)
                    holder.line2 = v.findViewById(R.id.line2)
                    holder.nowPlayingIndicator = v.findViewById(R.id.media_now_playing_indicator)
                    // Storing the holder on the view lets a recycled convertView skip the
                    // findViewById lookups.
                    v.setTag(R.id.key_0, holder)
                }

        val holder = view.getTag(R.id.key_0) as ItemViewHolder
        val item = getItem(position)

        holder.line1.text = MediaUtils.albumOrUnknown(context, item.mediaMetadata.albumTitle?.toString())
        holder.line2.text = MediaUtils.artistOrUnknown(context, item.mediaMetadata.artist?.toString())

        // This getItemId is the imported extension taking a MediaItem, not the adapter's
        // position-based getItemId. INVISIBLE keeps the indicator's space, so rows don't shift
        // when playback changes.
        val nowPlaying = getItemId(item) == MediaServiceBinder.getPlaybackControl().currentItemId()
        holder.nowPlayingIndicator.visibility = if (nowPlaying) View.VISIBLE else View.INVISIBLE

        // The same themed thumbnail shows while loading and when the artwork fails or is missing.
        val placeholder = MediaUtils.resolveThemeResource(context, R.attr.mediaArtworkThumbnailDrawable)
        GlideHelper
            .withView(view)
            .load(item.mediaMetadata.artworkUri)
            .placeholder(placeholder)
            .error(placeholder)
            .into(holder.artwork)

        return view
    }

    override fun hasStableIds() = true

    override fun getHeaderView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        val view =
            convertView
                ?: inflater.inflate(R.layout.list_item_media_index_header, parent, false).also { v ->
                    val holder = HeaderViewHolder()
                    holder.index = v.findViewById(R.id.index)
                    v.setTag(R.id.key_0, holder)
                }

        val holder = view.getTag(R.id.key_0) as HeaderViewHolder
        // With no indexer loaded, the header text is null and the header shows empty.
        holder.index.text = sectionIndexer?.sections?.get(getSectionForPosition(position))?.toString()
        return view
    }

    override fun getHeaderId(position: Int): Long {
        // Without an indexer or sections, every position returns 0, so all rows fall under one
        // header.
        val indexer = sectionIndexer ?: return 0L
        val sections = indexer.sections ?: return 0L
        val section = sections[getSectionForPosition(position)] ?: return 0L
        // Positions in the same section get the same id, which is what groups consecutive rows
        // under one sticky header.
        return section.hashCode().toLong()
    }

    /**
     * Falls back to the top of the list until an index has loaded.
     */
    override fun getPositionForSection(section: Int): Int = sectionIndexer?.getPositionForSection(section) ?: 0

    override fun getSectionForPosition(position: Int): Int = sectionIndexer?.getSectionForPosition(position) ?: 0

    override fun getSections(): Array<Any> = sectionIndexer?.sections ?: emptyArray()

    /**
     * The lateinit fields are filled once when the row is inflated and reused on every later bind.
     */
    private class ItemViewHolder {
        lateinit var artwork: ImageView
        lateinit var line1: TextView
        lateinit var line2: TextView
        lateinit var nowPlayingIndicator: ImageView
    }

    private class HeaderViewHolder {
        lateinit var index: TextView
    }
}
