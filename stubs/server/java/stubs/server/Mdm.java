/*
 * Stand-in server (stubs/server, not part of the app): the device-management (MDM) API that
 * network/mdmapi/MdmApi.kt calls under BuildConfig.MDM_URL. It answers for the devices the backend
 * stand-in holds (by their MDM id) and keeps what each device reports: status flags, setup state,
 * installed apps, device info, connected Wi-Fi.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

public final class Mdm {

    /** What the MDM holds for one device. */
    public static final class DeviceState {
        public final Map<String, Boolean> statusFlags = new LinkedHashMap<>();
        public String state;
        public List<String> installedApps = new ArrayList<>();
        public long currentUserSerialNumber;
        public String pushToken;
        public String appVersion;
        public final Map<String, JsonElement> deviceInfo = new LinkedHashMap<>();
        public final List<String> connectedWifi = new ArrayList<>();
        /** Device features by category name (DeviceFeature_disallowAllApps, DeviceFeature_Camera, DeviceFeature_PermitNewApps): enabled. */
        public final Map<String, Boolean> features = new LinkedHashMap<>();
        /** The packages each device feature governs, by category name (blocked while the feature is disallowed). */
        public final Map<String, List<String>> featureCodes = new LinkedHashMap<>();
        public final List<String> safeSsids = new ArrayList<>();
        public final List<String> ssidExceptions = new ArrayList<>();

        DeviceState() {
            features.put("DeviceFeature_disallowAllApps", true);
            features.put("DeviceFeature_Camera", true);
            features.put("DeviceFeature_PermitNewApps", true);
            featureCodes.put("DeviceFeature_Camera", java.util.Arrays.asList("com.android.camera2"));
            featureCodes.put("DeviceFeature_PermitNewApps", java.util.Arrays.asList("com.android.vending"));
        }
    }

    private final StandInServer server;
    private final Map<Integer, DeviceState> states = new LinkedHashMap<>();
    /** Apps the MDM lets through whatever is blocked: package -> name. */
    public final Map<String, String> privilegedApps = new LinkedHashMap<>();

    Mdm(StandInServer server) {
        this.server = server;
        privilegedApps.put("com.android.dialer", "Phone");
        privilegedApps.put("com.android.settings", "Settings");
    }

    /** The MDM's record of the device with this MDM id (made on first use). */
    public synchronized DeviceState state(int mdmId) {
        return states.computeIfAbsent(mdmId, id -> new DeviceState());
    }

    synchronized MockResponse handle(Req r) {
        if (r.is("POST", "resume_app_state")) return resumeAppState(r);
        if (r.is("POST", "installed_apps")) return installedApps(r);
        if (r.is("POST", "internal-ids")) return internalIds(r);
        if (r.is("GET", "device_diagnostics/{id}")) return diagnostics(r);
        if (r.is("POST", "{id}/wifi_connected/{ssid}")) return wifiConnected(r);
        if (r.is("PUT", "{id}/state")) return deviceState(r);
        if (r.is("PUT", "{id}/status_flag")) return statusFlags(r);
        if (r.is("GET", "privileged_apps")) return privilegedApps();
        if (r.is("POST", "update_device_info")) return updateDeviceInfo(r);
        return Req.error(404, "No such endpoint: " + r.method + " " + r.path);
    }

    private Backend.Device device(String id) {
        try {
            return server.backend.deviceByMdmId(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject base(boolean success, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statusCode", success ? 200 : 404);
        o.addProperty("timestamp", Instant.now().toString());
        o.addProperty("success", success);
        o.addProperty("type", success ? "OK" : "ERROR");
        o.addProperty("mdm_version", "stand-in");
        o.addProperty("message", message);
        return o;
    }

    private static MockResponse notFound(String what) {
        return Req.json(404, base(false, "No device " + what));
    }

    private MockResponse resumeAppState(Req r) {
        JsonObject body = r.json();
        String id = Req.str(body, "device_id");
        Backend.Device d = device(id);
        if (d == null || d.token == null) return notFound(id);
        DeviceState s = state(d.mdmId);
        if (body.has("current_user_serial_number")) s.currentUserSerialNumber = body.get("current_user_serial_number").getAsLong();
        s.pushToken = Req.str(body, "device_token");
        s.appVersion = Req.str(body, "app_version");
        JsonObject o = base(true, null);
        o.addProperty("device_id", d.mdmId);
        JsonArray features = new JsonArray();
        for (Map.Entry<String, Boolean> f : s.features.entrySet()) {
            JsonObject feature = new JsonObject();
            feature.addProperty("enabled", f.getValue());
            feature.addProperty("name", f.getKey().replace("DeviceFeature_", ""));
            feature.addProperty("categoryName", f.getKey());
            JsonArray codes = new JsonArray();
            for (String code : s.featureCodes.getOrDefault(f.getKey(), new ArrayList<>())) codes.add(code);
            feature.add("featureCodes", codes);
            features.add(feature);
        }
        o.add("deviceFeatures", features);
        o.addProperty("mobileZoneFilteringActive", d.filteringEnabled && !d.mobileZoneRemoved);
        JsonObject vpn = new JsonObject();
        vpn.addProperty("gateway", server.host());
        vpn.addProperty("username", d.id);
        vpn.addProperty("password", d.token);
        vpn.addProperty("protocol", "fc");
        vpn.addProperty("ip", "10.1.10." + (d.mdmId % 250 + 2));
        vpn.addProperty("profile_url", server.baseUrl() + "mdm/profiles/" + d.id + ".ovpn");
        o.add("vpn_connection", vpn);
        JsonArray fzSsids = new JsonArray();
        JsonArray safeNetworks = new JsonArray();
        for (String ssid : s.safeSsids) {
            fzSsids.add(ssid);
            JsonObject n = new JsonObject();
            n.addProperty("fzSsid", true);
            n.addProperty("ssid", ssid);
            n.addProperty("description", "Home network");
            n.addProperty("onDemandProbeUrl", server.boxProbeUrl());
            safeNetworks.add(n);
        }
        o.add("fzSsids", fzSsids);
        JsonArray exceptions = new JsonArray();
        for (String ssid : s.ssidExceptions) exceptions.add(ssid);
        o.add("ssidExceptions", exceptions);
        o.add("safeNetworks", safeNetworks);
        JsonObject probes = new JsonObject();
        probes.add("defaultCellular", JsonNull.INSTANCE);
        probes.add("defaultWifi", JsonNull.INSTANCE);
        probes.addProperty("defaultFzNetworkUrl", server.boxProbeUrl());
        o.add("defaultOnDemandProbes", probes);
        return Req.ok(o);
    }

    private MockResponse installedApps(Req r) {
        JsonObject body = r.json();
        String id = Req.str(body, "device_id");
        Backend.Device d = device(id);
        if (d == null) return notFound(id);
        DeviceState s = state(d.mdmId);
        s.installedApps = new ArrayList<>();
        JsonElement apps = body.get("installed_apps");
        if (apps != null && apps.isJsonArray()) for (JsonElement a : apps.getAsJsonArray()) s.installedApps.add(a.getAsString());
        server.log("MDM " + d.mdmId + " installed apps " + s.installedApps);
        return Req.ok(base(true, null));
    }

    private MockResponse internalIds(Req r) {
        String uuid = Req.str(r.json(), "uuid");
        Backend.Device d = server.backend.devices.get(uuid);
        if (d == null) return notFound(uuid);
        JsonObject o = base(true, null);
        o.addProperty("zoneId", Math.abs(d.zoneId.hashCode() % 100000));
        o.addProperty("internalId", d.mdmId);
        return Req.ok(o);
    }

    private MockResponse diagnostics(Req r) {
        Backend.Device d = device(r.var("id"));
        if (d == null) return notFound(r.var("id"));
        DeviceState s = state(d.mdmId);
        JsonArray groups = new JsonArray();
        JsonArray device = new JsonArray();
        device.add(item("Name", d.name, 0));
        device.add(item("MDM id", String.valueOf(d.mdmId), 1));
        device.add(item("MAC address", d.mac, 2));
        device.add(item("Platform", d.platform + " " + (d.platformVersion == null ? "" : d.platformVersion), 3));
        device.add(item("App version", s.appVersion != null ? s.appVersion : d.appVersion, 4));
        device.add(item("State", s.state == null ? "ENROLLED" : s.state, 5));
        groups.add(group("Device", device, 0));
        JsonArray flags = new JsonArray();
        int order = 0;
        for (Map.Entry<String, Boolean> f : s.statusFlags.entrySet()) flags.add(item(f.getKey(), String.valueOf(f.getValue()), order++));
        groups.add(group("Status flags", flags, 1));
        JsonArray wifi = new JsonArray();
        order = 0;
        for (String ssid : s.connectedWifi) wifi.add(item("Wi-Fi", ssid, order++));
        groups.add(group("Networks", wifi, 2));
        JsonObject o = base(true, null);
        o.add("displayGroups", groups);
        return Req.ok(o);
    }

    private static JsonObject item(String label, String value, int order) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("value", value);
        o.add("access", JsonNull.INSTANCE);
        o.addProperty("order", order);
        o.add("items", JsonNull.INSTANCE);
        return o;
    }

    private static JsonObject group(String label, JsonArray items, int order) {
        JsonObject o = item(label, null, order);
        o.add("items", items);
        return o;
    }

    private MockResponse wifiConnected(Req r) {
        Backend.Device d = device(r.var("id"));
        if (d == null) return notFound(r.var("id"));
        state(d.mdmId).connectedWifi.add(r.var("ssid"));
        return Req.ok(base(true, null));
    }

    private MockResponse deviceState(Req r) {
        Backend.Device d = device(r.var("id"));
        if (d == null) return notFound(r.var("id"));
        String value = Req.str(r.json(), "deviceState");
        if (value == null) return Req.json(400, base(false, "deviceState must be set"));
        state(d.mdmId).state = value;
        server.log("MDM " + d.mdmId + " state " + value);
        return Req.ok(base(true, null));
    }

    private MockResponse statusFlags(Req r) {
        Backend.Device d = device(r.var("id"));
        if (d == null) return notFound(r.var("id"));
        JsonElement list = r.jsonElement();
        if (!list.isJsonArray()) return Req.json(400, base(false, "A list of status flags is expected"));
        DeviceState s = state(d.mdmId);
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject flag = e.getAsJsonObject();
            s.statusFlags.put(Req.str(flag, "flag"), Req.bool(flag, "value"));
        }
        server.log("MDM " + d.mdmId + " status flags " + s.statusFlags);
        return Req.ok(base(true, null));
    }

    private MockResponse privilegedApps() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> a : privilegedApps.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", a.getKey());
            o.addProperty("name", a.getValue());
            o.add("icon", JsonNull.INSTANCE);
            list.add(o);
        }
        return Req.ok(list);
    }

    private MockResponse updateDeviceInfo(Req r) {
        JsonObject body = r.json();
        String id = Req.str(body, "device_id") != null ? Req.str(body, "device_id") : Req.str(body, "deviceId");
        String uuid = Req.str(body, "uuid") != null ? Req.str(body, "uuid") : Req.str(body, "device_uuid");
        Backend.Device d = id != null ? device(id) : uuid != null ? server.backend.devices.get(uuid) : null;
        if (d == null) id = id != null ? id : uuid;
        if (d == null) return notFound(id);
        DeviceState s = state(d.mdmId);
        for (Map.Entry<String, JsonElement> e : body.entrySet()) s.deviceInfo.put(e.getKey(), e.getValue());
        server.log("MDM " + d.mdmId + " device info " + s.deviceInfo);
        return Req.ok(base(true, null));
    }
}
