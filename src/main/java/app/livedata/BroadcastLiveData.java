package app.livedata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.LiveData;

import xa.Intrinsics;

/**
 * Emits each broadcast Intent that matches the filter. The receiver is registered in l() and
 * unregistered in m().
 */
final class BroadcastLiveData extends LiveData<Intent> {
    private final Context context;
    private final IntentFilter filter;
    private final BroadcastReceiver receiver;

    public BroadcastLiveData(Context context, IntentFilter intentFilter) {
        Intrinsics.f(context, "context");
        Intrinsics.f(intentFilter, "filter");
        this.context = context;
        this.filter = intentFilter;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.f(context, "context");
                Intrinsics.f(intent, "intent");
                n(intent);
            }
        };
    }

    @Override
    protected void l() {
        this.context.registerReceiver(this.receiver, this.filter);
    }

    @Override
    protected void m() {
        // This must stay paired with the registration in l(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        this.context.unregisterReceiver(this.receiver);
    }
}
