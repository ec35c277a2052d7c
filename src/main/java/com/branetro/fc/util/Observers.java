/*
 * Keeps a set of observers through weak references, so registering an observer never keeps it
 * alive, and calls back whichever of them are still reachable. A read-write lock guards
 * registration and the snapshot taken before notifying. Callbacks run after the lock is released,
 * so an observer may register others during a notification. An exception from one observer is
 * logged and does not stop delivery to the rest. Cleared references are pruned lazily, either
 * during addObserver or when they are met during a notification.
 */
package com.branetro.fc.util;

import com.branetro.fc.FcLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Observers<T> {

    private static final String TAG = "Observers";

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Vector<WeakReference<T>> observers = new Vector<WeakReference<T>>();

    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Counts cleared references that have not been pruned yet, so size can be above zero, and
     * isEmpty false, when no live observer remains.
     */
    public int size()
    {
        return observers.size();
    }

    public void addObserver(final T observer) {

        if (observer == null) return;
        boolean foundObserver = false;

        try {
            lock.writeLock().lock();
            // Scans the whole list under the write lock, dropping cleared entries. It compares by
            // identity (==, not equals), so the same instance is registered only once.
            final Iterator<WeakReference<T>> i = observers.iterator();
            while (i.hasNext()) {
                WeakReference<T> existingObserverReference = i.next();
                T existingObserver = existingObserverReference.get();
                if (existingObserver == null) {
                    i.remove();
                }
                else if (existingObserver == observer) {
                    foundObserver = true;
                }
            }
            if (!foundObserver) {
                observers.add(new WeakReference<T>(observer));
            }
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    public void notifyObservers(final Observers.ObservableNotifier<T> notifier) {
        List<WeakReference<T>> observerListCopy = null;
        T singleObserver = null;
        try {
            lock.readLock().lock();
            // With exactly one entry the referent is fetched directly, with no copy. If it has
            // been cleared, singleObserver stays null, nothing is notified and the dead entry is
            // left in place. With zero entries the else branch copies an empty list and the loop
            // does nothing.
            if (observers.size() == 1) {
                singleObserver = observers.get(0).get();
            }
            else {
                // Copying the references lets the loop below run without holding the lock, so
                // callbacks that call addObserver do not block on it.
                observerListCopy = new ArrayList<WeakReference<T>>(observers);
            }
        }
        finally {
            lock.readLock().unlock();
        }

        if (singleObserver != null) {
            try {
                notifier.notifyObserver(singleObserver);
            }
            catch (Exception e) {
                FcLog.e().log(TAG, e, "Delegate threw exception");
            }
        }

        if (observerListCopy != null) {
            for (WeakReference<T> weakObserver : observerListCopy) {
                T observer = weakObserver.get();
                if (observer == null) {
                    // the observer has been GC'd.  remove it from our observer list
                    try {
                        // The write lock is taken only for the removal. Vector.remove uses equals,
                        // and WeakReference does not override it, so this removes that exact
                        // reference object.
                        lock.writeLock().lock();
                        observers.remove(weakObserver);
                    }
                    finally {
                        lock.writeLock().unlock();
                    }
                }
                else {
                    try {
                        notifier.notifyObserver(observer);
                    } catch (Exception e) {
                        FcLog.e().log(TAG, e, "Delegate threw exception");
                    }
                }
            }
        }
    }

    /**
     * Callback given to notifyObservers. It is invoked once for each live observer per
     * notification.
     */
    public static interface ObservableNotifier<T> {
        public void notifyObserver(T observer);

    }

}
