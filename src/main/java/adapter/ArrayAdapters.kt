package adapter

import android.widget.ArrayAdapter

/** The adapter's items in order. */
fun <T> ArrayAdapter<T>.items(): List<T?> = (0 until count).map { getItem(it) }
