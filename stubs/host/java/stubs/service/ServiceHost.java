/*
 * Stand-in (host): Android's service manager for one of the app's own services. Robolectric only
 * records startService and bindService calls and runs no service. install() creates the service
 * through Robolectric's ServiceController and hands its binder to every bindService of it;
 * deliverStarted(), which the tests and the start command call after each step, passes the
 * recorded startService (and startForegroundService) intents to its onStartCommand.
 */
package stubs.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

public final class ServiceHost<T extends Service> {
    private final Application app;
    private final ComponentName component;
    private final T service;
    private int lastStartId;

    private ServiceHost(Application app, ComponentName component, T service) {
        this.app = app;
        this.component = component;
        this.service = service;
    }

    public static <T extends Service> ServiceHost<T> install(Application app, Class<T> type) {
        ComponentName component = new ComponentName(app, type);
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent().setComponent(component)));
        return new ServiceHost<>(app, component, service);
    }

    public T service() {
        return service;
    }

    /** Runs the started intents of the service, in order; returns how many. */
    public int deliverStarted() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (component.equals(intent.getComponent())) {
                service.onStartCommand(intent, 0, ++lastStartId);
                count++;
            }
        }
        return count;
    }
}
