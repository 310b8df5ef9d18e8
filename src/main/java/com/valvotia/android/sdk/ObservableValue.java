/*
 * Holds a single value and pushes changes to a list of callbacks, notifying them only when the
 * value changes by reference. Any change in the number of observers is reported to an optional
 * size listener. That lets the owner start or stop work as the first observer arrives or the last
 * one leaves.
 */
package com.valvotia.android.sdk;

import java.util.ArrayList;
import java.util.List;

final class ObservableValue implements LyricsSdk.SdkListener {
	final private List<LyricsSdk.Callback> observers = new ArrayList<>();
	private Object value;
	private boolean hasInitialValue = false;
	private boolean forceNotify;
	private ObserverCountListener sizeListener;

	ObservableValue() {
	}

	ObservableValue(Object initialValue) {
		hasInitialValue = true;
		value = initialValue;
	}

	/**
	 * The size listener fires only when the observer was not already in the list.
	 */
	@Override
	public void addObserver(LyricsSdk.Callback observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
			if (sizeListener != null) {
				sizeListener.onObserverCountChanged(observers.size());
			}
		}
		// The value is replayed on every add, duplicates included, but only for instances built
		// with an initial value. The no-arg instance never replays, even after setValue.
		if (hasInitialValue) {
			observer.onChanged(value);
		}
	}

	@Override
	public void removeObserver(LyricsSdk.Callback observer) {
		if (observers.remove(observer)) {
			if (sizeListener != null) {
				sizeListener.onObserverCountChanged(observers.size());
			}
		}
	}

	/**
	 * The check is by reference, not equals, so a different but equal object still notifies, and
	 * the same object is skipped unless markDirty was called. forceNotify is cleared after one
	 * use, so each markDirty buys exactly one forced notification.
	 */
	@Override
	public void setValue(Object newValue) {
		if (forceNotify || value != newValue) {
			value = newValue;
			forceNotify = false;
			for (int i = 0, size = observers.size(); i < size; i++) {
				observers.get(i).onChanged(newValue);
			}
		}
	}

	public boolean hasObservers() {
		return observers.size() > 0;
	}

	void markDirty() {
		forceNotify = true;
	}

	void setSizeListener(ObserverCountListener listener) {
		sizeListener = listener;
	}

	interface ObserverCountListener {
		void onObserverCountChanged(int newCount);
	}
}
