/*
 * Builds, once per class load, the stateless4j table that drives each local TCP connection. For
 * each state it sets which triggers move it to a fixed state, which go to a function that picks
 * the next state, which are ignored, and which entry actions run, in the order listed, on arrival
 * by a given typed trigger. Three helpers stack shared rows: live() for states that can still be
 * reset or time out, closing() on top of it for the FIN states, and ended() for end states that
 * drop everything.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.core.session.tcp.TcpLocalConnection.State;
import com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger;
import com.branetro.fc.filter.Verdict;
import com.branetro.fc.util.ByteBufferPool;
import com.github.oxo42.stateless4j.StateConfiguration;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters3;

/**
 * The TCP state machine toward the client app, shared by every TcpLocalConnection. We play the
 * server: Listen -> (SYN) ConnectingAndVerdict -> (remote connected, verdict) SynReceived ->
 * (ACK) DeepInspection -> (host verdict) Established, or HttpRedirect / TlsRedirect / Filtered.
 * Closing follows RFC 793 from either side; every end state tells the session it ended.
 */
class StateMachineConfigurator {
    /**
     * One table for all connections, filled by the static block when the class initialises and
     * handed out unchanged by get(); a change made to it later would reach every connection at
     * once.
     */
    private static final StateMachineConfig<State, Trigger> config = new StateMachineConfig<>();
    // registered once on the shared config; the table below reads them from here, so it does not
    // depend on the nested class being initialised first
    private static final com.branetro.fc.core.session.tcp.Triggers triggers = new com.branetro.fc.core.session.tcp.Triggers(config);

    /**
     * The typed triggers TcpLocalConnection fires.
     */
    static final class Triggers {
        /**
         * These alias the fields of the outer triggers object, so the connection fires the same
         * instances the table registers, and reading any of them first initialises the outer class
         * and its table. One-parameter triggers carry only the connection; the others add a
         * TcpSegment, a Verdict, or a buffer and an Integer.
         */
        static final TriggerWithParameters1<TcpLocalConnection, State, Trigger> remoteConnected = triggers.remoteConnected;
        static final TriggerWithParameters1<TcpLocalConnection, State, Trigger> remoteDisconnected = triggers.remoteDisconnected;
        static final TriggerWithParameters1<TcpLocalConnection, State, Trigger> remoteReset = triggers.remoteReset;
        static final TriggerWithParameters1<TcpLocalConnection, State, Trigger> timeout = triggers.timeout;
        static final TriggerWithParameters1<TcpLocalConnection, State, Trigger> verdictRevoked = triggers.verdictRevoked;
        static final TriggerWithParameters1<TcpLocalConnection, State, Trigger> sendQueueEmpty = triggers.sendQueueEmpty;
        static final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> synchronise = triggers.synchronise;
        static final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> reset = triggers.reset;
        static final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> acknowledge = triggers.acknowledge;
        static final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> data = triggers.data;
        static final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> finishAcknowlege = triggers.finishAcknowlege;
        static final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> unrecoverableError = triggers.unrecoverableError;
        static final TriggerWithParameters2<TcpLocalConnection, Verdict, State, Trigger> verdict = triggers.verdict;
        static final TriggerWithParameters3<TcpLocalConnection, ByteBufferPool.Buffer, Integer, State, Trigger> remoteDataAvailable = triggers.remoteDataAvailable;
    }

    /**
     * Argument classes for onEntryFrom, one per trigger parameter in the trigger's order: the
     * connection first, then the segment or verdict.
     */
    private static final Class<TcpLocalConnection> C = TcpLocalConnection.class;
    private static final Class<TcpSegment> S = TcpSegment.class;
    private static final Class<Verdict> V = Verdict.class;

    static {
        // Opening: the SYN sets up the TCB and asks for the remote connection (and, off ports
        // 80/443, a verdict on tcp://ip:port); the SYN-ACK waits for both.
        config.configure(State.Listen)
                .permit(Trigger.Synchronise, State.ConnectingAndVerdict)
                .ignore(Trigger.SendQueueEmpty);

        // On a SYN the remote connection is started, the non-HTTP verdict requested and the
        // connect timer armed, in that order. remoteConnected and verdict each go to a function
        // because either may arrive first; SynReceived and Filtered both have entry actions for
        // both triggers, so either state can follow.
        live(config.configure(State.ConnectingAndVerdict), State.ConnectionReset)
                .onEntryFrom(triggers.synchronise, Actions.EstablishConnection, C, S)
                .onEntryFrom(triggers.synchronise, Actions.NonHttpVerdictRequest, C, S)
                .onEntryFrom(triggers.synchronise, Actions.StartTimerForConnect, C, S)
                .permitDynamic(triggers.remoteConnected, Functions.WhenConnectingAndRemoteEstablished)
                .permitDynamic(triggers.verdict, Functions.WhenConnectingAndVerdictDetermined)
                .permit(Trigger.RemoteClosed, State.ConnectionReset)
                .ignore(Trigger.Acknowlege)
                .ignore(Trigger.Data)
                .ignore(Trigger.FinishAcknowledge)
                .ignore(Trigger.RemoteDataAvailable)
                .ignore(Trigger.VerdictRevoked);

        // The SYN-ACK and handshake timer go out through whichever action pair matches the trigger
        // that led here. A data segment that comes before any bare ACK is judged by the function
        // DeepInspection uses, and remote data is routed as in Established.
        live(config.configure(State.SynReceived), State.ConnectionReset)
                .onEntryFrom(triggers.remoteConnected, Actions.DoSynchroniseAcknowledge, C)
                .onEntryFrom(triggers.remoteConnected, Actions.StartTimerForHandshake, C)
                .onEntryFrom(triggers.verdict, Actions.DoSynchroniseAcknowledgeWithVerdict, C, V)
                .onEntryFrom(triggers.verdict, Actions.StartTimerForHandshakeWithVerdict, C, V)
                .permit(Trigger.Acknowlege, State.DeepInspection)
                .permitDynamic(triggers.data, Functions.WhenDeepInspectingAndSegmentReceived)
                .permitDynamic(triggers.remoteDataAvailable, Functions.WhenEstablishedOnRemoteData)
                .permit(Trigger.RemoteClosed, State.FinWait1)
                .ignore(Trigger.FinishAcknowledge)
                .ignore(Trigger.Verdict)
                .ignore(Trigger.VerdictRevoked);

        // Ports 80/443: the first data segment names the host, which gets the verdict.
        live(config.configure(State.DeepInspection), State.ConnectionReset)
                .onEntryFrom(triggers.acknowledge, Actions.StartTimerForDeepInspection, C, S)
                .onEntryFrom(triggers.data, Actions.StartTimerForDeepInspection, C, S)
                .permitDynamic(triggers.data, Functions.WhenDeepInspectingAndSegmentReceived)
                .permitDynamic(triggers.verdict, Functions.WhenDeepInspectingAndVerdictReceived)
                .permitDynamic(triggers.remoteDataAvailable, Functions.WhenEstablishedOnRemoteData)
                .permit(Trigger.RemoteClosed, State.FinWait1)
                .ignore(Trigger.Acknowlege)
                .ignore(Trigger.FinishAcknowledge)
                .ignore(Trigger.VerdictRevoked);

        // Entry actions for acknowledge, data, verdict and remote data each start the
        // established-connection timer, so it restarts whichever of these brings the state. A
        // client FIN (finishAcknowlege) goes to the same function as an ACK, and a revoked verdict
        // resets the client through Filtered.
        live(config.configure(State.Established), State.ConnectionReset)
                .onEntryFrom(triggers.acknowledge, Actions.StartTimerForEstablishedConnectionWithSegment, C, S)
                .onEntryFrom(triggers.data, Actions.StartTimerForEstablishedConnectionWithSegment, C, S)
                .onEntryFrom(triggers.verdict, Actions.StartTimerForEstablishedConnectionVerdict, C, V)
                .onEntryFrom(triggers.remoteDataAvailable, Actions.StartTimerForEstablishedConnectionWithRemoteData, C, ByteBufferPool.Buffer.class, Integer.class)
                .permitDynamic(triggers.acknowledge, Functions.WhenEstablishedOnAcknowledge)
                .permitDynamic(triggers.finishAcknowlege, Functions.WhenEstablishedOnAcknowledge)
                .permitDynamic(triggers.data, Functions.WhenEstablishedOnData)
                .permitDynamic(triggers.remoteDataAvailable, Functions.WhenEstablishedOnRemoteData)
                .permit(Trigger.RemoteClosed, State.FinWait1)
                .permit(Trigger.VerdictRevoked, State.Filtered)
                .ignore(Trigger.Verdict);

        // Blocked: the queued request is dropped and acknowledged, a 302 goes to the client and
        // the remote is closed, whose close then sends our FIN.
        live(config.configure(State.HttpRedirect), State.ConnectionReset)
                .onEntryFrom(triggers.verdict, Actions.AcknowledgeAndClearBufferedSegmentsWithVerdict, C, V)
                .onEntryFrom(triggers.verdict, Actions.DoHttpRedirectWithVerdict, C, V)
                .onEntryFrom(triggers.verdict, Actions.DisconnectRemoteWithVerdict, C, V)
                .onEntryFrom(triggers.verdict, Actions.StartTimerForEstablishedConnectionVerdict, C, V)
                .permitDynamic(triggers.acknowledge, Functions.WhenHttpRedirectAndAcknowledgedOrFinished)
                .permitDynamic(triggers.finishAcknowlege, Functions.WhenHttpRedirectAndAcknowledgedOrFinished)
                .permitDynamic(triggers.remoteDataAvailable, Functions.WhenHttpRedirectOnRemoteData)
                .permit(Trigger.RemoteClosed, State.FinWait1)
                .ignore(Trigger.Data)
                .ignore(Trigger.Verdict)
                .ignore(Trigger.VerdictRevoked);

        // Blocked TLS: close the original remote, connect to the redirect server, send it the
        // preamble and relay the client's TLS there once it answers OK.
        live(config.configure(State.TlsRedirect), State.ConnectionReset)
                .onEntryFrom(triggers.verdict, Actions.DisconnectRemoteWithVerdict, C, V)
                .permit(Trigger.RemoteClosed, State.TlsRedirectConnect)
                .ignore(Trigger.Acknowlege)
                .ignore(Trigger.Data)
                .ignore(Trigger.FinishAcknowledge)
                .ignore(Trigger.RemoteDataAvailable)
                .ignore(Trigger.Verdict)
                .ignore(Trigger.VerdictRevoked);

        // TlsRedirect's RemoteClosed permit is the only way in, so the redirect connection opens
        // only after the original remote has gone. A remote close before RemoteConnected resets
        // the client.
        live(config.configure(State.TlsRedirectConnect), State.ConnectionReset)
                .onEntryFrom(triggers.remoteDisconnected, Actions.EstablishTlsRedirectConnection, C)
                .onEntryFrom(triggers.remoteDisconnected, Actions.StartTimerForTlsRedirect, C)
                .permit(Trigger.RemoteConnected, State.TlsRedirectPreamble)
                .permit(Trigger.RemoteClosed, State.ConnectionReset)
                .ignore(Trigger.Acknowlege)
                .ignore(Trigger.Data)
                .ignore(Trigger.FinishAcknowledge)
                .ignore(Trigger.Verdict)
                .ignore(Trigger.VerdictRevoked);

        // Client segments are dropped while the preamble exchange runs. Each chunk the redirect
        // server sends goes to a function that picks the next state, and a close from that server
        // resets the client.
        live(config.configure(State.TlsRedirectPreamble), State.ConnectionReset)
                .onEntryFrom(triggers.remoteConnected, Actions.DoTlsCertificateInitiation, C)
                .permitDynamic(triggers.remoteDataAvailable, Functions.WhenTlsRedirectPreambleAndRemoteData)
                .permit(Trigger.RemoteClosed, State.ConnectionReset)
                .ignore(Trigger.Acknowlege)
                .ignore(Trigger.Data)
                .ignore(Trigger.FinishAcknowledge)
                .ignore(Trigger.Verdict)
                .ignore(Trigger.VerdictRevoked);

        // Remote closed first: our FIN, the client's ACK, then its FIN.
        closing(config.configure(State.FinWait1))
                .onEntryFrom(triggers.remoteDisconnected, Actions.DoFinish, C)
                .onEntryFrom(triggers.remoteDisconnected, Actions.StartTimerForEstablishedConnection, C)
                .permitDynamic(triggers.acknowledge, Functions.WhenFinWait1AndAcknowledge)
                .ignore(Trigger.RemoteClosed)
                .permit(Trigger.FinishAcknowledge, State.TimeWait);

        // No fixed permit leads here and it has no entry actions, so only a state-choosing
        // function can enter it; it then waits for the client's FIN, which TimeWait acknowledges
        // on entry.
        closing(config.configure(State.FinWait2))
                .ignore(Trigger.Acknowlege)
                .ignore(Trigger.RemoteClosed)
                .permit(Trigger.FinishAcknowledge, State.TimeWait);

        // Client closed first: its FIN is acknowledged, the remote is closed, then our FIN.
        closing(config.configure(State.CloseWait))
                .ignore(Trigger.Acknowlege)
                .ignore(Trigger.FinishAcknowledge)
                .permit(Trigger.RemoteClosed, State.LastAck);

        // CloseWait's RemoteClosed permit is the only way in, so our FIN goes out only after the
        // client has closed and the remote is gone; the client's ACK of it leads to Closed.
        closing(config.configure(State.LastAck))
                .onEntryFrom(triggers.remoteDisconnected, Actions.DoFinish, C)
                .permit(Trigger.Acknowlege, State.Closed)
                .ignore(Trigger.RemoteClosed)
                .ignore(Trigger.FinishAcknowledge);

        // End states
        ended(config.configure(State.TimeWait))
                .onEntryFrom(triggers.finishAcknowlege, Actions.AcknowledgeWithIncrement, C, S)
                .onEntryFrom(triggers.finishAcknowlege, Actions.NotifySessionEndedWithSegment, C, S);

        // Entered by the client's last ACK from LastAck or by a client RST from any state built on
        // live(). A RST is not answered with one: only the timer, the remote and the session are
        // closed.
        ended(config.configure(State.Closed))
                .onEntryFrom(triggers.acknowledge, Actions.CancelActiveTimerWithSegment, C, S)
                .onEntryFrom(triggers.acknowledge, Actions.NotifySessionEndedWithSegment, C, S)
                .onEntryFrom(triggers.reset, Actions.CancelActiveTimerWithSegment, C, S)
                .onEntryFrom(triggers.reset, Actions.DisconnectRemoteWithSegment, C, S)
                .onEntryFrom(triggers.reset, Actions.NotifySessionEndedWithSegment, C, S);

        // Reached only by a timeout in a closing state, since closing() is the only caller passing
        // SessionEnded to live(); unlike ConnectionReset, it sends no RST.
        ended(config.configure(State.SessionEnded))
                .onEntryFrom(triggers.timeout, Actions.DisconnectRemote, C)
                .onEntryFrom(triggers.timeout, Actions.NotifySessionEnded, C);

        // A verdict can lead here only through the connecting or deep-inspection functions,
        // remoteConnected only through the connecting one, and a revoked verdict through
        // Established's permit. Each path has its own registration with the same four steps in the
        // same order; a path without one would enter the state and run nothing.
        ended(config.configure(State.Filtered))
                .onEntryFrom(triggers.verdict, Actions.CancelActiveTimerWithVerdict, C, V)
                .onEntryFrom(triggers.verdict, Actions.DoResetWithVerdict, C, V)
                .onEntryFrom(triggers.verdict, Actions.DisconnectRemoteWithVerdict, C, V)
                .onEntryFrom(triggers.verdict, Actions.NotifySessionEndedWithVerdict, C, V)
                .onEntryFrom(triggers.remoteConnected, Actions.CancelActiveTimer, C)
                .onEntryFrom(triggers.remoteConnected, Actions.DoReset, C)
                .onEntryFrom(triggers.remoteConnected, Actions.DisconnectRemote, C)
                .onEntryFrom(triggers.remoteConnected, Actions.NotifySessionEnded, C)
                .onEntryFrom(triggers.verdictRevoked, Actions.CancelActiveTimer, C)
                .onEntryFrom(triggers.verdictRevoked, Actions.DoReset, C)
                .onEntryFrom(triggers.verdictRevoked, Actions.DisconnectRemote, C)
                .onEntryFrom(triggers.verdictRevoked, Actions.NotifySessionEnded, C);

        // Aborted: RST to the client, remote closed, session ended.
        ended(config.configure(State.ConnectionReset))
                .onEntryFrom(triggers.unrecoverableError, Actions.CancelActiveTimerWithSegment, C, S)
                .onEntryFrom(triggers.unrecoverableError, Actions.DoResetWithSegment, C, S)
                .onEntryFrom(triggers.unrecoverableError, Actions.DisconnectRemoteWithSegment, C, S)
                .onEntryFrom(triggers.unrecoverableError, Actions.NotifySessionEndedWithSegment, C, S);
        // ConnectionReset is also entered by these one-parameter triggers, which carry no segment,
        // so they get the plain versions of the same four actions in the same order.
        for (TriggerWithParameters1<TcpLocalConnection, State, Trigger> trigger : new TriggerWithParameters1[]{triggers.timeout, triggers.remoteReset, triggers.remoteDisconnected}) {
            // configure returns a configuration over the same state on each pass, so these actions
            // are added to the ignores that ended() already set.
            config.configure(State.ConnectionReset)
                    .onEntryFrom(trigger, Actions.CancelActiveTimer, C)
                    .onEntryFrom(trigger, Actions.DoReset, C)
                    .onEntryFrom(trigger, Actions.DisconnectRemote, C)
                    .onEntryFrom(trigger, Actions.NotifySessionEnded, C);
        }
    }

    /**
     * Triggers every state after Listen takes alike: a client RST closes, a remote reset or an
     * error aborts, a retransmitted SYN and the drained-queue notice change nothing.
     */
    private static StateConfiguration<State, Trigger> live(final StateConfiguration<State, Trigger> state, final State onTimeout) {
        // onTimeout decides where a timer expiry goes: ConnectionReset for the opening and data
        // states, SessionEnded through closing(). A state built on live() must not configure these
        // six triggers again, because a second behaviour for one trigger makes firing it
        // ambiguous.
        return state
                .permit(Trigger.Reset, State.Closed)
                .permit(Trigger.RemoteReset, State.ConnectionReset)
                .permit(Trigger.UnrecoverableError, State.ConnectionReset)
                .permit(Trigger.Timeout, onTimeout)
                .ignore(Trigger.Synchronise)
                .ignore(Trigger.SendQueueEmpty);
    }

    /**
     * The closing states: they time out quietly, and neither side's data is relayed any more.
     */
    private static StateConfiguration<State, Trigger> closing(final StateConfiguration<State, Trigger> state) {
        // The states that call this add only their ACK, FIN and RemoteClosed rows, since data,
        // verdicts and remote connects are already dropped here.
        return live(state, State.SessionEnded)
                .ignore(Trigger.Data)
                .ignore(Trigger.RemoteDataAvailable)
                .ignore(Trigger.Verdict)
                .ignore(Trigger.VerdictRevoked)
                .ignore(Trigger.RemoteConnected);
    }

    /**
     * The session has ended: whatever still arrives is dropped.
     */
    private static StateConfiguration<State, Trigger> ended(final StateConfiguration<State, Trigger> state) {
        // Looping over Trigger.values() covers any constant added to Trigger without touching this
        // method. It also means an end state never leaves, and a permit added to one would clash
        // with its ignore.
        for (Trigger trigger : Trigger.values())
            state.ignore(trigger);
        return state;
    }

    /**
     * Calling this first initialises the class, so the table returned is complete.
     */
    static StateMachineConfig<State, Trigger> get() {
        return config;
    }
}
