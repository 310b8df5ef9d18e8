/*
 * Receives content-change callbacks on the given handler, adds one to the owning live data's
 * version counter and then asks it to publish the counter.
 */
package app.livedata;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class ChangeObserver extends ContentObserver {
    final ContentObserverLiveData liveData;

    ChangeObserver(Handler handler, ContentObserverLiveData contentObserverLiveData) {
        super(handler);
        this.liveData = contentObserverLiveData;
    }

    @Override
    public void onChange(boolean z, Uri uri) {
        ContentObserverLiveData contentObserverLiveData = this.liveData;
        // The increment comes first so the counter differs from the published value; a published 4
        // becomes version 5, and the check then posts 5.
        ContentObserverLiveData.setVersion(contentObserverLiveData, ContentObserverLiveData.getVersion(contentObserverLiveData) + 1L);
        ContentObserverLiveData.checkForChangeStatic(this.liveData);
    }
}
