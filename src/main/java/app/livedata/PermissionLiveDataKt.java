/*
 * Turns a permission check into a LiveData of LibraryStatus. It yields Empty when hasPermissions
 * returns true. Otherwise it yields Unavailable, carrying a problem built from the resource ids
 * and an intent that opens the permission activity for the given permissions. The check runs from
 * a computed live data and again for each PermissionResultEvent from the bus, and both feed one
 * mediator.
 */
package app.livedata;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import com.valvotia.android.apps.music.core.app.PermissionActivity;

import org.greenrobot.eventbus.EventBus;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import app.recovery.ProblemFactoryKt;

import livedata.CombineKt;

import permissionevent.PermissionResultEvent;

import slideshow.LibraryStatus;

public abstract class PermissionLiveDataKt {
    /**
     * Emits granted or denied. hasPermissions is queried both from the provider and again whenever
     * a PermissionResultEvent arrives on the bus.
     */
    public static final LiveData permissionLiveData(final Context context, final String[] permissions, final int titleResId, final int messageResId, final int buttonResId, final int requestCode, EventBus eventBus, final Function0 hasPermissions) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(eventBus, "eventBus");
        Intrinsics.checkNotNullParameter(hasPermissions, "hasPermissions");
        // Both sources post into merged, and whichever posts last decides the current flag.
        MediatorLiveData merged = new MediatorLiveData();

        LiveData<Boolean> hasPermissionLiveData = CombineKt.computedLiveData(true, new Function0() {
            @Override
            public final Boolean invoke() {
                // The result is cast to Boolean, so hasPermissions must return a Boolean.
                return (Boolean) (hasPermissions.invoke());
            }
        });

        // The event's content is ignored; each event only triggers a fresh hasPermissions call.
        // Because the bus source is sticky, the last event is redelivered on activation, which
        // runs the check again.
        LiveData eventState = Transformations.map(new StickyEventLiveData(eventBus), new Function1() {
            public final Boolean check(PermissionResultEvent result) {
                Intrinsics.checkNotNullParameter(result, "it");
                return (Boolean) (hasPermissions.invoke());
            }

            @Override
            public Object invoke(Object o) {
                return check((PermissionResultEvent) o);
            }
        });

        // The sources are active only while merged is, and merged is active only while the
        // returned live data is observed.
        merged.addSource(hasPermissionLiveData, new FunctionObserver(new Function1() {
            public final void accept(Boolean aBoolean) {
                // postValue defers delivery to the main thread, so merged shows the flag only
                // after that thread runs the posted task.
                merged.postValue(aBoolean);
            }

            @Override
            public Object invoke(Object o) {
                accept((Boolean) o);
                return Unit.INSTANCE;
            }
        }));

        merged.addSource(eventState, new FunctionObserver(new Function1() {
            public final void accept(Boolean it) {
                merged.postValue(it);
            }

            @Override
            public Object invoke(Object o) {
                accept((Boolean) o);
                return Unit.INSTANCE;
            }
        }));

        // Repeated equal flags are dropped, so a new status and intent are built only
        // when the granted flag changes.
        return Transformations.map(Transformations.distinctUntilChanged(merged), new Function1() {
            public final LibraryStatus toResult(Boolean it) {
                // The ternary unboxes the flag, so a null would throw; this check fails first with
                // a named message.
                Intrinsics.checkNotNullExpressionValue(it, "isGranted");
                // setPackage limits the intent to this app's package, so it resolves only to
                // components inside the app.
                return it ? LibraryStatus.Empty.INSTANCE : new LibraryStatus.Unavailable(ProblemFactoryKt.createProblem(
                        titleResId,
                        messageResId,
                        buttonResId,
                        PermissionActivity.Companion
                                .createIntent(context, requestCode, permissions)
                                .setPackage(context.getPackageName())
                ));
            }

            @Override
            public Object invoke(Object o) {
                return toResult((Boolean) o);
            }
        });
    }
}
