/*
 * A java.util.List that forwards each method it overrides to a backing list and also carries two
 * fixed counts, matchedCount and returnedCount. The constructor either adopts the caller's list or
 * creates an ArrayList when given null. The class is abstract, so it is used only through
 * subclasses, which inherit all of this forwarding.
 */
package com.valvotia.android.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class DelegatingList implements List {

    /**
     * Stored exactly as given and never checked against size(), so it can differ from the number
     * of elements held.
     */
    public final int matchedCount;
    public final int returnedCount;

    /**
     * The actual storage.
     */
    private final List delegate;

    /**
     * A non-null list is used as is rather than copied, so later changes made through either
     * reference show up in both.
     */
    public DelegatingList(List l, int matchedCount, int returnedCount) {
        if(l == null) {
            // ArrayList(int) throws IllegalArgumentException for a negative capacity, so a
            // negative count is clamped first; for example returnedCount -1 gives capacity 0.
            final int capacity = returnedCount > 0 ? returnedCount : 0;
            l = new ArrayList(capacity);
        }
        this.delegate = l;
        this.matchedCount = matchedCount;
        // Keeps the raw returnedCount, which may be zero or negative, unlike the clamped capacity
        // above.
        this.returnedCount = returnedCount;
    }

    @Override
    public boolean add(final Object object) {
        return delegate.add(object);
    }

    @Override
    public boolean addAll(Collection collection) {
        return delegate.addAll(collection);
    }

    @Override
    public ListIterator listIterator() {
        return delegate.listIterator();
    }

    /**
     * Removes the first element equal to the argument; with this raw List, passing an int selects
     * remove(int) instead, which removes by position.
     */
    @Override
    public boolean remove(Object location) {
        return delegate.remove(location);
    }

    @Override
    public Object[] toArray() {
        return delegate.toArray();
    }

    @Override
    public void add(int location, final Object object) {
        delegate.add(location, object);
    }

    @Override
    public boolean addAll(int location, Collection collection) {
        return delegate.addAll(location, collection);
    }

    @Override
    public ListIterator listIterator(int location) {
        return delegate.listIterator(location);
    }

    /**
     * Removes by index and returns the removed element; an out-of-range index throws from the
     * delegate.
     */
    @Override
    public Object remove(int location) {
        return delegate.remove(location);
    }

    @Override
    public Object[] toArray(Object[] array) {
        return delegate.toArray(array);
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    @Override
    public boolean contains(Object object) {
        return delegate.contains(object);
    }

    @Override
    public boolean containsAll(Collection collection) {
        return delegate.containsAll(collection);
    }

    @Override
    public Object get(int location) {
        return delegate.get(location);
    }

    @Override
    public int indexOf(Object object) {
        return delegate.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public Iterator iterator() {
        // When the delegate is the ArrayList made in the constructor, this iterator is fail-fast
        // and throws ConcurrentModificationException if the list is changed structurally outside
        // it.
        return delegate.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return delegate.lastIndexOf(object);
    }

    @Override
    public boolean removeAll(Collection collection) {
        return delegate.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        return delegate.retainAll(collection);
    }

    @Override
    public Object set(int location, Object object) {
        return delegate.set(location, object);
    }

    @Override
    public int size() {
        return delegate.size();

    }

    @Override
    public List subList(int start, int end) {
        // Returns a view backed by the delegate, so writes through the view change this list.
        return delegate.subList(start, end);
    }
}
