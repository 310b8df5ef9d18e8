/*
 * Stand-in (host): Android's making of the receivers the manifest declares. Android makes a receiver
 * object when a broadcast comes, so after the Application's onCreate; Robolectric makes one of each
 * before onCreate, and a receiver whose constructor reads what onCreate sets up (the home-screen
 * widget's image cache) keeps nothing. renew(), called by the tests and the start command once the
 * app is up, puts a receiver made now in place of each one, under the same filters.
 */
package stubs.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.shadows.ShadowApplication;

public final class ManifestReceivers {

    private ManifestReceivers() {
    }

    public static void renew(Application app) throws Exception {
        Set<String> declared = new HashSet<>();
        for (ActivityInfo receiver : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            declared.add(receiver.name);
        }
        Map<BroadcastReceiver, BroadcastReceiver> renewed = new HashMap<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver old = wrapper.broadcastReceiver;
            if (declared.contains(old.getClass().getName())) {
                if (!renewed.containsKey(old)) {
                    renewed.put(old, old.getClass().asSubclass(BroadcastReceiver.class)
                            .getDeclaredConstructor().newInstance());
                }
                wrapper.broadcastReceiver = renewed.get(old);
            }
        }
    }
}
