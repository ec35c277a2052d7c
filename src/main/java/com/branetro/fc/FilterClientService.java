/*
 * Runs the starting and stopping of the filtering VPN as a small state machine and reports a
 * coarse status to registered observers. Start and stop requests, permission results broadcast by
 * ActivityAcquireVpn, and connect and disconnect callbacks from the bound FcvlService all go to
 * the current State object, which picks the next state through setState. Each state's onEntry
 * performs its own side effect: idle and running publish a status, waiting for permission launches
 * the permission activity, and connecting asks FcvlService to connect. Binding is asynchronous, so
 * a connect needed before binding completes is replayed from onServiceConnected.
 */
package com.branetro.fc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.branetro.fc.activities.ActivityAcquireVpn;
import com.branetro.fc.core.FcvlService;
import com.branetro.fc.util.Observers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;

public class FilterClientService implements FcvlService.Observer
{
    private static final String TAG = "FilterClientService";

    /**
     * Listeners told of every status change made through changeStatus.
     */
    private final Observers<FilterClientServiceStatus> observers = new Observers<>();
    private final Context context;

    public interface FilterClientServiceStatus
    {
        void onStatusChanged(final Status status);
    }

    public enum Status
    {
        STOPPED("Stopped"),
        WAITING_FOR_USER_PERMISSION("Waiting for Permission"),
        STARTED("Started");

        /**
         * Label returned by toString, for example "Waiting for Permission" for
         * WAITING_FOR_USER_PERMISSION.
         */
        private final String status;

        Status(final String status)
        {
            this.status = status;
        }

        @Override
        public String toString()
        {
            return status;
        }
    }

    private FcvlService fcvlService;
    /**
     * Starts as idle without running its onEntry, so the initial STOPPED status comes from the
     * status field's initializer rather than from changeStatus, and observers get no notification
     * for it.
     */
    private volatile State state = new StateIdle();
    private volatile Status status = Status.STOPPED;

    /**
     * Base state. Every event has a default that only logs an error and keeps the current state,
     * so a subclass overrides just the events it accepts. The one shared transition is
     * onServiceDisconnected, which sends any state back to idle.
     */
    private abstract class State
    {
        /**
         * Log lines from these base methods carry the tag "State" whatever the subclass is, which
         * is why the subclass name is put into each message.
         */
        private final String TAG = State.class.getSimpleName();

        void onEntry()
        {
            FcLog.d().log(TAG, "Entered state %s", getClass().getSimpleName());
        }

        void onExit()
        {
            FcLog.d().log(TAG, "Exited state %s", getClass().getSimpleName());
        }

        void onServiceDisconnected()
        {
            FcLog.e().log(TAG, "VPN service disconnected. Returning to IDLE state.");
            setState(new StateIdle());
        }

        void onUserRequestedStart(final Config config)
        {
            FcLog.e().log(TAG, "onUserRequestedStart called without override in %s", getClass().getSimpleName());
        }

        void onUserPermissionSuccess()
        {
            FcLog.e().log(TAG, "onUserPermissionSuccess called without override in %s", getClass().getSimpleName());
        }

        void onUserPermissionFail()
        {
            FcLog.e().log(TAG, "onUserPermissionFail called without override in %s", getClass().getSimpleName());
        }

        void onVpnConnected()
        {
            FcLog.e().log(TAG, "onVpnConnected called without override in %s", getClass().getSimpleName());
        }

        void onVpnDisconnected()
        {
            FcLog.e().log(TAG, "onVpnDisconnected called without override in %s", getClass().getSimpleName());
        }

        void onUserRequestedStop()
        {
            FcLog.e().log(TAG, "onUserRequestedStop called without override in %s", getClass().getSimpleName());
        }
    }

    private class StateIdle extends State
    {
        @Override
        void onEntry()
        {
            super.onEntry();

            changeStatus(Status.STOPPED);
        }

        @Override
        public void onUserRequestedStart(final Config config)
        {
            // VpnService.prepare returns null when the app already holds VPN permission; otherwise
            // it returns the system intent that asks the user for it.
            final Intent vpnPermissionIntent = VpnService.prepare(context);
            if (vpnPermissionIntent == null)
            {
                FcLog.d().log(TAG, "User requested connect, permission is already granted. Entering connecting state");
                setState(new StateConnecting(config));
            }
            else
            {
                FcLog.d().log(TAG, "User requested connect; need to request permission. Entering permission state");
                // The permission intent and config are carried into the next state, so the
                // connection can go ahead with them once the user answers.
                setState(new StateWaitingForPermission(vpnPermissionIntent, config));
            }
        }
    }

    public static abstract class Config
    {
        public abstract HttpUrl getPolicyServerUrl();
        public abstract HttpUrl getRedirectServerUrl();
        public abstract String getMacAddress();
        public abstract List<String> whiteList();
        public abstract InetAddress getPrimaryNameServer() throws UnknownHostException;
        public abstract InetAddress getSecondaryNameServer() throws UnknownHostException;
        public abstract boolean logPackets();
        public abstract boolean isTlsRedirectEnabled();
        public abstract boolean isQuadAFilterEnabled();
        public abstract boolean isPcapEnabled();

        public static long getTime()
        {
            return System.currentTimeMillis();
        }
    }

    /**
     * Waits for ActivityAcquireVpn to broadcast the user's answer, which LocalBroadcastReceiver
     * routes to onUserPermissionSuccess or onUserPermissionFail.
     */
    private class StateWaitingForPermission extends State
    {
        final Intent vpnPermissionIntent;
        final Config config;

        StateWaitingForPermission(final Intent vpnPermissionIntent, final Config config)
        {
            this.vpnPermissionIntent = vpnPermissionIntent;
            this.config = config;
        }

        @Override
        void onEntry()
        {
            super.onEntry();

            changeStatus(Status.WAITING_FOR_USER_PERMISSION);

            // start activity to request VPN permission
            final Intent startActivity = new Intent(context, ActivityAcquireVpn.class);
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            startActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The system permission intent is handed over as an extra, so the activity can launch
            // it and report the outcome.
            startActivity.putExtra(ActivityAcquireVpn.VPN_PERMISSION_INTENT, vpnPermissionIntent);

            context.startActivity(startActivity);
        }

        @Override
        public void onUserRequestedStop()
        {
            FcLog.d().log(TAG, "User requested disconnected, returning to idle state");
            setState(new StateIdle());
        }

        @Override
        public void onUserRequestedStart(final Config config)
        {
            FcLog.d().log(TAG, "User requested start while waiting for permission, asking for permission again");
            // Re-enters the same state so that onEntry launches the permission activity again. The
            // config passed with this new request is ignored, and the one from the first request
            // is kept.
            setState(new StateWaitingForPermission(vpnPermissionIntent, this.config));
        }

        @Override
        public void onUserPermissionSuccess()
        {
            FcLog.d().log(TAG, "User permission granted, entering connecting state");
            setState(new StateConnecting(config));
        }

        @Override
        public void onUserPermissionFail()
        {
            FcLog.d().log(TAG, "User permission not granted, returning to idle state.");
            setState(new StateIdle());
        }
    }

    /**
     * Holds the config until the VPN reports back. FcvlServiceConnection also reads it when
     * binding completes after this state was entered.
     */
    private class StateConnecting extends State
    {
        private final String TAG = StateConnecting.class.getSimpleName();
        private final Config config;

        StateConnecting(final Config config)
        {
            this.config = config;
        }

        @Override
        public void onEntry()
        {
            super.onEntry();

            // If fcvlService is not bound yet, onServiceConnected makes this call. The outcome
            // arrives later as onVpnConnected or onVpnDisconnected.
            if (fcvlService != null)
            {
                fcvlService.connect(config);
            }
        }

        @Override
        public void onUserRequestedStop()
        {
            FcLog.d().log(TAG, "User requested disconnected. Stopping VPN and returning to idle state");
            // If the service is still unbound there is nothing to disconnect, and only the state
            // changes.
            if (fcvlService != null)
            {
                fcvlService.disconnect();
            }
            setState(new StateIdle());
        }

        @Override
        public void onVpnConnected()
        {
            FcLog.d().log(TAG, "VPN connected, entering running state");
            setState(new StateRunning());
        }

        @Override
        public void onVpnDisconnected()
        {
            FcLog.d().log(TAG, "VPN failed to connect. Returning to idle state");
            setState(new StateIdle());
        }
    }

    /**
     * Stop does not change state directly. It asks the service to disconnect and waits for
     * onVpnDisconnected to return to idle, so observers see STOPPED only once the VPN is actually
     * down.
     */
    private class StateRunning extends State
    {
        private final String TAG = StateRunning.class.getSimpleName();

        @Override
        public void onEntry()
        {
            super.onEntry();
            changeStatus(Status.STARTED);
        }

        @Override
        public void onUserRequestedStop()
        {
            FcLog.d().log(TAG, "User requested disconnected.");
            fcvlService.disconnect();
        }

        @Override
        public void onVpnDisconnected()
        {
            FcLog.d().log(TAG, "VPN disconnected. Returning to IDLE state");
            setState(new StateIdle());
        }
    }

    /**
     * Registers for both permission results and starts binding to FcvlService. Binding completes
     * later through FcvlServiceConnection, so fcvlService stays null until then.
     */
    public FilterClientService(final Context context)
    {
        this.context = context;

        // create broadcast receiver
        final LocalBroadcastReceiver localBroadcastReceiver = new LocalBroadcastReceiver();

        // register broadcast receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(
                localBroadcastReceiver,
                new IntentFilter(ActivityAcquireVpn.ACTION_RESULT_VPN_OK));

        // The same receiver instance is registered twice, once per action, and onReceive tells the
        // two apart by action.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                localBroadcastReceiver,
                new IntentFilter(ActivityAcquireVpn.ACTION_RESULT_VPN_CANCEL));

        // bind to service
        final boolean bindServiceResult = context.bindService(
                new Intent(context, FcvlService.class),
                new FcvlServiceConnection(),
                Context.BIND_AUTO_CREATE);

        // A failed bind is only logged. fcvlService then stays null, and the null checks in the
        // states and in invalidateVerdictCache apply.
        if (!bindServiceResult)
        {
            FcLog.e().log(TAG, "Failed to bind filter client service %s", FcvlService.class.getSimpleName());
        }
    }

    private class FcvlServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // cast the IBinder and get the FcvlService instance
            final FcvlService.LocalBinder binder = (FcvlService.LocalBinder) service;
            fcvlService = binder.getService();

            // ensure we got the service, and if so, start observing
            if(fcvlService != null) {
                // Registers this object for onVpnConnected and onVpnDisconnected, which are passed
                // on to the current state.
                fcvlService.addObserver(FilterClientService.this);
                // Reads the volatile state once, so the type check and the config come from the
                // same state object. This replays the connect that StateConnecting.onEntry skipped
                // because no service was bound yet.
                final State current = state;
                if (current instanceof StateConnecting)
                {
                    fcvlService.connect(((StateConnecting) current).config);
                }
            } else {
                FcLog.e().log(TAG, "Failed to bind interface for service %s", FcvlService.LocalBinder.class.getSimpleName());
                // With no usable service, the current state goes back to idle, as it would on a
                // real disconnect.
                state.onServiceDisconnected();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Android calls this when the connection to the bound service is lost; every state
            // then returns to idle.
            state.onServiceDisconnected();
        }
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            if (intent.getAction().equals(ActivityAcquireVpn.ACTION_RESULT_VPN_OK))
            {
                state.onUserPermissionSuccess();
            }
            else if (intent.getAction().equals(ActivityAcquireVpn.ACTION_RESULT_VPN_CANCEL))
            {
                state.onUserPermissionFail();
            }
            else
            {
                // Only the two actions registered in the constructor are expected; anything else
                // is logged and ignored.
                FcLog.e().log(TAG, "Unhandled broadcast intent with action [%s]", intent.getAction());
            }
        }
    }

    /**
     * Both factory getters read the bound service directly, so they depend on onServiceConnected
     * having already set fcvlService.
     */
    public SocketFactory socketFactory()
    {
        return fcvlService.socketFactory();
    }

    public SSLSocketFactory sslSocketFactory()
    {
        return fcvlService.sslSocketFactory();
    }

    public void addObserver(final FilterClientServiceStatus observer)
    {
        observers.addObserver(observer);
    }

    public void start(final Config config)
    {
        FcLog.i().log(TAG, "Attempt to start filtering");
        // The result depends on the state. From idle it checks permission, while waiting for
        // permission it asks again, and in any other state the base class only logs an error.
        state.onUserRequestedStart(config);
    }

    /**
     * Synchronized, so that two status changes never interleave their field update and observer
     * notifications.
     */
    private synchronized void changeStatus(final Status newStatus)
    {
        // Logs the constant name, such as WAITING_FOR_USER_PERMISSION, not the toString label.
        FcLog.i().log(TAG, "Filtering status changed to %s", newStatus.name());
        status = newStatus;

        observers.notifyObservers(new Observers.ObservableNotifier<FilterClientServiceStatus>()
        {
            @Override
            public void notifyObserver(final FilterClientServiceStatus callback)
            {
                callback.onStatusChanged(newStatus);
            }
        });
    }

    @Override
    public void onVpnConnected()
    {
        FcLog.d().log(TAG, "onVpnConnected");
        // Only StateConnecting acts on a connect; disconnects are handled by StateConnecting and
        // StateRunning. Every other state logs an error and stays put.
        state.onVpnConnected();
    }

    @Override
    public void onVpnDisconnected()
    {
        FcLog.d().log(TAG, "onVpnDisconnected");
        state.onVpnDisconnected();
    }

    public void stop()
    {
        // Idle has no stop handling, so stopping while already stopped only logs an error.
        state.onUserRequestedStop();
    }

    /**
     * Runs onExit on the old state, then installs the new one before calling its onEntry, so
     * events that arrive during entry already reach the new state.
     */
    private synchronized void setState(final State state)
    {
        if (this.state != null)
        {
            this.state.onExit();
        }
        this.state = state;
        this.state.onEntry();
    }

    public void invalidateVerdictCache()
    {
        // Does nothing until the service is bound; a request made before then is not saved for
        // later.
        if (fcvlService != null)
        {
            FcLog.v().log(TAG, "Clearing verdict cache");
            fcvlService.clearVerdictCache();
        }
    }
}
