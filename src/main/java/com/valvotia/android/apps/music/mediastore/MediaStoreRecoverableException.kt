/*
 * An exception whose only payload is a PendingIntent, for the code that catches it to send.
 */
package com.valvotia.android.apps.music.mediastore

import android.app.PendingIntent

internal class MediaStoreRecoverableException(val pendingIntent: PendingIntent) : Exception()
