package app.preference

import android.content.ContentValues
import androidx.preference.PreferenceDataStore

/**
 * A PreferenceDataStore over [values]: reads come from them, and each write is put into them and
 * handed to [onChanged].
 */
fun createPreferenceDataStore(values: ContentValues, onChanged: (ContentValues) -> Unit): PreferenceDataStore =
    object : PreferenceDataStore() {
        override fun getString(key: String, defValue: String?) = values.getAsString(key) ?: defValue

        override fun getInt(key: String, defValue: Int) = values.getAsInteger(key) ?: defValue

        override fun getBoolean(key: String, defValue: Boolean) = values.getAsBoolean(key) ?: defValue

        override fun putString(key: String, value: String?) = onChanged(values.apply { put(key, value) })

        override fun putInt(key: String, value: Int) = onChanged(values.apply { put(key, value) })

        override fun putBoolean(key: String, value: Boolean) = onChanged(values.apply { put(key, value) })
    }
