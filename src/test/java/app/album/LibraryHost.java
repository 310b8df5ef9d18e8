package app.album;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.valvotia.android.apps.music.media.MediaPlaybackService;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.mediastore.MediaStoreStandIn;
import stubs.service.ServiceHost;

/** The host of the library screens' tests: the sample MediaStore, storage granted, the service. */
public final class LibraryHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final MediaStoreStandIn media;
    public final ServiceHost<MediaPlaybackService> service;

    public LibraryHost() {
        this(MediaStoreStandIn.DEFAULT_FOLDER);
    }

    public LibraryHost(File folder) {
        media = MediaStoreStandIn.install(app, folder);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = ServiceHost.install(app, MediaPlaybackService.class);
    }

    /** Runs the main looper (and the service's started intents) until the condition holds. */
    public void await(BooleanSupplier condition) {
        // The 30 000 ms deadline is checked only after the condition fails, so a condition that is
        // already true returns even if the deadline has passed.
        final long end = System.currentTimeMillis() + 30_000;
        while (true) {
            // Started intents are delivered before idling, so work they post to the main looper
            // runs in the same pass.
            service.deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
