/*
 * Routes UDP packets read from the tunnel to per-flow sessions and lets a flow start only after
 * the filter allows its destination. Packet handling, the periodic expiry sweep and the re-check
 * after a filter change are all queued on an internal work queue, which run() drains on one
 * thread. A packet for an unknown flow is stashed as pending while a verdict is requested. When
 * the filter calls back, every pending packet is rechecked: allowed ones open a session and are
 * forwarded, and denied ones are dropped. A scheduled task enqueues the expiry sweep every five
 * seconds.
 */
package com.branetro.fc.core.session.udp;

import com.branetro.fc.FcLog;
import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.IPv4Header;
import com.branetro.fc.core.ProtectedSocketFactory;
import com.branetro.fc.core.SelectorArbitrator;
import com.branetro.fc.core.Trimmable;
import com.branetro.fc.core.TunnelReader;
import com.branetro.fc.core.TunnelWriter;
import com.branetro.fc.filter.Filter;
import com.branetro.fc.filter.Verdict;
import com.branetro.fc.helper.HttpUtil;
import com.branetro.fc.util.ByteBufferPool;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.javatuples.Pair;

public class UdpSessionManager implements Runnable, TunnelReader.UdpHandler, Filter.FilterChangeObserver, Trimmable {
    private static final String TAG = UdpSessionManager.class.getSimpleName();
    /**
     * Used as both the initial delay and the delay between sweeps, so the first sweep runs five
     * seconds after construction.
     */
    private static final Pair<Long, TimeUnit> SESSION_CHECK_INTERVAL = new Pair<>(5L, TimeUnit.SECONDS);

    /**
     * Keyed by the tunnel-side source address and port. Lookups happen in handleUdpBuffer, and
     * inserts happen in PendingPacket.check, which can also run from a verdict callback thread.
     */
    private final ConcurrentHashMap<UdpSessionIndex, UdpSession> sessions = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the list itself, because packets are added on the work-queue
     * thread and rescanned from verdict callbacks.
     */
    private final List<PendingPacket> pendingPackets = new ArrayList<>();
    private final Lock workLock = new ReentrantLock();
    private final Condition workCondition = workLock.newCondition();
    private final UdpSessionManager.WorkQueue workQueue = new UdpSessionManager.WorkQueue();
    /**
     * The callback ignores the verdict it is given. Instead it rescans all pending packets, and
     * each one queries the filter again for its own destination.
     */
    private final Filter.VerdictObserver verdictObserver = new Filter.VerdictObserver() {
        @Override
        public void onVerdict(Filter.VerdictObserver observer, Verdict verdict) {
            checkPendingPackets();
        }
    };
    private final Filter filter;
    private final ProtectedSocketFactory socketFactory;
    private final SelectorArbitrator selectorArbitrator;
    private final TunnelWriter tunnelWriter;
    private final FilterClientService.Config config;
    private final StaticHostMappings staticHostMappings;

    public UdpSessionManager(final FilterClientService.Config config,
                             final ScheduledExecutorService concurrentScheduledExecutor,
                             final ExecutorService generalConcurrentExecutor,
                             final Filter filter,
                             final TunnelWriter tunnelWriter,
                             final ProtectedSocketFactory socketFactory,
                             final SelectorArbitrator selectorArbitrator) {
        this.config = config;
        this.filter = filter;
        this.socketFactory = socketFactory;
        this.selectorArbitrator = selectorArbitrator;
        this.tunnelWriter = tunnelWriter;

        // Read the static hosts file and populate the mappings
        try (InputStreamReader reader = new InputStreamReader(UdpSessionManager.class.getResourceAsStream("/static-dns-hosts.json"))) {
            // Only fields marked with Gson's @Expose are read from the JSON.
            this.staticHostMappings = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .fromJson(reader,
                                                    StaticHostMappings.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Runs after parsing and before any session is given the mappings.
        this.staticHostMappings.init();

        // The checker holds the manager weakly, so the scheduled task does not keep the manager
        // reachable.
        final Runnable sessionChecker = new SessionChecker(this);
        concurrentScheduledExecutor.scheduleWithFixedDelay(sessionChecker,
                                                           SESSION_CHECK_INTERVAL.getValue0(),
                                                           SESSION_CHECK_INTERVAL.getValue0(),
                                                           SESSION_CHECK_INTERVAL.getValue1());
    }

    /**
     * A session is removed when its checkSession returns true for the current time. The removal
     * goes through the iterator of the concurrent map.
     */
    private void checkSessions() {
        workQueue.execute(new Runnable() {
            @Override
            public void run() {
                final long now = FilterClientService.Config.getTime();
                final Iterator<Map.Entry<UdpSessionIndex, UdpSession>> itr = sessions.entrySet().iterator();

                while (itr.hasNext()) {
                    final UdpSession session = itr.next().getValue();

                    if (session.checkSession(now)) {
                        // The logged total is the count before this removal.
                        FcLog.d().log(TAG, String.format(Locale.ENGLISH, "Removing session %s, total sessions %d",
                                session.toString(), sessions.size()));
                        itr.remove();
                    }
                }
            }
        });
    }

    /**
     * Drains all queued work, then sleeps on the condition. Emptiness is checked again under
     * workLock, and execute adds and signals under the same lock. So work added after a drain is
     * either seen here or signals once await has started, and no wakeup is lost. An interrupt
     * during await ends the loop.
     */
    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            while (!workQueue.isEmpty()) {
                workQueue.drain();
            }

            workLock.lock();
            try {
                if (workQueue.isEmpty()) {
                    workCondition.await();
                }
            } catch (InterruptedException e) {
                FcLog.i().log(TAG, "UDP Session Manager work queue exiting");
                break;
            } finally {
                workLock.unlock();
            }
        }
    }

    /**
     * Packets that already have a verdict are forwarded or dropped inside check and then removed.
     * Packets still waiting stay for the next callback.
     */
    private void checkPendingPackets() {
        synchronized (pendingPackets) {
            final Iterator<PendingPacket> itr = pendingPackets.iterator();

            while (itr.hasNext()) {
                if (itr.next().check()) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Returns null when the socket cannot be opened; the caller then drops the packet.
     */
    private UdpSession createSession(final IPv4Header iPv4Header, final UdpHeader udpHeader, final URI uri) {
        final UdpSession session = new UdpSession(filter, config, iPv4Header, udpHeader, uri, socketFactory, selectorArbitrator, tunnelWriter,
                staticHostMappings);

        if (!session.openSocket()) {
            return null;
        }

        return session;
    }

    @Override
    public void handleUdpBuffer(final ByteBufferPool.Buffer buffer) {
        // Context strings record which stage currently holds the pooled buffer.
        buffer.setContext("UdpSessionManager::handleUdpBuffer");


        workQueue.execute(new Runnable() {
            @Override
            public void run() {
                buffer.setContext("handleUdpBuffer::workQueue");

                final UdpHeader udpHeader = new UdpHeader();
                final IPv4Header iPv4Header = new IPv4Header();
                final ByteBuffer byteBuffer = buffer.get();
                // The IPv4 header is parsed from offset 0 of the backing array, and the UDP header
                // starts right after it.
                iPv4Header.fromBytes(byteBuffer.array(), 0);
                udpHeader.fromBytes(byteBuffer.array(), iPv4Header.getHeaderLength());


                // skip past the IPv4 header and the 8-byte UDP header to the payload
                ((Buffer) byteBuffer).position(iPv4Header.getHeaderLength() + 8);
                ((Buffer) byteBuffer).mark();

                // QUIC destination ports are dropped outright and the buffer goes back to the
                // pool.
                if (HttpUtil.isQuic(udpHeader.dport)) {
                    FcLog.v().log(TAG, "QUIC Packet filtered for %s:%d", iPv4Header.daddr.toString(), udpHeader.dport);
                    buffer.recycle();
                    return;
                }

                // The key ignores the destination, so one session carries every destination
                // reached from this source address and port.
                final UdpSessionIndex sessionKey = new UdpSessionIndex(iPv4Header.saddr, udpHeader.sport);
                final UdpSession session = sessions.get(sessionKey);

                if (session == null) {
                    // ask filter
                    final URI uri = URI.create("udp://" + iPv4Header.daddr.toString() + ":" + udpHeader.dport);
                    // From here the pending packet owns the buffer and recycles it once a verdict
                    // arrives.
                    final PendingPacket pendingPacket = new PendingPacket(uri, iPv4Header, udpHeader, buffer, sessionKey);
                    buffer.setContext("UdpSessionManager::pendingPacket");

                    // stash the packet until we get a verdict
                    synchronized (pendingPackets) {
                        // The packet is added before the query is sent, so a callback that fires
                        // at once still finds it in the list.
                        pendingPackets.add(pendingPacket);
                    }

                    // request verdict on this IP address:port combination
                    filter.query(uri, verdictObserver);
                } else {
                    // A packet on an existing session is sent on without a new verdict. Sessions
                    // that lose their permission are handled by onFilterChanged.
                    session.sendToRemoteSocket(iPv4Header.daddr, udpHeader.dport, buffer.get());
                    buffer.recycle();
                }
            }
        });
    }

    @Override
    public void onTrimMemory(int level) {
        UdpSession.onTrimMemory(level);
    }

    @Override
    public void onFilterChanged() {
        // Every live session's URI is queried again, and a denying verdict revokes that session
        // through ActiveSessionVerdictHandler.
        workQueue.execute(new Runnable() {
            @Override
            public void run() {
                for (final Map.Entry<UdpSessionIndex, UdpSession> entry : sessions.entrySet()) {
                    final UdpSession session = entry.getValue();
                    filter.query(session.getUri(), new ActiveSessionVerdictHandler(UdpSessionManager.this, session));
                }
            }
        });
    }

    private class PendingPacket {
        private final ByteBufferPool.Buffer buffer;
        private final UdpSessionIndex udpSessionIndex;
        private final URI destinationUrl;
        private final IPv4Header iPv4Header;
        private final UdpHeader udpHeader;

        PendingPacket(final URI destinationUrl, final IPv4Header iPv4Header, final UdpHeader udpHeader, final ByteBufferPool.Buffer buffer,
                      final UdpSessionIndex udpSessionIndex) {
            this.destinationUrl = destinationUrl;
            this.iPv4Header = new IPv4Header(iPv4Header);
            this.udpHeader = new UdpHeader(udpHeader);
            this.buffer = buffer;
            this.udpSessionIndex = udpSessionIndex;
        }

        /**
         * Returns true when the packet is finished, whether forwarded or dropped, and false when
         * the filter has no verdict yet.
         */
        private boolean check() {
            final Verdict verdict = filter.query(destinationUrl);
            if (verdict == null) {
                // we don't have the verdict yet, we'll wait for a callback on our verdict observer
                return false;
            }

            if (verdict.isAllowed()) {
                // Another pending packet from the same source may already have created the
                // session.
                final UdpSession existing = sessions.get(udpSessionIndex);
                if (existing != null) {
                    existing.sendToRemoteSocket(iPv4Header.daddr, udpHeader.dport, buffer.get());
                    // The early return skips the recycle at the end, so the buffer is recycled
                    // only once.
                    buffer.recycle();
                    return true;
                }
                final UdpSession session = createSession(iPv4Header, udpHeader, destinationUrl);
                // If the socket cannot be opened the packet is dropped. A later packet from the
                // same source starts a new query.
                if (session != null) {
                    sessions.put(udpSessionIndex.clone(), session);
                    session.sendToRemoteSocket(iPv4Header.daddr, udpHeader.dport, buffer.get());
                    FcLog.d().log(TAG, String.format(Locale.ENGLISH, "Created session %s, total sessions %d", session.toString(), sessions.size()));
                }

            } else {

                // Denied DNS packets are logged as warnings; other denied packets are dropped
                // without a log line.
                if (destinationUrl.getPort() == 53) {
                    FcLog.w().log(TAG, "DNS packet filtered: " + destinationUrl.toString());
                }
            }

            buffer.recycle();
            return true;
        }
    }

    /**
     * Tasks sit in a lock-free queue. The lock is taken only to pair each add with a signal to
     * run().
     */
    private class WorkQueue implements Executor {
        private final ConcurrentLinkedQueue<Runnable> work = new ConcurrentLinkedQueue<Runnable>();

        boolean isEmpty() {
            return work.isEmpty();
        }

        void drain() {
            while (true) {
                final Runnable runnable = work.poll();
                if (runnable == null) {
                    break;
                }

                // An exception in one task is logged and draining continues with the next task.
                try {
                    runnable.run();
                } catch (Exception e) {
                    FcLog.w().log(TAG, e, "Exception running work");
                }
            }
        }

        @Override
        public void execute(final Runnable command) {
            try {
                workLock.lock();
                work.add(command);
                workCondition.signal();
            } finally {
                workLock.unlock();
            }
        }
    }

    /**
     * If the manager has been garbage-collected, run() throws and logs an error on every tick,
     * because the exception is caught here and the schedule keeps running.
     */
    private static final class SessionChecker implements Runnable {
        private final WeakReference<UdpSessionManager> weakManager;

        SessionChecker(final UdpSessionManager udpSessionManager) {
            this.weakManager = new WeakReference<>(udpSessionManager);
        }

        @Override
        public void run() {
            try {
                final UdpSessionManager manager = weakManager.get();
                if (manager == null) {
                    throw new RuntimeException("UDP Session manager is null when checking sessions.");
                }
                manager.checkSessions();
            } catch (Exception e) {
                FcLog.e().log(TAG, e, "Exception while checking UDP sessions");
            }
        }
    }

    /**
     * Weak references keep an outstanding query from holding a session or the manager in memory.
     * Only a denying verdict acts.
     */
    private static final class ActiveSessionVerdictHandler implements Filter.VerdictObserver {
        private final WeakReference<UdpSession> weakSession;
        private final WeakReference<UdpSessionManager> weakSessionManager;

        public ActiveSessionVerdictHandler(final UdpSessionManager sessionManager, final UdpSession session) {
            this.weakSession = new WeakReference<>(session);
            this.weakSessionManager = new WeakReference<>(sessionManager);
        }

        @Override
        public void onVerdict(final Filter.VerdictObserver verdictObserver, final Verdict verdict) {
            if (verdict.isNotAllowed()) {
                final UdpSessionManager manager = weakSessionManager.get();
                final UdpSession session = weakSession.get();

                if (manager != null && session != null) {
                    FcLog.i().log(TAG, "Active session is no longer allowed; closing: " + session.toString());
                    session.onVerdictRevoked();
                }
            }
        }
    }
}
