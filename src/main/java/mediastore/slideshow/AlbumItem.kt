package mediastore.slideshow

import android.os.Parcel
import android.os.Parcelable
import app.diff.SlideItem

/** One album of a slideshow library: [name] is its id there (the key a picker stores), [title] what is shown. */
data class AlbumItem(private val name: String, private val title: String?) : SlideItem {
    override fun getPath(): String? = null

    override fun getKey(): String = name

    override fun getTitle(): String? = title

    override fun getSubtitle(): String? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AlbumItem> {
            override fun createFromParcel(source: Parcel) = AlbumItem(source.readString()!!, source.readString())

            override fun newArray(size: Int) = arrayOfNulls<AlbumItem>(size)
        }
    }
}
