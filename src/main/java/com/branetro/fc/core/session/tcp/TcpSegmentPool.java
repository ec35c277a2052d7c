/*
 * Keeps reusable TcpSegment objects, filled with size instances at construction, each wrapped in a
 * Holder that is handed back to the pool when done.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.util.ObjectPool;

public class TcpSegmentPool extends ObjectPool<TcpSegmentPool.Holder, TcpSegment> {

    protected TcpSegmentPool(String context, int size) {
        super(context, size);
        primeCache(size);
    }

    @Override
    protected TcpSegment newInstance() {
        return new TcpSegment();
    }

    @Override
    protected Holder newHolder(TcpSegment tcpSegment) {
        return new Holder(tcpSegment, this);
    }

    public static class Holder extends ObjectPool.Holder<TcpSegment> {
        protected Holder(TcpSegment object, ObjectPool<?, TcpSegment> pool) {
            super(object, pool);
        }

        @Override
        public void recycle() {
            get().recycleBuffer();
            // The packet buffer is released first, so a segment goes back into the pool holding no
            // buffer.
            super.recycle();
        }
    }
}
