/*
 * Declares the typed, parameterised stateless4j triggers that drive the TCP connection state
 * machine, so that events can be fired with arguments. The constructor registers each trigger's
 * parameter types with the supplied state machine configuration and keeps the returned handles in
 * final fields. Every handle takes the TcpLocalConnection as its first argument. Segment-driven
 * protocol events also carry a TcpSegment, the verdict event carries a Verdict, and remote data
 * carries a pooled buffer plus an Integer. Arguments passed when one of these handles is fired
 * must match the registered types in number and order.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.core.session.tcp.TcpLocalConnection.State;
import com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger;
import com.branetro.fc.filter.Verdict;
import com.branetro.fc.util.ByteBufferPool;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters3;

import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.Acknowlege;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.Data;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.FinishAcknowledge;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.RemoteClosed;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.RemoteConnected;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.RemoteDataAvailable;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.RemoteReset;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.Reset;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.Retransmit;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.SendQueueEmpty;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.Synchronise;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.Timeout;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.UnrecoverableError;
import static com.branetro.fc.core.session.tcp.TcpLocalConnection.Trigger.VerdictRevoked;

/**
 * Holds one typed handle per parameterised trigger, built once against a given configuration.
 */
class Triggers {
    // usual triggers
    final TriggerWithParameters1<TcpLocalConnection, State, Trigger> remoteConnected;
    final TriggerWithParameters1<TcpLocalConnection, State, Trigger> verdictRevoked;
    final TriggerWithParameters1<TcpLocalConnection, State, Trigger> remoteDisconnected;
    final TriggerWithParameters1<TcpLocalConnection, State, Trigger> remoteReset;
    /**
     * Arguments are, in order, the connection, a ByteBufferPool.Buffer and an Integer, as
     * registered in the constructor.
     */
    final TriggerWithParameters3<TcpLocalConnection, ByteBufferPool.Buffer, Integer, State, Trigger> remoteDataAvailable;
    final TriggerWithParameters1<TcpLocalConnection, State, Trigger> timeout;

    // TCP protocol triggers with parameters
    final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> synchronise;
    final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> reset;
    final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> acknowledge;
    final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> data;
    final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> retransmit;
    final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> unrecoverableError;
    final TriggerWithParameters2<TcpLocalConnection, TcpSegment, State, Trigger> finishAcknowlege;

    // Final triggers with parameter
    final TriggerWithParameters2<TcpLocalConnection, Verdict, State, Trigger> verdict;
    final TriggerWithParameters1<TcpLocalConnection, State, Trigger> sendQueueEmpty;

    /**
     * Each setTriggerParameters call records the argument classes for one Trigger value in
     * smConfig and returns the handle to fire it with.
     */
    Triggers(StateMachineConfig<State, Trigger> smConfig) {
        remoteConnected = smConfig.setTriggerParameters(RemoteConnected, TcpLocalConnection.class);
        verdictRevoked = smConfig.setTriggerParameters(VerdictRevoked, TcpLocalConnection.class);
        // The field is named remoteDisconnected but is bound to the RemoteClosed trigger, so
        // firing it raises RemoteClosed.
        remoteDisconnected = smConfig.setTriggerParameters(RemoteClosed, TcpLocalConnection.class);
        remoteReset = smConfig.setTriggerParameters(RemoteReset, TcpLocalConnection.class);
        // The class order given here fixes the argument order for firing: connection, buffer, then
        // Integer.
        remoteDataAvailable = smConfig.setTriggerParameters(RemoteDataAvailable, TcpLocalConnection.class, ByteBufferPool.Buffer.class, Integer.class);
        timeout = smConfig.setTriggerParameters(Timeout, TcpLocalConnection.class);

        synchronise = smConfig.setTriggerParameters(Synchronise, TcpLocalConnection.class, TcpSegment.class);
        reset = smConfig.setTriggerParameters(Reset, TcpLocalConnection.class, TcpSegment.class);
        acknowledge = smConfig.setTriggerParameters(Acknowlege, TcpLocalConnection.class, TcpSegment.class);
        data = smConfig.setTriggerParameters(Data, TcpLocalConnection.class, TcpSegment.class);
        retransmit = smConfig.setTriggerParameters(Retransmit, TcpLocalConnection.class, TcpSegment.class);
        unrecoverableError = smConfig.setTriggerParameters(UnrecoverableError, TcpLocalConnection.class, TcpSegment.class);
        finishAcknowlege = smConfig.setTriggerParameters(FinishAcknowledge, TcpLocalConnection.class, TcpSegment.class);
        // Written as Trigger.Verdict because the simple name Verdict already refers to the
        // imported filter class used as the parameter type.
        verdict = smConfig.setTriggerParameters(Trigger.Verdict, TcpLocalConnection.class, Verdict.class);
        sendQueueEmpty = smConfig.setTriggerParameters(SendQueueEmpty, TcpLocalConnection.class);
    }

}
