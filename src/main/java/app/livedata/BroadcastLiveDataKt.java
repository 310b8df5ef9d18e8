package app.livedata;

import android.content.Context;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;

import xa.Intrinsics;

public abstract class BroadcastLiveDataKt {
    /**
     * Every call creates a new LiveData with its own receiver, so calls never share one
     * registration.
     */
    public static final LiveData broadcastLiveData(IntentFilter intentFilter, Context context) {
        Intrinsics.f(intentFilter, "<this>");
        Intrinsics.f(context, "context");
        return new BroadcastLiveData(context, intentFilter);
    }
}
