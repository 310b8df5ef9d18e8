/*
 * Backs a list widget with playlist MediaItems, showing each title and, on Android 11 and later, a
 * lock icon and subtitle for playlists this app does not own. submitPlaylists replaces the whole
 * list, notifies the widget and then calls back. getView reuses recycled rows through a ViewHolder
 * stored as a view tag.
 */
package app.album

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.media3.common.MediaItem
import app.mediastore.MediaStoreItemsKt.getOwnerPackageName
import jp.welmerex.ValvoTia.R

class PlaylistsAdapter(private val context: Context) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

  private var items: List<MediaItem> = emptyList()

    fun submitPlaylists(list: List<MediaItem>?, onSubmitted: () -> Unit) {
    // A null list is treated as empty, so the adapter then shows no rows.
    items = list.orEmpty()
        notifyDataSetChanged()
        onSubmitted()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_media_playlist, parent, false)
            holder = ViewHolder()
            holder.name = view.findViewById(R.id.media_playlist)
            holder.lock = view.findViewById(R.id.lock)
            holder.subtitle = view.findViewById(R.id.media_playlist_subtitle)
            // The holder is kept under the key_0 tag so a recycled row skips its findViewById
            // calls.
            view.setTag(R.id.key_0, holder)
        } else {
            holder = view.getTag(R.id.key_0) as ViewHolder
        }

        val item = getItem(position)
        holder.name.text = item.mediaMetadata.title

        // Android 11 以降: このアプリが所有していない PlayList にはロック表示を出す
        val isLockState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getOwnerPackageName(item.mediaMetadata) != "jp.welmerex.ValvoTia"
        } else {
            false
        }
        // Lock and subtitle visibility are set on every bind, not only when locked, because a
        // recycled row may still show them from an earlier playlist.
        holder.lock.visibility = if (isLockState) View.VISIBLE else View.GONE
        holder.subtitle.visibility = if (isLockState) View.VISIBLE else View.GONE

        return view
    }

    override fun getItem(position: Int): MediaItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // The ID is derived from the hash of the media ID, so a playlist keeps the same ID across
        // resubmits, which matches hasStableIds returning true.
        return items[position].mediaId.hashCode().toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    private class ViewHolder {
        lateinit var name: TextView
        lateinit var lock: View
        lateinit var subtitle: TextView
    }
}
