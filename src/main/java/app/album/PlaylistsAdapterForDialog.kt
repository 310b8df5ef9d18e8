/*
 * Feeds a dialog list that shows playlists by title, one platform select_dialog_item row per item.
 * updateItems replaces the list and notifies observers before running its callback. getView reuses
 * recycled rows through a holder kept in a keyed view tag, so each row's TextView is found only
 * once.
 */
package app.album

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.media3.common.MediaItem
import jp.welmerex.ValvoTia.R.id as ViewIds

class PlaylistsAdapterForDialog(context: Context) : BaseAdapter()
{
    private var items: List<MediaItem> = emptyList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    fun updateItems(newItems: List<MediaItem>?, callback: () -> Unit)
    {
        // A null list is shown as an empty dialog.
        items = newItems ?: emptyList()
        notifyDataSetChanged()
        // The callback runs after the change notification, so the caller sees the adapter already
        // holding the new items.
        callback.invoke()
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): MediaItem = items[position]

    /**
     * Ids come from the mediaId hash, so a row keeps its id when the list is reordered.
     */
    override fun getItemId(position: Int): Long = items[position].mediaId.hashCode().toLong()

    override fun hasStableIds(): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val view: View
        if (convertView == null) {
            view = inflater.inflate(android.R.layout.select_dialog_item, parent, false)
            val newHolder = ViewHolder()
            newHolder.text1 = view.findViewById(android.R.id.text1)
            // The holder is stored under a keyed tag
            view.setTag(ViewIds.key_0, newHolder)
        }
        else {
            view = convertView
        }
        // This read serves both new and recycled rows. A recycled view must have been inflated
        // here so that the tag holds a ViewHolder.
        val holder = view.getTag(ViewIds.key_0) as ViewHolder
        val item = getItem(position)
        // A playlist without a title shows an empty row.
        holder.text1.text = item.mediaMetadata.title
        return view
    }

    private class ViewHolder
    {
        lateinit var text1: TextView
    }
}
