/*
 * Collects this device's identity, hardware, OS, app, locale, time zone and screen details into
 * one map on the AsyncTask background thread, then passes that map to MdmApi.updateDeviceInfo.
 */
package com.branetro.helper;

import android.os.AsyncTask;
import android.os.Build;

import com.branetro.app.App;
import com.branetro.network.mdmapi.MdmApi;
import com.branetro.repository.DeviceRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports this device's hardware and software details to the MDM.
 */
public class UpdateDeviceInfoAsync extends AsyncTask<Void, Void, Void> {

    private final App app;

    public UpdateDeviceInfoAsync(App app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DeviceInfo deviceInfo = new DeviceInfo(app);

        Map<String, Object> json = new HashMap<>();
        // DeviceRepository.get() throws until a DeviceRepository has been constructed, so this
        // task must only run after one exists.
        json.put("device_id", DeviceRepository.get().getMdmDeviceId());
        json.put("current_user_serial_number", deviceInfo.getUserSerialNumber());
        json.put("device_name", deviceInfo.getDeviceName());
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("os_version", deviceInfo.getOsVersion());
        json.put("app_version", deviceInfo.getAppVersion());
        // The locale is sent in its toString form, for example en_AU, and the time zone as its ID,
        // for example Australia/Sydney.
        json.put("locale", deviceInfo.getDeviceLocale().toString());
        json.put("time_zone", deviceInfo.getDeviceTimeZone().getID());
        json.put("screen_size", deviceInfo.getScreenSize());

        new MdmApi(app, app.gson).updateDeviceInfo(json);
        return null;
    }
}
