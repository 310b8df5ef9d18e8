/*
 * Keeps one DataObserver, a ListUpdateCallback subtype with no members of its own.
 */
package app.adapter;

import androidx.recyclerview.widget.ListUpdateCallback;

class ObserverHolder {

    private final DataObserver observer;

    ObserverHolder(DataObserver observer) {
        this.observer = observer;
    }

    interface DataObserver extends ListUpdateCallback {
    }

}
