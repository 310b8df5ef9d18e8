/*
 * Bridges an EventBus to LiveData. While it has active observers, it is subscribed to the bus and
 * posts each PermissionResultEvent that differs from the value it holds.
 */
package app.livedata;

import androidx.lifecycle.LiveData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import kotlin.jvm.internal.Intrinsics;

import permissionevent.PermissionResultEvent;

public class StickyEventLiveData extends LiveData<PermissionResultEvent> {
    private final EventBus eventBus;

    public StickyEventLiveData(EventBus eventBus) {
        Intrinsics.checkNotNullParameter(eventBus, "eventBus");
        this.eventBus = eventBus;
    }

    @Override
    protected void onActive() {
        // Subscription follows the active state. Events posted while nothing observes are not
        // received here, apart from the sticky redelivery on the next registration.
        this.eventBus.register(this);
    }

    @Override
    protected void onInactive() {
        this.eventBus.unregister(this);
    }

    /**
     * sticky = true makes the bus redeliver the last posted PermissionResultEvent as soon as this
     * subscribes.
     */
    @Subscribe(sticky = true)
    public final void onNewEvent(PermissionResultEvent newEvent) {
        Intrinsics.checkNotNullParameter(newEvent, "newEvent");
        // An event equal to the held value is dropped, so the sticky redelivery of the same event
        // on reactivation posts nothing new.
        if (!Intrinsics.areEqual((PermissionResultEvent) getValue(), newEvent)) {
            postValue(newEvent);
        }
    }
}
