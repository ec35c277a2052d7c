/*
 * Runs the wrapped work only while its TcpSession is still reachable, holding the session weakly
 * so that a queued task does not keep it alive.
 */
package com.branetro.fc.core.session.tcp;

import java.lang.ref.WeakReference;

class SessionBoundRunnable implements Runnable {
    private final WeakReference<TcpSession> weakSession;
    private final Runnable work;

    SessionBoundRunnable(final TcpSession session, final Runnable work) {
        this.weakSession = new WeakReference<TcpSession>(session);
        this.work = work;
    }

    @Override
    public void run() {
        TcpSession strongSession = this.weakSession.get();
        if (strongSession != null)
            work.run();
    }
}
