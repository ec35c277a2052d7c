package com.branetro.fc.util;

import com.branetro.fc.FcLog;

import java.lang.ref.SoftReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An object cache that manages a pools of values.
 *
 */

public abstract class ObjectPool<H extends ObjectPool.Holder<T>, T> {

    private static final String TAG = "ObjectPool";

    private final String context;
    private final LinkedBlockingQueue<H> items;

    /**
     * Construct a new ObjectPool
     *
     * @param context        a descriptive string, used to provide context when logging messages
     * @param poolSize       the maximum number of items to cache in the pool
     */
    protected ObjectPool(final String context, final int poolSize) {
        this.context = context;
        if (poolSize <= 0) {
            throw new IllegalArgumentException("Invalid pool capacity size in " + context);
        }
        items = new LinkedBlockingQueue<>(poolSize);
    }

    /**
     * Prime the pool with a number of objects
     *
     * @param count      the number of items to add to the pool
     */
    protected void primeCache(final int count) {
        for (int i = 0; i < count; ++i) {
            offer(newHolder(newInstance()));
        }
    }

    /**
     * Return the next available item from the pool, constructing a new instance if the pool is
     * empty.  This method will block of up to a period of time specified by the default timeout.
     *
     * Use the holder's get method to retrieve the underlying object
     *
     * @return the next object in the pool or a new instance
     */
    public H take() {
        return take(50);
    }

    /**
     * Return the next available item from the pool, constructing a new instance if the pool is
     * empty after a delay of maximal period.
     *
     * Use the holder's get method to retrieve the underlying object
     *
     * @param maxDelayMs maximum time in millisecond to wait before returning a newly allocated
     *                   instance
     * @return the next object in the pool or a new instance
     */
    public H take(long maxDelayMs ) {
        H holder;
        try {
            holder = items.poll(maxDelayMs, TimeUnit.MILLISECONDS);
            if (holder != null) {
                if (!holder.setValid(true)) {
                    // We might have gotten a dead item from the poll
                    FcLog.d().log(TAG, "Pooled item is expired (" + context + ")");
                    holder = newHolder(newInstance());
                }
            } else {
                // The pool is empty, so allocate a new item
                FcLog.d().log(TAG, "Rate limiting pool in " + context);
                holder = newHolder(newInstance());
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return newHolder(newInstance());
        }
        holder.setContext(context);
        resetItem(holder);
        return holder;
    }

    /**
     * Wrap an item in a new holder belonging to this pool
     *
     * @param item the item to wrap
     * @return a new holder
     */
    protected abstract H newHolder(T item);

    /**
     * Allocate a new instance of the individual items in the pool
     *
     * @return a new item
     */
    protected abstract T newInstance();

    protected void resetItem(H holder) {

    }

    /**
     * Return an item to the pool making it available next time an item is taken
     *
     * @param holder the item to return to the pool
     */
    private void offer(final Holder<T> holder) {
        if (holder.pool != this) {
            throw new IllegalArgumentException("Buffer returned to pool to which it does not belong");
        }

        holder.setValid(false);
        items.offer((H) holder);
    }

    /**
     * Remove all items in the pool, subsequently this pool instance will construct a new instance
     * every time an instance is requested.
     */
    public void clear() {
        FcLog.i().log(TAG, "Clearing pool");
        items.clear();
    }

    public static class Holder<T> {
        protected final ObjectPool<?, T> pool;
        protected boolean valid;
        private String context;

        private T strongReference;
        private final SoftReference<T> softReference;

        protected Holder(final T object, final ObjectPool<?, T> pool) {
            this.pool = pool;
            this.valid = true;
            strongReference = object;
            softReference = new SoftReference<>(object);
        }

        public Holder<T> setContext(final String context) {
            this.context = context;
            return this;
        }

        boolean setValid(boolean isValid) {
            if (isValid) {
                strongReference = softReference.get();
            }
            else {
                strongReference = null;
            }
            return this.valid = (isValid && strongReference != null);
        }

        public void recycle() {
            pool.offer(this);
        }

        public T get() {
            return strongReference;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }
}
