/*
 * Looks up and watches which lyrics source is recorded for a track in the track-extras table, and
 * turns recoverable MediaStore permission errors into a system prompt. It also exposes a
 * metadata-change broadcast as a flow and writes a track's MediaStore URI into the system ringtone
 * setting. The lookup and watch functions build the same key from title, artist and album, and
 * both fall back to NOT_FOUND when no row matches.
 */
package app.media

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.Context
import android.content.IntentFilter
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import androidx.lifecycle.asFlow
import androidx.lifecycle.map
import androidx.media3.common.MediaItem
import app.livedata.BroadcastLiveDataKt.broadcastLiveData
import app.livedata.observeQuery
import app.livedata.queryWithSelection
import app.lyrics.LyricsSource
import app.mediastore.MediaStoreItemsKt.getItemId
import app.util.MediaUris
import com.valvotia.android.apps.music.mediastore.MediaStoreRecoverableException
import com.valvotia.android.apps.music.provider.MediaContract
import cursors.mapFirstRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

suspend fun ContentResolver.queryFoundBy(track: MediaItem): LyricsSource {
    val title = track.mediaMetadata.title?.toString()
    val artist = track.mediaMetadata.artist?.toString()
    val album = track.mediaMetadata.albumTitle?.toString()
    // Any of title, artist or album may be null, and they are passed to buildKey unchanged.
    val key = MediaContract.TrackExtrasColumns.buildKey(title, artist, album)
    return queryWithSelection(
        MediaContract.TrackExtrasColumns.CONTENT_URI,
        arrayOf("lyrics_found_by"),
        "key=?",
        arrayOf(key),
        null,
        Dispatchers.IO
    ) { cursor ->
        checkNotNull(cursor)
        // Only the first matching row is read, and an empty cursor yields NOT_FOUND instead of
        // null.
        cursor.mapFirstRow { LyricsSource.fromValue(cursor.getInt(0)) } ?: LyricsSource.NOT_FOUND
    }
}

fun handleRecoverableError(
    error: Throwable,
    activity: () -> Activity,
    onUnmodifiable: () -> Unit,
    onUnknown: () -> Unit,
) {
    // RecoverableSecurityException exists only from Android Q, so the SDK check guards the type
    // test. Otherwise only MediaStoreRecoverableException can supply a sender.
    val intentSender = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && error is RecoverableSecurityException) {
        error.userAction.actionIntent.intentSender
    } else if (error is MediaStoreRecoverableException) {
        error.pendingIntent.intentSender
    } else {
        null
    }

    // A sender means the user can grant access. A SecurityException without one is treated as
    // unmodifiable, and anything else goes to onUnknown.
    if (intentSender != null) {
        startIntentSender(activity, onUnknown, intentSender)
    } else if (error is SecurityException) {
        onUnmodifiable()
    } else {
        onUnknown()
    }
}

@Suppress("UsePropertyAccessSyntax")
private fun startIntentSender(
    requireActivity: () -> Activity,
    unknown: () -> Unit,
    intentSender: IntentSender
) {
    try {
        // The activity lambda is called only here, and the result comes back to that activity
        // under request code 7319.
        requireActivity().startIntentSenderForResult(intentSender, 7319, null, 0, 0, 0, null)
    } catch (e: IntentSender.SendIntentException) {
        // A sender that can no longer be sent is reported like an unknown error.
        unknown()
    }
}

fun ContentResolver.observeFoundBy(track: MediaItem): Flow<LyricsSource> {
    val title = track.mediaMetadata.title?.toString()
    val artist = track.mediaMetadata.artist?.toString()
    val album = track.mediaMetadata.albumTitle?.toString()
    val key = MediaContract.TrackExtrasColumns.buildKey(title, artist, album)
    return observeQuery(
        this,
        MediaContract.TrackExtrasColumns.CONTENT_URI,
        arrayOf("lyrics_found_by"),
        "key=?",
        arrayOf(key),
        null,
        true,
        Dispatchers.IO
    ) { cursor ->
        checkNotNull(cursor)
        // This uses the same key and mapping as queryFoundBy, so both agree for a given track.
        cursor.mapFirstRow { LyricsSource.fromValue(cursor.getInt(0)) } ?: LyricsSource.NOT_FOUND
    }
}

fun observeMetaChanged(context: Context): Flow<Unit> {
    val intentFilter = IntentFilter()
    intentFilter.addAction("com.valvotia.android.apps.music.metachanged")
    // Each matching broadcast becomes Unit, so collectors learn only that metadata changed, not
    // what changed.
    return broadcastLiveData(intentFilter, context).map { /* ignore */ }.asFlow()
}

suspend fun setRingtoneFromMediaId(resolver: ContentResolver, mediaId: Long) {
    resolver.setRingtoneUri(MediaUris.withId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId))
}

private suspend fun ContentResolver.setRingtoneUri(uri: Uri) {
    val uriStr = uri.toString()
    withContext(Dispatchers.IO) {
        @Suppress("DEPRECATION")
        if (!Settings.System.putString(this@setRingtoneUri, Settings.System.RINGTONE, uriStr)) {
            throw RuntimeException("failed to set ringtone")
        }
    }
}

suspend fun setRingtoneFromTrack(resolver: ContentResolver, track: MediaItem) {
    // The id comes from the track itself, and after that the path is the same as
    // setRingtoneFromMediaId.
    val mediaId = getItemId(track)
    val uri = MediaUris.withId(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        mediaId
    )
    resolver.setRingtoneUri(uri)
}
