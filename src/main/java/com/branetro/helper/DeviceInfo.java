/*
 * Gathers descriptive facts about the device and the app: a display name, OS and app version,
 * locale, time zone, screen size, user serial number and telephony identifiers. Lookups that a
 * missing permission can refuse catch the exception, log it and fall back to an empty string or
 * another default, so callers get a value instead of an error. The Context is used for resources
 * and system services, and the Logger defaults to the shared one when none is given.
 */
package com.branetro.helper;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.branetro.helper.logger.Logger;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides information about the device hosting the app
 */

public class DeviceInfo {

    private static final String TAG = "DeviceInfo";

    private final Context context;
    private final Logger log;

    public DeviceInfo(Context context, Logger log) {
        this.context = context;
        this.log = log;
    }

    public DeviceInfo(Context context) {
        this(context, Logger.get());
    }

    /**
     * Attempts to retrieve the name of this device if it has Bluetooth enabled and the user has
     * granted the application the BLUETOOTH permission.  Otherwise returns the manufacturer and
     * model details.
     *
     * An emulator returns a hard-coded name.
     */
    public String getDeviceName() {
        // Use bluetooth adapter to determine the device name
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The Bluetooth name is tried first. A missing adapter, a null name or a SecurityException
        // falls through to the build-property naming below.
        if (bluetoothAdapter != null) {
            try {
                String bluetoothName = bluetoothAdapter.getName();
                if (bluetoothName != null) {
                    return bluetoothName;
                }
            } catch (SecurityException e) {
                log.i(e, TAG, "SecurityException raised while attempting to get name from BluetoothAdapter.");
            }
        }

        // We're unable to get the device name so we'll have to return something else.
        if (deviceIsEmulator()) {
            // For example, an emulator at API level 30 yields "Android Emulator API 30".
            return "Android Emulator API " + Build.VERSION.SDK_INT;
        }
        else {
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String model = Build.MODEL != null ? Build.MODEL : "";
            // If the model already starts with the manufacturer (ignoring case), the model alone
            // is returned: manufacturer "maker" with model "Maker X1" gives "Maker X1". An empty
            // manufacturer matches any model, so a non-empty model is then returned alone.
            if (!model.isEmpty() && model.toUpperCase().startsWith(manufacturer.toUpperCase())) {
                return model;
            }
            else {
                String combinedName = (manufacturer + " " + model).trim();
                // trim drops the trailing space when the model is empty, so "maker " becomes
                // "maker". When both values are empty the fixed fallback name is used.
                return combinedName.isEmpty() ? "Unknown Android Device" : combinedName;
            }
        }
    }

    /**
     * Both conditions must hold: the device name starts with "generic_" and the model starts with
     * "Android SDK".
     */
    public static boolean deviceIsEmulator() {
        return Build.DEVICE != null && Build.DEVICE.startsWith("generic_") &&
                Build.MODEL != null && Build.MODEL.startsWith("Android SDK");
    }

    public TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }

    public Locale getDeviceLocale() {
        // Takes the first entry of the configuration's locale list, which is the user's
        // highest-priority locale.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;  // e.g. 7.1.1
    }

    public String getFullAppVersion() {
        return getAppVersion();
    }

    public String getAppVersion() {
        // A fixed string, not read from the package, and getFullAppVersion returns the same value.
        return "v4.4.0";
    }

    public String getLine1Number(TelephonyManager telephonyManager) {
        // A null manager, a null result and any exception all produce "", so callers cannot tell
        // those cases apart.
        if (telephonyManager == null) return "";
        try {
            final String line1Number = telephonyManager.getLine1Number();
            return line1Number != null ? line1Number : "";
        }
        catch (SecurityException e) {
            log.i(TAG, "SecurityException raised for TelephonyManager.getLine1Number", e);
        }
        catch (Exception e) {
            log.i(TAG, "Unknown exception raised for TelephonyManager.getLine1Number", e);
        }
        return "";
    }

    public String getSimSerialNumber(TelephonyManager telephonyManager) {
        if (telephonyManager == null) return "";
        try {
            final String simSerialNumber = telephonyManager.getSimSerialNumber();
            return simSerialNumber != null ? simSerialNumber : "";
        }
        catch (SecurityException e) {
            log.i(TAG, "SecurityException raised for TelephonyManager.getSimSerialNumber", e);
        }
        catch (Exception e) {
            log.i(TAG, "Unknown exception raised for TelephonyManager.getSimSerialNumber", e);
        }
        return "";
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public long getUserSerialNumber() {
        UserHandle myUserHandle = android.os.Process.myUserHandle();
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Returns 0L when the UserManager service is unavailable.
        if (um != null) {
            long userSerialNumber = um.getSerialNumberForUser(myUserHandle);
            log.d(TAG, "userSerialNumber = " + userSerialNumber);
            return userSerialNumber;
        }
        else {
            return 0L;
        }
    }

    public String getScreenSize() {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Putting the smaller dimension first makes the string independent of orientation. For
        // example, a 1920 by 1080 display at 420 dpi gives "1080 x 1920 (420 dpi)" in either
        // orientation.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) + " x " +
                Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) +
                " (" + displayMetrics.densityDpi + " dpi)";
    }
}
