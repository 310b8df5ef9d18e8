/*
 * Wraps a filter and a context in a LiveData that emits each matching broadcast Intent while it
 * has active observers; a null filter is rejected before a null context.
 */
package app.livedata;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

public abstract class BroadcastLiveDataKt {
    public static final LiveData<Intent> broadcastLiveData(IntentFilter intentFilter, Context context) {
        Intrinsics.checkNotNullParameter(intentFilter, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        return new BroadcastLiveData(context, intentFilter);
    }
}
