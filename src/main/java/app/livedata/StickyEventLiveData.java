package app.livedata;

import androidx.lifecycle.LiveData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import kotlin.jvm.internal.Intrinsics;

import permission.PermissionEvent;

public class StickyEventLiveData extends LiveData<PermissionEvent> {
    private final EventBus eventBus;

    public StickyEventLiveData(EventBus eventBus) {
        Intrinsics.checkNotNullParameter(eventBus, "eventBus");
        this.eventBus = eventBus;
    }

    @Override
    protected void onActive() {
        this.eventBus.register(this);
    }

    @Override
    protected void onInactive() {
        this.eventBus.unregister(this);
    }

    /**
     * sticky = true makes the bus redeliver the last posted PermissionEvent as soon as this
     * subscribes.
     */
    @Subscribe(sticky = true)
    public final void onNewEvent(PermissionEvent newEvent) {
        Intrinsics.checkNotNullParameter(newEvent, "newEvent");
        // Equal events are skipped, so a sticky redelivery after resubscribing emits nothing new.
        if (!Intrinsics.areEqual((PermissionEvent) getValue(), newEvent)) {
            postValue(newEvent);
        }
    }
}
