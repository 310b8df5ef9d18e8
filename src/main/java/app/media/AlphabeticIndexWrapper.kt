package app.media

import android.icu.text.AlphabeticIndex
import android.widget.SectionIndexer

/**
 * A SectionIndexer over an AlphabeticIndex: the sections are the bucket labels, and the positions
 * count the records of all buckets in bucket order.
 */
class AlphabeticIndexWrapper(index: AlphabeticIndex<*>) : SectionIndexer {

    private val labels = ArrayList<Any>()

    // The position of the first record of each bucket; an empty bucket starts where the next one
    // starts.
    private val starts = ArrayList<Int>()

    init {
        var position = 0
        for (bucket in index) {
            labels.add(bucket.label)
            starts.add(position)
            position += bucket.size()
        }
    }

    override fun getSections(): Array<Any> = labels.toTypedArray()

    override fun getPositionForSection(sectionIndex: Int): Int =
        if (starts.isEmpty()) 0 else starts[sectionIndex.coerceIn(0, starts.size - 1)]

    override fun getSectionForPosition(position: Int): Int {
        // The last bucket starting at or before the position holds it, which skips empty buckets.
        var section = 0
        for (i in starts.indices) {
            if (starts[i] <= position) section = i else break
        }
        return section
    }
}
