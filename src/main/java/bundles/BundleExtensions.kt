/*
 * Reads a Bundle int, or null when the key is absent.
 */
@file:JvmName("BundleExtensions")

package bundles

import android.os.Bundle

fun Bundle.getIntOrNull(key: String): Int? = if (containsKey(key)) getInt(key) else null
