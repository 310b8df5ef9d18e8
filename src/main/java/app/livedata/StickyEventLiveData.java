package app.livedata;

import androidx.lifecycle.LiveData;

import eventbus.EventBus;
import eventbus.Subscribe;

import xa.Intrinsics;

import permission.PermissionEvent;

public class StickyEventLiveData extends LiveData<PermissionEvent> {
    private final EventBus eventBus;

    public StickyEventLiveData(EventBus eventBus) {
        Intrinsics.f(eventBus, "eventBus");
        this.eventBus = eventBus;
    }

    @Override
    protected void l() {
        this.eventBus.p(this);
    }

    @Override
    protected void m() {
        this.eventBus.r(this);
    }

    /**
     * sticky = true makes the bus redeliver the last posted PermissionEvent as soon as this
     * subscribes.
     */
    @Subscribe(sticky = true)
    public final void onNewEvent(PermissionEvent newEvent) {
        Intrinsics.f(newEvent, "newEvent");
        // Equal events are skipped, so a sticky redelivery after resubscribing emits nothing new.
        if (!Intrinsics.areEqual((PermissionEvent) f(), newEvent)) {
            n(newEvent);
        }
    }
}
