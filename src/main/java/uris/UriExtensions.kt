/*
 * Appends an id as the URI's last path segment through ContentUris; Java callers reach it as
 * UriExtensions.
 */
@file:JvmName("UriExtensions")

package uris

import android.content.ContentUris
import android.net.Uri

fun Uri.withAppendedId(id: Long): Uri = ContentUris.withAppendedId(this, id)
