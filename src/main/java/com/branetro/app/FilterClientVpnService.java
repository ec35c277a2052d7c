/*
 * Wraps a FilterClientService as the app's VPN: it starts the filter client with a configuration
 * of name servers, policy and block-page URLs, and a host allow-list, then tracks the client's
 * status through an observer that also forwards each change on the EventBus. The TLS redirect
 * (block page) flag follows whether the root certificate permission is granted: it is set on
 * connect, rechecked every 60 seconds while the client is started, and switched on directly when
 * the certificate is installed. The configuration reads that flag through a weak reference to this
 * service. A logging agent routes the filter client's log calls to Android's Log, keeping only
 * INFO and above. After a start, it also kills background processes listed in a bundled JSON
 * asset.
 */
package com.branetro.app;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import au.com.branetro.BuildConfig;

import com.branetro.fc.FcLog;
import com.branetro.fc.FcLogAgent;
import com.branetro.fc.FilterClientService;
import com.branetro.helper.logger.Logger;
import com.branetro.model.Device;
import com.branetro.model.PermissionType;
import com.branetro.model.events.FilterClientStatusChangedEvent;
import com.branetro.model.events.VerdictCacheInvalidationEvent;
import com.branetro.repository.DeviceRepository;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class FilterClientVpnService implements VpnMonitoringService.Vpn {
    private final String TAG = FilterClientVpnService.class.getSimpleName();

    /**
     * Written only in the synchronized initialize(); get() calls initialize first, so its result
     * is always the initialised instance.
     */
    private static FilterClientVpnService singletonInstance = null;

    /**
     * A single thread runs the periodic TLS certificate check, so checks never overlap one
     * another.
     */
    private final ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(1);

    private FilterClientService filterClient;

    /**
     * Updated from the filter client's status callback and read from other threads, hence
     * volatile; it starts as STOPPED until the first status change.
     */
    private volatile FilterClientService.Status currentStatus = FilterClientService.Status.STOPPED;

    private volatile boolean tlsRedirectEnabled = false;

    /**
     * Each status change is recorded before the event is posted, so subscribers that call
     * isConnected() see the new state.
     */
    private FilterClientService.FilterClientServiceStatus statusObserver = new FilterClientService.FilterClientServiceStatus() {
        @Override
        public void onStatusChanged(final FilterClientService.Status status) {
            currentStatus = status;

            EventBus.getDefault().post(new FilterClientStatusChangedEvent(status));
        }
    };

    public static synchronized void initialize() {
        if (singletonInstance == null) {
            singletonInstance = new FilterClientVpnService();
            singletonInstance.init();
        }
    }

    public static FilterClientVpnService get() {
        FilterClientVpnService.initialize();
        return singletonInstance;
    }

    /**
     * Registration in the constructor means events can be delivered before init() has created
     * filterClient, which is why the verdict-cache handler checks for null.
     */
    private FilterClientVpnService() {
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the executor thread; while the client is started it refreshes the flag from the
     * permission, so removing the certificate turns the redirect off within a minute.
     */
    private void onStartTlsCertificateCheck() {
        // TLS redirect certificate permission only applies when filter client service is running
        if (currentStatus != FilterClientService.Status.STARTED) {
            return;
        }

        PermissionsService.get().getPermission(PermissionType.RootCertInstalled, (permission) -> {
            Log.d(TAG, "TLS redirect certificate installed: " + permission.isGranted());

            setTlsRedirectEnabled(permission.isGranted());
        });
    }

    protected boolean isTlsRedirectEnabled() {
        return tlsRedirectEnabled;
    }

    /**
     * The change is logged only when the value actually flips, but the field is assigned every
     * time.
     */
    protected void setTlsRedirectEnabled(final boolean isEnabled) {
        if ( tlsRedirectEnabled != isEnabled ) {
            Log.d(TAG, "TLS redirect enabled flag changed to " + isEnabled);
        }

        tlsRedirectEnabled = isEnabled;
    }

    @Override
    public void connect() {
        // A connect while already STARTED is ignored; any other status proceeds with a start.
        if (isConnected()) {
            return;
        }

        // The start happens inside the permission callback, so the filter client is not yet
        // started when connect() returns.
        PermissionsService.get().getPermission(PermissionType.RootCertInstalled, (permission) -> {
            Device device = DeviceRepository.get().getDevice();

            // Just don't start the VPN if device info is missing
            if (device == null) {
                Logger.get().e(TAG,"No device information; cannot start filter client");
                return;
            }

            String macAddress = device.getMac();

            // Just don't start the VPN if device MAC address is missing
            if ( macAddress.isEmpty() ) {
                Logger.get().e(TAG, "MAC address is invalid; cannot start filter client");
                return;
            }

            // Enable TLS redirect (block page) only if the root certificate is installed
            final boolean isRootCertificateInstalled = permission.isGranted();

            // The flag is set before start so that the new configuration reports the current
            // certificate state from its first call.
            setTlsRedirectEnabled(isRootCertificateInstalled);

            filterClient.start(new Configuration(this, macAddress));

            // Runs only after a start attempt; the device and MAC checks above skip both the start
            // and the kill.
            killThirdParyServices();
        });
    }

    private static class ServicesToKill {
        @Expose
        @SerializedName("services-to-kill")
        private List<String> servicesToKill = null;

        public List<String> getServicesToKill() {
            return servicesToKill;
        }

    }

    /**
     * Reads the list from the classpath resource /assets/services_to_kill.json; any exception,
     * such as a missing resource or key, is caught and logged, so connect is not disrupted.
     */
    private void killThirdParyServices() {
        try (InputStreamReader reader = new InputStreamReader(
                FilterClientVpnService.class
                        .getResourceAsStream("/assets/services_to_kill.json"))) {
            ServicesToKill services =
                    new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                            .fromJson(
                                    reader,
                                    ServicesToKill.class);

            // Each listed name is passed to killBackgroundProcesses only when the list is
            // non-empty and the ActivityManager can be obtained.
            if ( services != null && !services.getServicesToKill().isEmpty() ) {
                ActivityManager am = (ActivityManager) App.get().getSystemService(Context.ACTIVITY_SERVICE);

                if (am != null) {
                    for (String service : services.getServicesToKill()) {
                        Logger.get().d(TAG, "Attempting to kill service " + service);
                        am.killBackgroundProcesses(service);
                    }
                } else {
                    Logger.get().w(TAG, "Killing of background services not possible; activity manager is null");
                }
            }
        } catch ( Exception ex) {
            Logger.get().e(ex, TAG, "Exception while killing third-party services: " + ex.getMessage());
        }
    }

    private static class Configuration extends FilterClientService.Config {
        /**
         * Holding the service weakly lets the configuration outlive it; once the service is
         * collected, the allow-list is empty and TLS redirect reads false.
         */
        private final WeakReference<FilterClientVpnService> weakService;
        private final String macAddress;

        Configuration(FilterClientVpnService service, String macAddress) {
            this.weakService = new WeakReference<>(service);

            this.macAddress = macAddress;
        }

        @Override
        public HttpUrl getPolicyServerUrl() {
            return HttpUrl.parse(BuildConfig.POLICY_SERVER_URL);
        }

        @Override
        public HttpUrl getRedirectServerUrl() {
            return HttpUrl.parse(BuildConfig.BLOCK_PAGE_URL);
        }

        @Override
        public String getMacAddress() {
            return macAddress;
        }

        /**
         * Builds a new list on every call from the two DNS servers, the policy server host and
         * fixed hosts, each turned into a regex by buildRegex.
         */
        @Override
        public List<String> whiteList() {
            List<String> whiteList = new ArrayList<>();

            FilterClientVpnService service = weakService.get();

            if (service != null) {
                whiteList.add(service.buildRegex(BuildConfig.DNS_SERVER_1, false));
                whiteList.add(service.buildRegex(BuildConfig.DNS_SERVER_2, false));
                // URI.getHost() drops the scheme and path, so only the bare host name is matched.
                whiteList.add(service.buildRegex(URI.create("https://dc.company-tools.example").getHost(), false));
                whiteList.add(service.buildRegex(URI.create(BuildConfig.POLICY_SERVER_URL).getHost(), false));
                whiteList.add(service.buildRegex("company-tools.example", true));
                whiteList.add(service.buildRegex("company.example", true));
                whiteList.add(service.buildRegex("speedtest.net", true));
                whiteList.add(service.buildRegex("ec2-203-0-113-1.compute.example", false));
                whiteList.add(service.buildRegex("ec2-203-0-113-2.compute.example", false));
                whiteList.add(service.buildRegex("ec2-203-0-113-3.compute.example", false));
                whiteList.add(service.buildRegex("ec2-203-0-113-4.compute.example", false));
            }

            return whiteList;
        }

        @Override
        public InetAddress getPrimaryNameServer() throws UnknownHostException {
            return InetAddress.getByName(BuildConfig.DNS_SERVER_1);
        }

        @Override
        public InetAddress getSecondaryNameServer() throws UnknownHostException {
            return InetAddress.getByName(BuildConfig.DNS_SERVER_2);
        }


        /**
         * Reads the service's current flag on every call rather than copying it at start, so later
         * changes from the periodic check or certificate installation are visible here.
         */
        @Override
        public boolean isTlsRedirectEnabled() {
            FilterClientVpnService service = weakService.get();

            return service != null && service.isTlsRedirectEnabled();
        }

        @Override
        public boolean isPcapEnabled() {
            return false;
        }

        @Override
        public boolean isQuadAFilterEnabled() {
            return true;
        }

        @Override
        public boolean logPackets() {
            return false;
        }
    }

    private String buildRegex(final String host, final boolean hasSubdomains) {
        String regex = host.replace(".", "\\.");
        if (hasSubdomains) {
            regex = "(.+\\.)?" + regex;
        }
        return regex;
    }

    @Subscribe
    public void onVerdictCacheInvalidationEvent(final VerdictCacheInvalidationEvent event) {
        try {
            // filterClient stays null only if an event arrives between registration and init();
            // exceptions from the client are logged rather than passed back to the EventBus.
            if (filterClient != null) {
                filterClient.invalidateVerdictCache();
            }
        } catch (Exception ex) {
            Logger.get().e(ex, TAG, "Exception while instructing verdict cache to clear");
        }
    }

    @Override
    public void disconnect() {
        // filterClient is set in init(), which always runs before an instance is returned from
        // get().
        filterClient.stop();
    }

    /**
     * True only in STARTED; any other status, including ones in between STARTED and STOPPED,
     * counts as not connected.
     */
    @Override
    public boolean isConnected() {
        return currentStatus == FilterClientService.Status.STARTED;
    }

    @Override
    public boolean isDisconnected() {
        return currentStatus == FilterClientService.Status.STOPPED;
    }

    @Override
    public SocketFactory socketFactory() {
        // When the client is absent or not started, the platform default factory is returned, so
        // callers always get a usable factory.
        return filterClient == null || !isConnected() ? SocketFactory.getDefault() : filterClient.socketFactory();
    }

    @Override
    public SSLSocketFactory sslSocketFactory() {
        return filterClient == null || !isConnected() ? (SSLSocketFactory) SSLSocketFactory.getDefault() : filterClient.sslSocketFactory();
    }

    /**
     * Sets the field directly, without the change logging done in setTlsRedirectEnabled.
     */
    @Override
    public void onTlsCertificateInstalled() {
        Log.d(TAG, "TLS certificate permisssion has been granted (certificate intalled)");

        // we can now enable TLS redirect on the fly by setting to true since the
        // user will have installed the root certificate
        tlsRedirectEnabled = true;
    }

    private void init() {
        // The log agent is installed before the FilterClientService is constructed, so it is
        // already in place when the client is created.
        initFilterClientLogAgent();

        // Don't start filter client service now, only initialise it; it is started on connect
        filterClient = new FilterClientService(App.get());

        filterClient.addObserver(statusObserver);

        // The first check runs 60 seconds after init and each later one 60 seconds after the
        // previous check ends.
        scheduledExecutorService.scheduleWithFixedDelay(this::onStartTlsCertificateCheck, 60, 60, TimeUnit.SECONDS);

        Logger.get().i(TAG, "Initialisation successful.");
    }

    /**
     * Initialises Filter Client library in order to be able to use their logging statements in our app.
     */
    private void initFilterClientLogAgent() {
        final AndroidFcLog verboseLogger = new AndroidFcLog(Log.VERBOSE);
        final AndroidFcLog debugLogger = new AndroidFcLog(Log.DEBUG);
        final AndroidFcLog warnLogger = new AndroidFcLog(Log.WARN);
        final AndroidFcLog infoLogger = new AndroidFcLog(Log.INFO);
        final AndroidFcLog errorLogger = new AndroidFcLog(Log.ERROR);

        // Supplies one logger per level; the level each logger was built with decides whether it
        // writes anything.
        final FcLogAgent agent = new FcLogAgent() {
            @Override
            public FcLog.FcLogger v() {
                return verboseLogger;
            }

            @Override
            public FcLog.FcLogger d() {
                return debugLogger;
            }

            @Override
            public FcLog.FcLogger w() {
                return warnLogger;
            }

            @Override
            public FcLog.FcLogger i() {
                return infoLogger;
            }

            @Override
            public FcLog.FcLogger e() {
                return errorLogger;
            }
        };

        // Installs the agent globally on FcLog, replacing any earlier agent.
        FcLog.setLogAgent(agent);
    }

    /**
     * With Android's level order VERBOSE < DEBUG < INFO < WARN < ERROR, the verbose and debug
     * instances are silent, and the other three write at their own level.
     */
    private class AndroidFcLog implements FcLog.FcLogger {
        private final int logLevelToHandle;

        AndroidFcLog(final int logLevelToHandle) {
            this.logLevelToHandle = logLevelToHandle;
        }

        @Override
        public boolean enabled() {
            // Lets callers skip building a message for the verbose and debug loggers, which always
            // report disabled.
            return this.logLevelToHandle >= Log.INFO;
        }

        @Override
        public void log(String tag, String msg) {
            log(tag, null, msg);
        }

        @Override
        public void log(String tag, Throwable tr, String msg) {
            // A lower-level logger drops the message here, so the switch below only ever sees
            // INFO, WARN or ERROR.
            if (this.logLevelToHandle < Log.INFO) {
                // loggers below INFO level don't log anything
                return;
            }

            switch (this.logLevelToHandle) {
                case Log.ERROR: {
                    if (tr != null) {
                        Log.e(tag, msg, tr);
                    } else {
                        Log.e(tag, msg);
                    }
                    break;
                }
                case Log.WARN: {
                    if (tr != null) {
                        Log.w(tag, msg, tr);
                    } else {
                        Log.w(tag, msg);
                    }
                    break;
                }
                case Log.INFO: {
                    if (tr != null) {
                        Log.i(tag, msg, tr);
                    } else {
                        Log.i(tag, msg);
                    }
                    break;
                }
                case Log.DEBUG: {
                    if (tr != null) {
                        Log.d(tag, msg, tr);
                    } else {
                        Log.d(tag, msg);
                    }
                    break;
                }
                case Log.VERBOSE: {
                    if (tr != null) {
                        Log.v(tag, msg, tr);
                    } else {
                        Log.v(tag, msg);
                    }
                    break;
                }
            }
        }

        @Override
        public void log(String tag, Throwable tr, String format, Object... args) {
            // The level is checked before formatting, so dropped messages cost no String.format
            // call.
            if (this.logLevelToHandle < Log.INFO) {
                // loggers below INFO level don't log anything
                return;
            }

            // Locale.ENGLISH keeps number and date formatting the same whatever the device locale
            // is.
            log(tag, tr, String.format(Locale.ENGLISH, format, args));
        }

        @Override
        public void log(String tag, String format, Object... args) {
            if (this.logLevelToHandle < Log.INFO) {
                // loggers below INFO level don't log anything
                return;
            }

            log(tag, String.format(Locale.ENGLISH, format, args));
        }
    }
}
