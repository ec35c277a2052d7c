/*
 * Runs a select loop on one Selector and hands each ready key to the ChannelHandler attached to it
 * through a WeakReference. Other threads add, change or cancel keys with register and deregister,
 * which take registrationLock and wake the selector. The loop takes and drops the same lock before
 * each select, so it cannot block again until that change is done. Keys whose handler has been
 * collected have their channel closed and are cancelled.
 */
package com.branetro.fc.core;

import com.branetro.fc.FcLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A Runnable wrapper for Selector.select().
 * <p>
 * Also has some additional methods for adding and removing channels.
 */
public class SelectorArbitrator implements Runnable {

    private static final String TAG = SelectorArbitrator.class.getSimpleName();

    private final Selector selector;
    private final Lock registrationLock = new ReentrantLock();

    SelectorArbitrator(final Selector selector) {
        this.selector = selector;
    }

    @Override
    public void run() {
        // Only interruption or a closed selector ends the loop; any other exception is logged and
        // the next round starts.
        while (!Thread.currentThread().isInterrupted()) {
            try {

                Selector current = this.selector;

                if (current == null || !current.isOpen()) {
                    FcLog.e().log(TAG, "Selector is not valid, exiting");
                    return;
                }

                // Wait for any pending registration to finish before selecting
                try {
                    // Locking and at once unlocking makes this thread wait while register or
                    // deregister holds the lock, since registering a channel during a blocked
                    // select can itself block.
                    registrationLock.lock();
                } finally {
                    registrationLock.unlock();
                }

                try {
                    // A wakeup from register or deregister returns 0, which sends the loop back to
                    // the lock above.
                    if (selector.select() == 0) {
                        // If some other thread has woken this up without an available key, keep spinning
                        continue;
                    }
                } catch (IOException | CancelledKeyException e) {
                    FcLog.e().log(TAG, e, "IOException raised while calling Selector.select()");
                }

                Set<SelectionKey> keys = selector.selectedKeys();
                if (keys == null || keys.isEmpty()) {
                    continue;
                }

                for (Iterator<SelectionKey> it = keys.iterator(); it.hasNext(); ) {
                    SelectionKey key = it.next();
                    // The selector never empties its selected set itself; without this removal the
                    // same key would be handled again next round.
                    it.remove();

                    if (!key.isValid()) {
                        FcLog.w().log(TAG, "Selected key not valid");
                        continue;
                    }

                    // register always attaches a WeakReference, so being registered with the
                    // selector does not keep a handler alive.
                    WeakReference<ChannelHandler> attachedReference = (WeakReference<ChannelHandler>) key.attachment();
                    ChannelHandler handler = null;
                    if (attachedReference != null) {
                        handler = attachedReference.get();
                    }

                    if (handler == null) {
                        FcLog.w().log(TAG, "Removing stale key " + key.toString());
                        try {
                            if (key.channel().isOpen()) {
                                key.channel().close();
                            }
                        } catch (IOException e) {
                            FcLog.e().log(TAG, e, "Error closing stale session");
                        }
                        key.cancel();
                        continue;
                    }

                    try {
                        // Interest drops back to read before each dispatch, so a handler that
                        // still needs to write or connect must call register again.
                        key.interestOps(SelectionKey.OP_READ);

                        // At most one callback per round, with connect before write before read: a
                        // key that is both writable and readable gets only onWriteable.
                        if (key.isConnectable()) {
                            handler.onConnectable();
                        } else if (key.isWritable()) {
                            handler.onWriteable();
                        } else if (key.isReadable()) {
                            handler.onReadable();
                        }
                    } catch (IllegalBlockingModeException | CancelledKeyException e) {
                        FcLog.e().log(TAG, e, String.format(Locale.ENGLISH, "Exception wile delegating socket activity to handler session %s", handler.toString()));
                        // Only these two exceptions reach onError; others fall to the outer catch,
                        // and the handler is not told.
                        handler.onError(e);
                    }
                }

            } catch (Exception e) {
                FcLog.e().log(TAG, e, "Exception in selector");
            }
        }
    }

    /**
     * The caller must keep channelHandler strongly reachable, or its key is later treated as
     * stale. When the channel already has a key, only its interest ops change and the old
     * attachment stays. A key that was cancelled but not yet cleared by a select is left as it is.
     */
    public void register(final AbstractSelectableChannel channel, final ChannelHandler channelHandler, final int interestOps) {
        if ((channel != null) && (channelHandler != null)) {
            if (!channel.isOpen()) {
                FcLog.w().log(TAG, "Not registering handler for closed channel for " + channelHandler.meta());
                return;
            }

            if (interestOps == 0) {
                throw new IllegalArgumentException("Not registering 0 interest ops");
            }

            SelectionKey key;
            try {
                registrationLock.lock();

                // Wake a blocked select() so the key can be changed while the selector thread waits on the lock
                selector.wakeup();

                key = channel.keyFor(selector);

                if (key == null) {
                    WeakReference<ChannelHandler> ref = new WeakReference<>(channelHandler);
                    channel.register(selector, interestOps, ref);
                } else if (key.isValid()) {
                    key.interestOps(interestOps);
                }
            } catch (IOException | CancelledKeyException | IllegalBlockingModeException e) {
                FcLog.w().log(TAG, e, "Exception while registering key");
            } finally {
                registrationLock.unlock();
            }
        } else {
            FcLog.e().log(TAG, "Bad channel or handler for " + (channelHandler != null ? channelHandler.meta() : "UNKNOWN"));
        }

    }

    /**
     * Cancelling leaves the channel open; the selector drops the key on its next select.
     */
    public void deregister(final AbstractSelectableChannel channel) {
        if (channel == null) {
            FcLog.e().log(TAG, "Called with null socket channel. This is probably a bug.");
            return;
        }
        try {
            registrationLock.lock();

            // Wake a blocked select() so the key can be cancelled while the selector thread waits on the lock
            selector.wakeup();

            SelectionKey key = channel.keyFor(selector);

            if (key != null) {
                key.cancel();
            } else {
                FcLog.w().log(TAG, "Deregister failed, no key found");
            }
        } finally {
            registrationLock.unlock();
        }
    }

}
