/*
 * Reports the device's permission and feature state to the MDM server as status flags, sending
 * only flags whose value differs from the last successfully reported one. Each report gathers
 * permissions asynchronously, turns them into a list of changed flags, posts that list, and on
 * success saves the values in shared preferences so that later reports can compare against them.
 * Reports run once an hour on a Handler loop, and also on enrolment, on network reconnect and when
 * the screen turns off. Enrolment and unenrolment clear the saved values, so the next report
 * treats every flag as new.
 */
package com.branetro.app;

import android.content.SharedPreferences;
import android.os.Handler;

import au.com.branetro.R;

import com.branetro.helper.Http;
import com.branetro.helper.logger.Logger;
import com.branetro.model.Permission;
import com.branetro.model.events.DeviceEnrolled;
import com.branetro.model.events.DeviceUnenrolled;
import com.branetro.model.events.NetworkConnectivityChanged;
import com.branetro.model.events.ScreenEvent;
import com.branetro.network.CompletionCallback;
import com.branetro.network.CompletionError;
import com.branetro.network.mdmapi.MdmApi;
import com.branetro.network.mdmapi.dto.DeviceStatusDto;
import com.branetro.network.mdmapi.dto.StatusFlagDto;
import com.branetro.repository.DeviceRepository;
import com.branetro.repository.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public final class DeviceStatusReportingService {
    private static final String TAG = DeviceStatusReportingService.class.getSimpleName();

    /**
     * Assigned only inside the synchronized initialize(); it is volatile so that
     * requestSendReport, which reads it without the lock, sees the finished instance.
     */
    private static volatile DeviceStatusReportingService singletonInstance = null;

    private final Preferences prefs = new Preferences();

    private MdmApi mdmApi;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, so
     * initialize must run on a looper thread, and the hourly task runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Reschedules itself one hour after each run, so a single post keeps reporting indefinitely
     * until removeCallbacks breaks the chain.
     */
    private Runnable statusReportTask = new Runnable() {
        @Override
        public void run() {
            sendReport(false, null);

            handler.postDelayed(this, TimeUnit.HOURS.toMillis(1));
        }
    };

    public static synchronized void initialize() {
        if (singletonInstance == null) {
            singletonInstance = new DeviceStatusReportingService();
            singletonInstance.init();
        }
    }

    /**
     * Creates and initialises the service on first use, so callers never get null.
     */
    public static DeviceStatusReportingService get() {
        DeviceStatusReportingService.initialize();
        return singletonInstance;
    }

    /**
     * Unlike get(), this does not create the service: before initialize it silently does nothing.
     */
    public static void requestSendReport(boolean setupJustCompleted) {
        if (singletonInstance == null) {
            return;
        }
        singletonInstance.sendReport(setupJustCompleted, null);
    }



    protected DeviceStatusReportingService() {
    }

    /**
     * The report is posted before mdmApi is assigned; this works because a posted Runnable never
     * runs synchronously, and here it first runs 300 seconds later.
     */
    private void init() {
        if (DeviceRepository.get().isEnrolled() || DeviceRepository.get().isLegacyEnrolled()) {
            // delay the initial report
            startReporting(300);
        }

        mdmApi = new MdmApi(App.get(),App.get().gson);

        // Without this registration none of the @Subscribe handlers below would receive enrolment,
        // network or screen events.
        EventBus.getDefault().register(this);

        Logger.get().i(TAG, "Initialisation successful.");
    }

    private void startReporting(final long initialDelayInSecs) {
        Logger.get().i(TAG, "Starting device status report task with initial delay of " + initialDelayInSecs + " seconds.");

        // remove previous callbacks otherwise we might have two reporting tasks running
        handler.removeCallbacks(statusReportTask);

        handler.postDelayed(statusReportTask, TimeUnit.SECONDS.toMillis(initialDelayInSecs));
    }

    /**
     * The flag is added only when it differs from the saved value or has never been saved, so an
     * unchanged permission adds nothing to the report.
     */
    private void addDeviceStatus(List<DeviceStatusDto> deviceStatuses, StatusFlagDto statusFlag, boolean flagValue) {
        if ( hasChangedSinceLastReport(statusFlag, flagValue) ) {
            deviceStatuses.add(new DeviceStatusDto(statusFlag, flagValue));
        }
    }

    /**
     * Same change check as addDeviceStatus, but the value comes from the local location-reporting
     * preference rather than from a permission.
     */
    private void addLocationTrackingEnabled(List<DeviceStatusDto> deviceStatuses) {
        boolean flagValue = prefs.isLocationReportingEnabled();
        StatusFlagDto statusFlag = StatusFlagDto.LOCATION_TRACKING_FEATURE_ENABLED;

        if ( hasChangedSinceLastReport(statusFlag, flagValue) ) {
            deviceStatuses.add(new DeviceStatusDto(statusFlag, flagValue));
        }
    }

    public void sendReport(final boolean setupJustCompleted, final CompletionCallback<Void> callback) {
        Logger.get().i(TAG, "Sending device status report to MDM");

        // The permissions arrive in a callback, so the list is built and sent later, not before
        // this method returns.
        PermissionsService.get().getPermissions((permissions) -> {
            List<DeviceStatusDto> deviceStatuses = new ArrayList<>();

            addLocationTrackingEnabled(deviceStatuses);

            for ( Permission permission : permissions ) {
                // Permissions marked for review contribute no flag at all, and any permission type
                // not listed in the switch is also skipped.
                if ( permission.isReview() ) {
                    continue;
                }

                switch (permission.getType()) {
                    case DeviceAdministrator:
                        addDeviceStatus(deviceStatuses, StatusFlagDto.ADMIN_RIGHTS_DISABLED, permission.isMissing());
                        break;
                    case Vpn:
                        addDeviceStatus(deviceStatuses, StatusFlagDto.PERMISSION_REFUSED_VPN_SERVICE, permission.isMissing());
                        break;
                    case UsageAccess:
                        addDeviceStatus(deviceStatuses, StatusFlagDto.PERMISSION_REFUSED_USAGE_STATS, permission.isMissing());
                        break;
                    case Locations:
                        // Reported as refused only when the permission is both missing and
                        // required; a missing but optional location permission reports false.
                        addDeviceStatus(deviceStatuses, StatusFlagDto.PERMISSION_REFUSED_DEVICE_LOCATION, permission.isMissing() && permission.isRequired() );
                        break;
                    case BatteryOptimisationGeneric:
                    case BatteryOptimisationOppoLegacy:
                    case BatteryOptimisationOppo:
                        addDeviceStatus(deviceStatuses, StatusFlagDto.BATTERY_OPTIMISATION_ON, permission.isMissing());
                        break;
                }
            }

            sendReport(deviceStatuses, setupJustCompleted, callback);
        });
    }

    private void sendReport(final List<DeviceStatusDto> deviceStatuses,
                            final boolean setupJustCompleted,
                            final CompletionCallback<Void> callback) {
        int deviceId = DeviceRepository.get().getMdmDeviceId();

        // A non-positive id means the device has no MDM id yet, so nothing is sent and the
        // callback is not invoked.
        if (deviceId <= 0) {
            return;
        }

        // An empty list sends no flags request, but a pending setup-complete notice is still sent;
        // the callback is not invoked on this path either.
        if (deviceStatuses.size() == 0) {
            if (setupJustCompleted) {
                mdmApi.sendSetupComplete(deviceId);
                prefs.setSetupCompletionTime(System.currentTimeMillis());
            }

            return;
        }

        mdmApi.sendDeviceStatusFlags(deviceId,deviceStatuses, new Http.Callback() {

            @Override
            public void onResponse(Http.Response response) {
                if ( response.isSuccessful() ) {
                    // Values are saved only after a successful response, so after a failed request
                    // they still differ from the store and are sent again next time.
                    persistDeviceStatuses(deviceStatuses);
                    if ( callback != null ) {
                        callback.onComplete(null,null);
                    }
                } else {

                    if ( callback != null ) {
                        callback.onComplete(null, new CompletionError(null, App.get().getString(R.string.generic_error_message)));
                    }
                }
                // Setup completion is sent whether or not the flag request succeeded.
                if (setupJustCompleted) {
                    mdmApi.sendSetupComplete(deviceId);
                    prefs.setSetupCompletionTime(System.currentTimeMillis());
                }
            }

        });

    }

    private void persistDeviceStatuses(final List<DeviceStatusDto> deviceStatuses) {

        // Each sent value is written under its flag key; apply() saves them asynchronously in one
        // batch.
        SharedPreferences.Editor store = prefs.getStore().edit();

        for ( DeviceStatusDto deviceStatus : deviceStatuses ) {
            String preferenceKey = getPreferenceKey(deviceStatus.flag);

            store.putBoolean(preferenceKey, deviceStatus.value);
        }

        store.apply();
    }

    @Subscribe
    public void onEnrolmentEvent(final DeviceEnrolled event) {
        // Clearing the saved values makes every flag count as changed, so the immediate report
        // sends the full set.
        removePersistedStatuses();

        // send a report right away
        startReporting(0);
    }

    @Subscribe
    public void onAppUnregisteredEvent(final DeviceUnenrolled event) {
        // Stops the hourly loop; it only restarts on a later enrolment event.
        handler.removeCallbacks(statusReportTask);

        removePersistedStatuses();
    }

    @Subscribe
    public void onNetworkConnectivityChangeEvent(final NetworkConnectivityChanged event) {
        if ( event.isConnected() ) {
            // A one-off report; the hourly schedule is left as it is.
            sendReport(false, null);
        }
    }

    @Subscribe
    public void onScreenEvent(final ScreenEvent event) {
        if ( !event.getOn() ) {
            sendReport(false, null);
        }
    }

    /**
     * returns true if the flag has not been reported before or its value has changed since
     */
    private boolean hasChangedSinceLastReport(final StatusFlagDto statusFlag, final boolean flagValue) {
        String preferenceKey = getPreferenceKey(statusFlag);

        // For example, saved false and current false returns false and the flag is skipped, while
        // saved false and current true, or no saved key at all, returns true.
        if ( !prefs.getStore().contains(preferenceKey) || prefs.getStore().getBoolean(preferenceKey, false) != flagValue) {
            return true;
        }

        Logger.get().i(TAG, String.format("Value for key '%s' has not changed since last report (%s).", preferenceKey, flagValue));
        return false;
    }

    private static String getPreferenceKey(final StatusFlagDto statusFlag) {
        // For BATTERY_OPTIMISATION_ON the key is
        // LAST_KNOWN_STATUS_FLAG_VALUE_FOR_BATTERY_OPTIMISATION_ON.
        return "LAST_KNOWN_STATUS_FLAG_VALUE_FOR_" + statusFlag.name();
    }

    private void removePersistedStatuses() {
        // Also resets the stored setup completion time to zero along with the flag values.
        prefs.setSetupCompletionTime(0);

        SharedPreferences.Editor store = prefs.getStore().edit();

        for ( StatusFlagDto statusFlag : StatusFlagDto.values() ) {
            String preferenceKey = getPreferenceKey(statusFlag);

            store.remove(preferenceKey);
        }

        store.apply();
    }

}
