package app.livedata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

/**
 * Emits each broadcast Intent that matches the filter. The receiver is registered in onActive() and
 * unregistered in onInactive().
 */
final class BroadcastLiveData extends LiveData<Intent> {
    private final Context context;
    private final IntentFilter filter;
    private final BroadcastReceiver receiver;

    public BroadcastLiveData(Context context, IntentFilter intentFilter) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intentFilter, "filter");
        this.context = context;
        this.filter = intentFilter;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");
                postValue(intent);
            }
        };
    }

    @Override
    protected void onActive() {
        this.context.registerReceiver(this.receiver, this.filter);
    }

    @Override
    protected void onInactive() {
        // This must stay paired with the registration in onActive(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.context.unregisterReceiver(this.receiver);
    }
}
