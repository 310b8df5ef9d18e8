/*
 * Forwards content-change callbacks to an observer held only weakly, so registering this wrapper
 * with the resolver does not keep that observer alive. Once the target has been collected, the
 * next change unregisters the wrapper.
 */
package app.livedata;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class WeakContentObserver extends ContentObserver {
    private final WeakReference<ContentObserver> observerRef;
    private final ContentResolver resolver;

    public WeakContentObserver(ContentResolver contentResolver, ContentObserver contentObserver, Handler handler) {
        super(handler);
        Intrinsics.checkNotNullParameter(contentResolver, "resolver");
        Intrinsics.checkNotNullParameter(contentObserver, "observer");
        this.resolver = contentResolver;
        this.observerRef = new WeakReference<>(contentObserver);
    }

    @Override
    public void onChange(boolean z, Uri uri) {
        ContentObserver contentObserver = (ContentObserver) this.observerRef.get();
        if (contentObserver != null) {
            contentObserver.onChange(z, uri);
        } else {
            // Cleanup happens only on the next change after collection; until then the wrapper
            // itself stays registered.
            this.resolver.unregisterContentObserver(this);
        }
    }
}
