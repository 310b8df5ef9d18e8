/*
 * Backs an expandable list of artists, each group row being an artist and its child rows that
 * artist's albums, with alphabetical section headers for fast scrolling. updateIndex takes an
 * AlphabeticIndex whose records carry artist-to-albums pairs, flattens the records into items in
 * bucket order on a background dispatcher, and builds a section indexer from the same index. The
 * group and child accessors read items by position, and the section methods delegate to that
 * indexer, falling back to section 0 or an empty array while none is loaded. Rows use holders
 * stored under the R.id.key_0 tag, and now-playing markers compare item ids against the playback
 * control.
 */
package app.album

import android.content.Context
import android.icu.text.AlphabeticIndex
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import app.main.GlideHelper
import app.mediastore.MediaStoreItemsKt.getItemId
import app.mediastore.MediaStoreItemsKt.getNumberOfAlbums
import app.mediastore.MediaStoreItemsKt.getNumberOfTracks
import app.mediastore.MediaStoreItemsKt.getNumberOfTracksForArtist
import app.media.AlphabeticIndexWrapper
import app.media.MediaUtils
import app.widget.ItemsFilter
import com.valvotia.android.apps.music.media.MediaServiceBinder
import jp.welmerex.ValvoTia.R
import androidx.media3.common.MediaItem
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines launched by this adapter run in the caller's scope, so cancelling that scope also
 * stops any pending index load.
 */
internal class ArtistsAdapter(private val context: Context, private val coroutineScope: CoroutineScope)
    : BaseExpandableListAdapter(), ItemsFilter, SectionIndexer, CoroutineScope {

    private val inflater = LayoutInflater.from(context)

    // Each element pairs an artist with the list of its albums
    private var items : List<Any> = emptyList()
    /**
     * Built from the same index as items and replaced together with it, so section lookups match
     * the current item order.
     */
    private var sectionIndexer : SectionIndexer? = null
    /**
     * Holds the latest load so that a newer updateIndex call can cancel it before its results are
     * assigned.
     */
    private var loadJob : Job? = null

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var v = convertView

        if (v == null) {
            v = inflater.inflate(R.layout.list_item_media_index_header, parent, false)
            val viewHolder = HeaderViewHolder()
            viewHolder.index = v.findViewById(R.id.index)
            v.setTag(R.id.key_0, viewHolder)
        }

        val viewHolder = v!!.getTag(R.id.key_0) as HeaderViewHolder
        // With no indexer loaded, getSectionForPosition gives 0 and the null-safe chain leaves the
        // header text null.
        viewHolder.index.text = sectionIndexer?.sections?.get(getSectionForPosition(position))?.toString()

        return v
    }

    private fun isNowPlaying(item : MediaItem) : Boolean {
        return getItemId(item) == MediaServiceBinder.getPlaybackControl().getNowPlayingArtistId()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        var v = convertView

        if (v == null) {
            v = inflater.inflate(R.layout.list_item_media_album, parent, false)
            val viewHolder = ChildViewHolder()
            viewHolder.artwork = v.findViewById(R.id.media_artwork)
            viewHolder.line1 = v.findViewById(R.id.line1)
            viewHolder.line2 = v.findViewById(R.id.line2)
            viewHolder.nowPlayingIndicator = v.findViewById(R.id.media_now_playing_indicator)
            v.setTag(R.id.key_0, viewHolder)
        }

        val viewHolder = v!!.getTag(R.id.key_0) as ChildViewHolder
        val mediaItem = getChild(groupPosition, childPosition)
        viewHolder.line1.text = MediaUtils.albumOrUnknown(context, mediaItem.mediaMetadata.title?.toString())
        val totalTracks = getNumberOfTracks(mediaItem.mediaMetadata) ?: 0
        val numTracksForArtist = getNumberOfTracksForArtist(mediaItem.mediaMetadata) ?: 0
        viewHolder.line2.text = MediaUtils.getCompilationTrackText(context, totalTracks, numTracksForArtist, mediaItem.mediaMetadata.artist?.toString())
        // Children mark the now-playing album, while the group row marks the now-playing artist.
        viewHolder.nowPlayingIndicator.visibility = if (getItemId(mediaItem) == MediaServiceBinder.getPlaybackControl().getNowPlayingAlbumId()) View.VISIBLE else View.INVISIBLE

        val options = MediaUtils.resolveThemeResource(context, R.attr.mediaArtworkThumbnailDrawable)
        GlideHelper.withView(v)
                .loadFromUri(mediaItem.mediaMetadata.artworkUri)
                .error(options)
                .placeholder(options)
                .into(viewHolder.artwork)

        return v
    }

    override fun getChild(groupPosition: Int, childPosition: Int): MediaItem {
        // Every element of items must be a Pair whose second value is a List of MediaItem; any
        // other shape fails at this unchecked cast.
        return ((items[groupPosition] as Pair<*, *>).second as List<MediaItem>)[childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Ids come from the hash of the media id string, so "abc" maps to 96354; with hasStableIds
        // true, the list relies on these values staying the same across reloads.
        return getChild(groupPosition, childPosition).mediaId.hashCode().toLong()
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return ((items[groupPosition] as Pair<*, *>).second as List<MediaItem>).size
    }

    override fun getGroupCount(): Int {
        return items.size
    }

    override fun getGroup(groupPosition: Int): MediaItem {
        return (items[groupPosition] as Pair<*, *>).first as MediaItem
    }

    override fun getGroupId(groupPosition: Int): Long {
        return getGroup(groupPosition).mediaId.hashCode().toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View? {
        var v = convertView

        if (v == null) {
            v = inflater.inflate(R.layout.list_item_media_artist, parent, false)
            val viewHolder = GroupViewHolder()
            viewHolder.line1 = v.findViewById(R.id.line1)
            viewHolder.line2 = v.findViewById(R.id.line2)
            viewHolder.nowPlayingIndicator = v.findViewById(R.id.media_now_playing_indicator)
            v.setTag(R.id.key_0, viewHolder)
        }

        val viewHolder = v!!.getTag(R.id.key_0) as GroupViewHolder
        val mediaItem = getGroup(groupPosition)
        viewHolder.line1.text = MediaUtils.artistOrUnknown(context, mediaItem.mediaMetadata.artist?.toString())
        val numAlbums = getNumberOfAlbums(mediaItem.mediaMetadata) ?: 0
        val numTracks = getNumberOfTracks(mediaItem.mediaMetadata) ?: 0
        viewHolder.line2.text = MediaUtils.getTrackOrAlbumCountText(context, numAlbums, numTracks, mediaItem.mediaMetadata.artist?.toString())
        // The artist marker shows only while the group is collapsed: for the now-playing artist,
        // expanding it hides this marker and the matching album row shows its own.
        viewHolder.nowPlayingIndicator.visibility = if (isExpanded || !isNowPlaying(mediaItem)) View.INVISIBLE else View.VISIBLE

        return v
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    fun updateIndex(index: AlphabeticIndex<Pair<MediaItem, List<MediaItem>>>?, callback : () -> Unit) {
        // A load still in flight is cancelled first, so an older index finishing late cannot
        // overwrite a newer one.
        loadJob?.cancel()
        if (index != null) {
            loadJob = launch {
                // Building the wrapper and flattening the records both run on Dispatchers.Default;
                // if the job is cancelled meanwhile, withContext throws on return and nothing
                // below is assigned.
                val newIndexer = withContext(Dispatchers.Default) { AlphabeticIndexWrapper(index) }
                this@ArtistsAdapter.items = withContext(Dispatchers.Default) {
                    // Flatten the records of all buckets into one list
                    val list = ArrayList<Any>()
                    // Buckets are iterated in index order and records in bucket order, so group
                    // positions follow the alphabetical sections the wrapper reports.
                    for (bucket in index) {
                        for (record in bucket) {
                            list.add(record.data)
                        }
                    }
                    list
                }
                // There is no suspension point between the items assignment and this one, so both
                // change before the list is told to redraw.
                this@ArtistsAdapter.sectionIndexer = newIndexer
                notifyDataSetChanged()
                // The callback runs only after the new data has been published and
                // notifyDataSetChanged has been called.
                callback()
            }
        } else {
            // A null index clears the list right away, with no coroutine, and the callback is not
            // invoked on this path.
            sectionIndexer = null
            items = emptyList()
            notifyDataSetChanged()
            loadJob = null
        }
    }

    override fun getSectionId(position: Int): Long {
        // Hashing the section label gives equal ids to positions in the same section, and 0 when
        // no indexer is loaded.
        return sectionIndexer?.sections?.get(getSectionForPosition(position))?.hashCode()?.toLong() ?: 0
    }

    override fun getPositionForSection(section: Int): Int {
        return sectionIndexer?.getPositionForSection(section) ?: 0
    }

    override fun getSectionForPosition(position: Int): Int {
        return sectionIndexer?.getSectionForPosition(position) ?: 0
    }

    override fun getSections(): Array<Any> {
        return sectionIndexer?.sections ?: arrayOf()
    }

    private class HeaderViewHolder {
        internal lateinit var index: TextView
    }

    private class ChildViewHolder {
        internal lateinit var artwork: ImageView
        internal lateinit var line1: TextView
        internal lateinit var line2: TextView
        internal lateinit var nowPlayingIndicator: ImageView
    }

    private class GroupViewHolder {
        internal lateinit var line1: TextView
        internal lateinit var line2: TextView
        internal lateinit var nowPlayingIndicator: ImageView
    }

}
