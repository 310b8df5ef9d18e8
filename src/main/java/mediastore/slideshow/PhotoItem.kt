/*
 * A parcelable slideshow entry for one photo, keyed by its name; its path and its label both give
 * the image URI, whatever layout size is asked for. SlideshowEntryHelper decides whether two items
 * are the same and whether their content matches.
 */
package mediastore.slideshow

import android.os.Parcel
import android.os.Parcelable
import app.diff.SlideshowEntry
import jp.welmerex.android.slideshow.SlideshowView
import util.LayoutCallback

/** One photo of a slideshow library: [name] is its id there, [imageUri] what loads it at any size. */
data class PhotoItem(private val name: String, private val imageUri: String) : SlideshowEntry {
    override fun getPath(): String = imageUri

    override fun getKey(): String = name

    override fun getLabel(size: LayoutCallback): String = imageUri

    override fun getName(): String = name

    override fun hasSameId(other: SlideshowView.Item) = SlideshowEntry.SlideshowEntryHelper.isSameItem(this, other)

    override fun hasSameContent(other: SlideshowView.Item) = SlideshowEntry.SlideshowEntryHelper.isSameContent(this, other)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(imageUri)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PhotoItem> {
            // Reads back in writeToParcel's order, name then URI; the !! holds because both fields
            // were written from non-null strings.
            override fun createFromParcel(source: Parcel) = PhotoItem(source.readString()!!, source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<PhotoItem>(size)
        }
    }
}
