/*
 * Counts content changes at a URI and exposes the count as a LiveData<Long>. ChangeObserver bumps
 * the counter and calls checkForChange, which posts the counter only when it differs from the held
 * value. onActive runs the same check, so a newly active observer gets the latest count.
 */
package app.livedata;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;

import androidx.lifecycle.LiveData;

import kotlin.jvm.internal.Intrinsics;

final class ContentObserverLiveData extends LiveData<Long> {
    private final ChangeObserver observer;
    private long version;

    public ContentObserverLiveData(ContentResolver contentResolver, Uri uri, boolean z, Handler handler) {
        Intrinsics.checkNotNullParameter(contentResolver, "resolver");
        Intrinsics.checkNotNullParameter(uri, "uri");
        // Starting at Long.MIN_VALUE, the first check posts that value because nothing is held
        // yet; the first change makes it MIN_VALUE + 1.
        this.version = Long.MIN_VALUE;
        this.observer = new ChangeObserver(handler, this);
        // The resolver holds only a weak wrapper, and the observer field holds the strong
        // reference, so ChangeObserver stays reachable only as long as this object does.
        contentResolver.registerContentObserver(uri, z, new WeakContentObserver(contentResolver, this.observer, handler));
    }

    // publishes the version counter when it differs from the current value
    private final void checkForChange() {
        Long current = (Long) getValue();
        long latest = this.version;
        // A null value covers the first check, before anything has been posted.
        if (current == null || current.longValue() != latest) {
            postValue(this.version);
        }
    }

    public static final void checkForChangeStatic(ContentObserverLiveData liveData) {
        liveData.checkForChange();
    }

    public static final long getVersion(ContentObserverLiveData liveData) {
        return liveData.version;
    }

    public static final void setVersion(ContentObserverLiveData liveData, long version) {
        liveData.version = version;
    }

    @Override
    protected void onActive() {
        checkForChange();
    }
}
