package app.media

import android.icu.text.AlphabeticIndex
import java.util.Locale

/**
 * Sorts items into the alphabet buckets of the default locale, by the title each one gives; an
 * item without a title is filed under an empty name.
 */
object AlphabeticIndexBuilder {

    fun <T> build(items: List<T>, titleExtractor: (T) -> CharSequence?): AlphabeticIndex<T> {
        val index = AlphabeticIndex<T>(Locale.getDefault())
        for (item in items) {
            index.addRecord(titleExtractor(item) ?: "", item)
        }
        return index
    }
}
