/*
 * Stand-in server (stubs/server, not part of the app): the backend REST API that network/FzApi.kt calls,
 * kept in memory. Every answer is built from what the app (or a seed) put in: accounts, zones, members,
 * devices, tokens, notifications. JSON shapes follow the DTOs in com.branetro.network.model.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

public final class Backend {

    /** A user of a zone: a parent with a password, or a child (no password). */
    public static final class User {
        public final String id = UUID.randomUUID().toString();
        public String zoneId;
        public String username;
        public String password;
        public String email;
        public String firstName;
        public String lastName;
        public String dateOfBirth;
        public String phone;
        public String timeZone;
        public String country;
        public String pin;
        public String groupProfileId;
        public String usualSleepTime;
        public boolean zoneOwner;
        public boolean zoneAdmin;
        public boolean guest;
        /** A registration whose activation e-mail was never followed: username PENDING, cannot sign in. */
        public boolean pendingActivation;
        public boolean requiresVerification;
        public boolean verified;
        public String verificationCode;
        public String activeZoneId;
        public AccessOverride override;
        /** The school that manages this child's school time (its SCHOOL access type), or null. */
        public String schoolManagedBy;
        /** Other parents' zones that share the management of this child (invitations they accepted). */
        public final List<String> sharedZoneIds = new ArrayList<>();
        public final Map<String, Boolean> mobileClientEnabled = new LinkedHashMap<>();
        public final List<String> pushTokens = new ArrayList<>();
    }

    public static final class AccessOverride {
        public String accessType;
        public Instant start;
        public Instant end;
    }

    /** An invitation for another parent to share the management of a member. */
    public static final class Invitation {
        public final String id = UUID.randomUUID().toString();
        public String userId;
        public String email;
        public String status = "OPEN";
    }

    public static final class Zone {
        public final String id = UUID.randomUUID().toString();
        public String name;
        public String ownerId;
        public String subscriptionStatus = "ACTIVE";
        public boolean trial = true;
        public Instant subscriptionStart = Instant.now();
        public Instant subscriptionExpiry = Instant.now().plus(14, ChronoUnit.DAYS);
        public String planName = "Premium";
        public String paymentPlatform;
        public boolean reportingEnabled = true;
        /** Hosts allowed or blocked per group profile and access type, as url-access set them ("host profile PLAY" -> WHITELIST). */
        public final Map<String, String> urlAccess = new LinkedHashMap<>();
        /** Notification settings the parents made (CreateNotificationSettingRequest bodies). */
        public final List<JsonObject> notificationSettings = new ArrayList<>();
        public boolean schoolCommunity;
        public final Map<String, Boolean> trackUsage = new LinkedHashMap<>();
        public final Map<String, Boolean> features = new LinkedHashMap<>();
    }

    /** A device enrolled in a zone (or a legacy MDM enrolment that awaits its device token). */
    public static final class Device {
        public final String id = UUID.randomUUID().toString();
        public int mdmId;
        public String token;
        /** A legacy enrolment: known to the MDM by mdmId, with the old auth token, no device token yet. */
        public boolean legacy;
        public String legacyAuthToken;
        public String zoneId;
        public String ownerId;
        public String borrowerId;
        public Instant borrowEnd;
        public String mac;
        public String name;
        public String type = "MOBILE";
        public String platform;
        public String platformVersion;
        public String appType;
        public String appVersion;
        public String imei;
        public String hardware;
        public String controllerType;
        public long userSerialNumber;
        public boolean filteringEnabled = true;
        public boolean mobileZoneRemoved;
        /** How often a parent asked the device for a fresh location. */
        public int locationUpdateRequests;
        public boolean blocked;
        public final List<JsonElement> locations = new ArrayList<>();
    }

    public static final class Notification {
        public final String uuid = UUID.randomUUID().toString();
        public String zoneId;
        public String type;
        public String displayType = "ALERT";
        public Instant created = Instant.now();
        public String title;
        public String description;
        public JsonObject details;
    }

    /** A school-linked student whose guardian can claim it (claim-students). */
    public static final class Student {
        public final String id = UUID.randomUUID().toString();
        public String guardianEmail;
        public String country;
        public String firstName;
        public String lastName;
        public String studentId;
        public String organisationId = UUID.randomUUID().toString();
        public String organisationName;
        public boolean claimed;
    }

    private static final class Token {
        String userId;
        String deviceId;
        Instant expiresAt;
        String refresh;
    }

    private final StandInServer server;
    private final Random random = new Random();
    private final AtomicInteger mdmIds = new AtomicInteger(1000);

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Zone> zones = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Notification> notifications = new LinkedHashMap<>();
    final List<Student> students = new ArrayList<>();
    public final List<Invitation> invitations = new ArrayList<>();
    private final Map<String, Token> accessTokens = new LinkedHashMap<>();
    private final Map<String, Token> refreshTokens = new LinkedHashMap<>();
    private final Map<String, String> ssoTokens = new LinkedHashMap<>();
    /** Portal sign-ons an SSO link made: session cookie -> user id. */
    private final Map<String, String> portalSessions = new LinkedHashMap<>();

    /** client_id:secret that the Basic-authenticated calls must carry (BuildConfig.BACKEND_CLIENT_CREDENTIALS, decoded). */
    public String clientCredentials = "branetro-android:stand-in-secret";
    /** Lifetime of an access token the stand-in issues. */
    public int tokenLifetimeSeconds = 3600;
    /** When set, new accounts and renewals get this verification code; otherwise a random 6-digit one. */
    public String fixedVerificationCode;
    /** Age-group profiles every zone offers (id -> name). */
    public final Map<String, String> groupProfiles = new LinkedHashMap<>();
    /** In-app products of the catalogue: product id -> Google Play SKU. */
    public final Map<String, String> products = new LinkedHashMap<>();

    Backend(StandInServer server) {
        this.server = server;
        groupProfiles.put("pre-k", "Pre-K");
        groupProfiles.put("primary", "Primary School");
        groupProfiles.put("secondary", "Secondary School");
        groupProfiles.put("adult", "Adult");
        products.put("premium-monthly", "premium_monthly");
        products.put("premium-yearly", "premium_yearly");
    }

    /** Base64 of client_id:secret, the value for -Dbranetro.backend.client. */
    public String clientCredentialsBase64() {
        return Base64.getEncoder().encodeToString(clientCredentials.getBytes(StandardCharsets.UTF_8));
    }

    // Seeds (a test, the seed file or the admin path)

    /** An activated parent account with its own zone, as accounts/v2 would make it (verified). */
    public synchronized User seedAccount(String username, String password, String firstName, String lastName) {
        User owner = createAccount(username, password, firstName, lastName, null, false);
        owner.verified = true;
        return owner;
    }

    /** A registration that was never activated: the username answers PENDING. */
    public synchronized User seedPendingAccount(String username, String password, String firstName, String lastName) {
        User owner = createAccount(username, password, firstName, lastName, null, false);
        owner.pendingActivation = true;
        return owner;
    }

    /** A child member in the zone of the parent with this username. */
    public synchronized User seedChild(String parentUsername, String firstName, String lastName, String dateOfBirth) {
        User parent = findByUsername(parentUsername);
        if (parent == null) throw new IllegalArgumentException("no account " + parentUsername);
        User child = new User();
        child.zoneId = parent.zoneId;
        child.firstName = firstName;
        child.lastName = lastName;
        child.dateOfBirth = dateOfBirth;
        child.groupProfileId = groupProfiles.keySet().iterator().next();
        child.timeZone = parent.timeZone;
        users.put(child.id, child);
        return child;
    }

    /**
     * A device enrolled before device tokens: the MDM knows it by mdmId and the old auth token; it
     * belongs to the member of the parent's zone with this first name (or the parent). Returns it; the
     * app holds mdmId, id (uuid) and legacyAuthToken in its legacy prefs.
     */
    public synchronized Device seedLegacyEnrolment(String parentUsername, String memberFirstName, int mdmId) {
        User parent = findByUsername(parentUsername);
        if (parent == null) throw new IllegalArgumentException("no account " + parentUsername);
        User owner = parent;
        for (User u : users.values()) {
            if (parent.zoneId.equals(u.zoneId) && u.firstName != null && u.firstName.equalsIgnoreCase(memberFirstName)) owner = u;
        }
        Device d = new Device();
        d.legacy = true;
        d.mdmId = mdmId;
        d.legacyAuthToken = UUID.randomUUID().toString();
        d.zoneId = parent.zoneId;
        d.ownerId = owner.id;
        d.name = owner.firstName + "'s phone";
        d.platform = "ANDROID";
        devices.put(d.id, d);
        mdmIds.set(Math.max(mdmIds.get(), mdmId));
        return d;
    }

    /** The member of the parent's zone with this first name (or the parent when none matches). */
    User memberNamed(String parentUsername, String memberFirstName) {
        User parent = findByUsername(parentUsername);
        if (parent == null) throw new IllegalArgumentException("no account " + parentUsername);
        for (User u : users.values()) {
            if (parent.zoneId.equals(u.zoneId) && u.firstName != null && u.firstName.equalsIgnoreCase(memberFirstName)) return u;
        }
        return parent;
    }

    /** A device enrolled with its device token, owned by the member with this first name. */
    public synchronized Device seedDevice(String parentUsername, String memberFirstName, String name) {
        User owner = memberNamed(parentUsername, memberFirstName);
        Device d = new Device();
        d.mdmId = mdmIds.incrementAndGet();
        d.token = UUID.randomUUID().toString();
        d.zoneId = owner.zoneId;
        d.ownerId = owner.id;
        d.name = name;
        d.platform = "ANDROID";
        d.mac = macFor(d);
        d.imei = "35" + String.format(Locale.ROOT, "%013d", d.mdmId);
        devices.put(d.id, d);
        return d;
    }

    /** A guest of the parent's zone (a visitor whose devices are not members'). */
    public synchronized User seedGuest(String parentUsername, String firstName, String lastName) {
        User guest = seedChild(parentUsername, firstName, lastName, null);
        guest.guest = true;
        return guest;
    }

    /** A fix of a device, as the device's app sends it (LocationEventDto). */
    public synchronized void seedLocation(Device d, double lat, double lon, double accuracy, Instant time) {
        JsonObject e = new JsonObject();
        e.addProperty("lat", lat);
        e.addProperty("lon", lon);
        e.addProperty("accuracy", accuracy);
        e.addProperty("time", time.toString());
        d.locations.add(e);
    }

    /** A to-do of the parent's zone: its type (NotificationTypeDto), title and the details of its type. */
    public synchronized Notification seedNotification(String parentUsername, String type, String title, JsonObject details) {
        Notification n = new Notification();
        n.zoneId = findByUsername(parentUsername).zoneId;
        n.type = type;
        n.title = title;
        n.details = details;
        notifications.put(n.uuid, n);
        return n;
    }

    /**
     * The details a to-do of this type carries: the requesting member (the borrower, the guest) with its
     * group profile, the device (by name), a website's url and host, and what a network to-do offers.
     */
    public synchronized JsonObject todoDetails(String parentUsername, String type, String memberFirstName, String deviceName, String url) {
        JsonObject o = new JsonObject();
        if (memberFirstName != null) {
            User u = memberNamed(parentUsername, memberFirstName);
            JsonObject requester = idName(u);
            requester.add("groupProfile", groupProfileJson(u));
            o.add("requestingUser", requester);
        }
        if (deviceName != null) o.add("device", notificationDevice(deviceNamed(parentUsername, deviceName)));
        if (url != null) {
            o.addProperty("url", url);
            o.addProperty("host", java.net.URI.create(url).getHost());
        }
        o.addProperty("canAssignGuest", type.equals("NEW_USER_CONNECTED_NETWORK"));
        o.addProperty("canBlockDevice", type.equals("NEW_USER_CONNECTED_NETWORK"));
        o.addProperty("canAssignFamily", type.equals("NEW_DEVICE_CONNECTED_NETWORK"));
        return o;
    }

    /** The device of the parent's zone with this name. */
    synchronized Device deviceNamed(String parentUsername, String name) {
        for (Device d : devicesOf(findByUsername(parentUsername).zoneId)) if (d.name.equals(name)) return d;
        throw new IllegalArgumentException("no device " + name);
    }

    /** A to-do dealt with elsewhere (by another parent). */
    public synchronized void removeNotification(String uuid) {
        notifications.remove(uuid);
    }

    /** The legacy enrolment with this MDM id, or null. */
    public synchronized Device legacyEnrolment(int mdmId) {
        for (Device d : devices.values()) {
            if (d.legacy && d.mdmId == mdmId) return d;
        }
        return null;
    }

    /** A to-do (notification) of the zone of the parent with this username. */
    public synchronized Notification seedNotification(String parentUsername, String type, String title) {
        User parent = findByUsername(parentUsername);
        if (parent == null) throw new IllegalArgumentException("no account " + parentUsername);
        Notification n = new Notification();
        n.zoneId = parent.zoneId;
        n.type = type;
        n.title = title;
        notifications.put(n.uuid, n);
        return n;
    }

    public synchronized Student seedStudent(String guardianEmail, String country, String firstName, String lastName, String school) {
        Student s = new Student();
        s.guardianEmail = guardianEmail;
        s.country = country;
        s.firstName = firstName;
        s.lastName = lastName;
        s.studentId = String.valueOf(100000 + students.size());
        s.organisationName = school;
        students.add(s);
        return s;
    }

    public synchronized User findByUsername(String username) {
        if (username == null) return null;
        for (User u : users.values()) {
            if (u.username != null && u.username.equalsIgnoreCase(username.trim())) return u;
        }
        return null;
    }

    public synchronized List<User> members(String zoneId) {
        List<User> result = new ArrayList<>();
        for (User u : users.values()) if (zoneId.equals(u.zoneId) && !u.guest) result.add(u);
        return result;
    }

    public synchronized Zone zone(String zoneId) {
        return zones.get(zoneId);
    }

    public synchronized List<Device> devicesOf(String zoneId) {
        List<Device> result = new ArrayList<>();
        for (Device d : devices.values()) if (zoneId.equals(d.zoneId) && !d.legacy) result.add(d);
        return result;
    }

    public synchronized List<Notification> notificationsOf(String zoneId) {
        List<Notification> result = new ArrayList<>();
        for (Notification n : notifications.values()) if (zoneId.equals(n.zoneId)) result.add(n);
        return result;
    }

    public synchronized String verificationCode(String username) {
        User u = findByUsername(username);
        return u == null ? null : u.verificationCode;
    }

    public Device deviceByMdmId(int mdmId) {
        for (Device d : devices.values()) if (d.mdmId == mdmId) return d;
        return null;
    }

    private User createAccount(String username, String password, String firstName, String lastName, String timeZone, boolean requiresVerification) {
        Zone zone = new Zone();
        zone.name = (lastName == null || lastName.isEmpty() ? firstName : lastName) + " Family";
        zone.features.put("SNAPSHOTS", true);
        zone.features.put("BIOMETRICS", true);
        User owner = new User();
        owner.zoneId = zone.id;
        owner.username = username.trim();
        owner.email = username.trim();
        owner.password = password;
        owner.firstName = firstName;
        owner.lastName = lastName;
        owner.timeZone = timeZone == null ? ZoneId.systemDefault().getId() : timeZone;
        owner.zoneOwner = true;
        owner.zoneAdmin = true;
        owner.groupProfileId = "adult";
        owner.requiresVerification = requiresVerification;
        if (requiresVerification) newVerificationCode(owner);
        zone.ownerId = owner.id;
        zones.put(zone.id, zone);
        users.put(owner.id, owner);
        return owner;
    }

    private void newVerificationCode(User u) {
        u.verificationCode = fixedVerificationCode != null ? fixedVerificationCode : String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        server.log("verification code for " + u.username + ": " + u.verificationCode);
    }

    // Tokens

    private JsonObject issueToken(User u) {
        Token t = new Token();
        t.userId = u.id;
        t.expiresAt = Instant.now().plusSeconds(tokenLifetimeSeconds);
        t.refresh = UUID.randomUUID().toString();
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, t);
        refreshTokens.put(t.refresh, t);
        return tokenJson(access, t);
    }

    private JsonObject tokenJson(String access, Token t) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("token_type", "Bearer");
        o.addProperty("refresh_token", t.refresh);
        o.addProperty("expires_in", tokenLifetimeSeconds);
        o.addProperty("scope", "zone:admin");
        o.addProperty("jti", UUID.randomUUID().toString());
        return o;
    }

    /** The parent the request's Bearer token names, or null. */
    private User bearerUser(Req r) {
        String token = r.token("Bearer");
        if (token == null) return null;
        Token t = accessTokens.get(token);
        if (t == null || t.userId == null || t.expiresAt.isBefore(Instant.now())) return null;
        return users.get(t.userId);
    }

    /** The device the request's Device-Bearer token names, or null. */
    private Device bearerDevice(Req r) {
        String token = r.token("Device-Bearer");
        if (token == null) return null;
        for (Device d : devices.values()) if (token.equals(d.token)) return d;
        return null;
    }

    private boolean clientAuthenticated(Req r) {
        return clientCredentials.equals(r.basicCredentials());
    }

    /** A zone the parent administers. */
    private boolean administers(User u, String zoneId) {
        return u != null && u.zoneAdmin && zoneId != null && zoneId.equals(u.zoneId);
    }

    /** The zone a request may act on: the Bearer parent's when it administers it, or the Device-Bearer device's. */
    private boolean mayActOn(Req r, String zoneId) {
        User u = bearerUser(r);
        if (administers(u, zoneId)) return true;
        Device d = bearerDevice(r);
        return d != null && zoneId != null && zoneId.equals(d.zoneId);
    }

    // Dispatch

    synchronized MockResponse handle(Req r) {
        // Auth
        if (r.is("POST", "auth/v1/token")) return token(r);
        if (r.is("POST", "auth/v1/invalidate-refresh-token")) return invalidateRefreshToken(r);
        if (r.is("GET", "auth/v1/current-user")) return currentUser(r);
        if (r.is("POST", "auth/v1/actions/check-username-availability")) return usernameAvailability(r);
        if (r.is("POST", "auth/v1/reset-password")) return resetPassword(r);
        if (r.is("PUT", "auth/v1/update-password")) return updatePassword(r);
        if (r.is("POST", "auth/v1/actions/verify-zone-admin-pin")) return verifyZoneAdminPin(r);
        if (r.is("POST", "auth/v1/generate-sso-token")) return generateSso(r);
        // Accounts
        if (r.is("POST", "accounts/v2")) return createAccount(r);
        if (r.is("POST", "accounts/v1/actions/reissue-temp-activation")) return reissueActivation(r);
        if (r.is("GET", "accounts/v2/verification-status")) return verificationStatus(r);
        if (r.is("POST", "accounts/v2/verify")) return verify(r);
        if (r.is("PUT", "accounts/v2/actions/renew-verification-code")) return renewVerificationCode(r);
        if (r.is("GET", "accounts/v2/{zoneId}/catalog")) return catalog(r);
        if (r.is("POST", "accounts/v2/{zoneId}/payments/google")) return verifyPurchase(r);
        if (r.is("GET", "users/v2/guardian-associations")) return guardianAssociations(r);
        if (r.is("POST", "zones/v2/{zoneId}/claim-students")) return claimStudents(r);
        // Zones and members
        if (r.is("GET", "zones/v1/{zoneId}/subscription")) return subscription(r);
        if (r.is("POST", "zones/v1/{zoneId}/users")) return createUser(r);
        if (r.is("GET", "zones/v1/{zoneId}/users")) return listUsers(r);
        if (r.is("GET", "zones/v1/{zoneId}/user-details")) return userDetailsV1(r);
        if (r.is("GET", "zones/v2/{zoneId}/user-details")) return zoneUsersDetails(r);
        if (r.is("GET", "zones/v2/{zoneId}/user-details/{userId}")) return zoneUserDetails(r);
        if (r.is("PUT", "zones/v1/{zoneId}/users/{userId}/pin")) return updatePin(r);
        if (r.is("PUT", "zones/v1/{zoneId}/users/{userId}/group-profile")) return updateGroupProfile(r);
        if (r.is("GET", "zones/v1/{zoneId}/group-profiles")) return groupProfiles(r);
        if (r.is("GET", "zones/v2/{zoneId}/guests")) return guests(r);
        if (r.is("DELETE", "zones/v1/{zoneId}/users/{userId}") && isSharedIn(r)) return removeSharedZone(r);
        if (r.is("DELETE", "zones/v1/{zoneId}/users/{userId}")) return removeFromZone(r);
        if (r.is("PUT", "users/v1/{userId}")) return updateUser(r);
        if (r.is("POST", "users/v1/{userId}/actions/convert-to-guest")) return convertToGuest(r);
        if (r.is("PUT", "users/v1/{userId}/active-zone")) return setActiveZone(r);
        if (r.is("GET", "users/v1/{userId}/management-invitations/shared")) return openInvitations(r);
        if (r.is("POST", "users/v1/{userId}/management-invitations/shared")) return createInvitation(r);
        if (r.is("PUT", "users/v1/{userId}/management-invitations/{id}")) return updateInvitation(r);
        if (r.is("PUT", "zones/v2/{zoneId}/users/{userId}/mobile-client-enabled")) return mobileClientEnabled(r);
        if (r.is("POST", "zones/v1/{zoneId}/users/{userId}/routine-overrides")) return createOverride(r);
        if (r.is("DELETE", "zones/v1/{zoneId}/users/{userId}/routine-overrides")) return cancelOverride(r);
        if (r.is("POST", "zones/v1/{zoneId}/users/{userId}/push-tokens")) return pushToken(r);
        if (r.is("GET", "zones/v1/{zoneId}/settings/reporting")) return reporting(r, false);
        if (r.is("PUT", "zones/v1/{zoneId}/settings/reporting")) return reporting(r, true);
        if (r.is("GET", "zones/v2/{zoneId}/settings/school-community")) return schoolCommunity(r, false);
        if (r.is("PUT", "zones/v2/{zoneId}/settings/school-community")) return schoolCommunity(r, true);
        if (r.is("GET", "zones/v1/{zoneId}/track-usage")) return trackUsage(r, false);
        if (r.is("PUT", "zones/v1/{zoneId}/track-usage")) return trackUsage(r, true);
        // Devices
        if (r.is("GET", "zones/v1/{zoneId}/devices")) return zoneDevices(r);
        if (r.is("GET", "zones/v2/{zoneId}/devices/{deviceId}/details")) return zoneDeviceDetails(r);
        if (r.is("POST", "zones/v2/{zoneId}/devices/{deviceId}/action/assign-new-connected-device")) return assignDevice(r);
        if (r.is("GET", "devices/v2/enrollable-users")) return enrollableUsers(r);
        if (r.is("POST", "devices/v2/managed")) return activateManagedDevice(r);
        if (r.is("POST", "devices/v2/managed/actions/generate-device-token")) return generateDeviceToken(r);
        if (r.is("GET", "devices/v2/{deviceId}/details")) return deviceDetails(r);
        if (r.is("PUT", "devices/v2/{deviceId}")) return updateDevice(r);
        if (r.is("POST", "devices/v1/{deviceId}/actions/disown")) return disown(r);
        if (r.is("POST", "devices/v1/{deviceId}/actions/remove-mobile-zone")) return removeMobileZone(r);
        if (r.is("POST", "devices/v1/{deviceId}/actions/borrow")) return borrow(r);
        if (r.is("POST", "devices/v1/{deviceId}/actions/end-borrow")) return endBorrow(r);
        if (r.is("PUT", "devices/v2/managed/{deviceId}/device-level-filtering")) return deviceLevelFiltering(r);
        if (r.is("POST", "devices/v2/{deviceId}/locations")) return postLocations(r);
        if (r.is("GET", "devices/v2/locations")) return getLocations(r);
        if (r.is("POST", "devices/v2/locations/actions/request-update")) return requestLocationsUpdate(r);
        // Notifications
        if (r.is("GET", "notifications/v1")) return listNotifications(r);
        if (r.is("POST", "notifications/v1/bulk-remove")) return bulkRemove(r);
        if (r.is("GET", "notifications/v1/default/{notificationId}")) return notificationDetail(r);
        if (r.is("GET", "notifications/v1/url-access-request/{notificationId}")) return notificationDetail(r);
        if (r.is("GET", "notifications/v1/hazard-app-installed/{notificationId}")) return notificationDetail(r);
        if (r.is("GET", "notifications/v1/access-point-network/{notificationId}")) return notificationDetail(r);
        if (r.is("GET", "notifications/v1/setting-options")) return settingOptions(r);
        if (r.is("POST", "notifications/v1/settings")) return createNotificationSetting(r);
        if (r.is("POST", "zones/v1/{zoneId}/url-access")) return urlAccess(r);
        if (r.is("PUT", "zones/v2/{zoneId}/devices/{deviceId}/blocked-status")) return blockedStatus(r);
        if (r.is("POST", "zones/v2/{zoneId}/member-guests")) return memberGuest(r);
        if (r.is("POST", "notifications/v1/borrow-request")) return childRequest(r, "DEVICE_BORROW_REQUEST");
        if (r.is("POST", "notifications/v1/routine-override-access-request")) return childRequest(r, "ROUTINE_OVERRIDE_REQUEST");
        // Miscellaneous
        if (r.is("GET", "misc/config/v1/web-urls")) return webUrls(r);
        if (r.is("GET", "misc/timezones/v1")) return timeZones();
        if (r.is("GET", "misc/config/v1/feature-toggles")) return featureToggles(r);
        return Req.error(404, "No such endpoint: " + r.method + " " + r.path);
    }

    // Auth

    private MockResponse token(Req r) {
        if (!clientAuthenticated(r)) return Req.oauthError(401, "invalid_client", "Bad client credentials");
        Map<String, String> form = r.form();
        String grant = form.get("grant_type");
        if ("password".equals(grant)) {
            User u = findByUsername(form.get("username"));
            if (u == null || u.password == null || !u.password.equals(form.get("password"))) {
                return Req.oauthError(400, "invalid_grant", "Bad credentials");
            }
            if (u.pendingActivation) return Req.oauthError(400, "invalid_grant", "Account is not activated");
            return Req.ok(issueToken(u));
        }
        if ("refresh_token".equals(grant)) {
            Token t = refreshTokens.get(form.get("refresh_token"));
            if (t == null) return Req.oauthError(400, "invalid_grant", "Invalid refresh token");
            t.expiresAt = Instant.now().plusSeconds(tokenLifetimeSeconds);
            accessTokens.values().removeIf(a -> a == t);
            String access = UUID.randomUUID().toString();
            accessTokens.put(access, t);
            return Req.ok(tokenJson(access, t));
        }
        return Req.oauthError(400, "unsupported_grant_type", "Unsupported grant type " + grant);
    }

    private MockResponse invalidateRefreshToken(Req r) {
        Token t = refreshTokens.remove(r.form().get("refresh_token"));
        if (t == null) return Req.oauthError(400, "invalid_grant", "Invalid refresh token");
        accessTokens.values().removeIf(a -> a == t);
        return Req.empty(200);
    }

    private MockResponse currentUser(Req r) {
        User u = bearerUser(r);
        if (u == null) return Req.error(401, "Unauthorized");
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        JsonArray zs = new JsonArray();
        JsonObject z = new JsonObject();
        z.addProperty("id", u.zoneId);
        z.addProperty("zoneOwner", u.zoneOwner);
        z.addProperty("zoneAdmin", u.zoneAdmin);
        z.add("reseller", JsonNull.INSTANCE);
        zs.add(z);
        o.add("zones", zs);
        return Req.ok(o);
    }

    private MockResponse usernameAvailability(Req r) {
        User u = findByUsername(Req.str(r.json(), "username"));
        JsonObject o = new JsonObject();
        o.addProperty("status", u == null ? "AVAILABLE" : u.pendingActivation ? "PENDING" : "IN_USE");
        return Req.ok(o);
    }

    private MockResponse resetPassword(Req r) {
        if (!clientAuthenticated(r)) return Req.error(401, "Bad client credentials");
        User u = findByUsername(Req.str(r.json(), "username"));
        if (u == null || u.password == null) return Req.error(404, "No account is registered with that username");
        server.log("password reset e-mail for " + u.username);
        return Req.empty(200);
    }

    private MockResponse updatePassword(Req r) {
        User u = bearerUser(r);
        if (u == null) return Req.error(401, "Unauthorized");
        String password = Req.str(r.json(), "password");
        if (password == null || password.isEmpty()) return Req.error(400, "Password must be set");
        u.password = password;
        return Req.empty(200);
    }

    private MockResponse verifyZoneAdminPin(Req r) {
        JsonObject body = r.json();
        String zoneId = Req.str(body, "zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        String pin = Req.str(body, "pin");
        for (User u : members(zoneId)) {
            if (u.zoneAdmin && u.pin != null && u.pin.equals(pin)) {
                JsonObject token = issueToken(u);
                JsonObject o = new JsonObject();
                o.addProperty("accessToken", token.get("access_token").getAsString());
                o.addProperty("validitySeconds", tokenLifetimeSeconds);
                return Req.ok(o);
            }
        }
        return Req.error(400, "Incorrect PIN");
    }

    private MockResponse generateSso(Req r) {
        User u = bearerUser(r);
        if (u == null) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        String token = UUID.randomUUID().toString();
        String redirect = Req.str(body, "redirectUri");
        ssoTokens.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        o.addProperty("expirySeconds", 300);
        o.addProperty("uri", server.baseUrl() + "portal/sso?token=" + token + (redirect == null ? "" : "&redirect=" + java.net.URLEncoder.encode(redirect, StandardCharsets.UTF_8)));
        return Req.ok(o);
    }

    /** The portal's side of an SSO link: its token (once) signs the browser on, then leads to the page it names. */
    synchronized MockResponse portalSignOn(Req r) {
        String userId = ssoTokens.remove(r.query("token"));
        if (userId == null) return Req.text(401, "text/html; charset=utf-8", "<html><body><h1>This sign-on link is not valid</h1></body></html>");
        String session = UUID.randomUUID().toString();
        portalSessions.put(session, userId);
        String redirect = r.query("redirect");
        return new MockResponse().setResponseCode(302).setHeader("Location", redirect == null ? server.baseUrl() + "portal/" : redirect)
            .setHeader("Set-Cookie", "portal_session=" + session + "; Path=/portal");
    }

    /** The user a portal request's session cookie signed on, or null. */
    synchronized User portalUser(Req r) {
        String cookies = r.header("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith("portal_session=")) return users.get(portalSessions.get(cookie.substring("portal_session=".length())));
        }
        return null;
    }

    // Accounts

    private MockResponse createAccount(Req r) {
        if (!clientAuthenticated(r)) return Req.error(401, "Bad client credentials");
        JsonObject body = r.json();
        JsonObject owner = Req.obj(body, "owner");
        String username = Req.str(owner, "username");
        String password = Req.str(owner, "password");
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            return Req.error(400, "Username and password are required");
        }
        if (findByUsername(username) != null) return Req.error(409, "Username " + username + " is already in use");
        JsonObject name = Req.obj(owner, "name");
        boolean requiresVerification = Boolean.TRUE.equals(Req.bool(body, "requiresVerification"));
        User u = createAccount(username, password, Req.str(name, "firstName"), Req.str(name, "lastName"), Req.str(owner, "timeZone"), requiresVerification);
        u.pin = Req.str(owner, "pin");
        if (Req.str(owner, "email") != null) u.email = Req.str(owner, "email");
        JsonObject location = Req.obj(owner, "location");
        u.country = Req.str(location, "country");
        JsonObject o = new JsonObject();
        JsonObject zone = new JsonObject();
        zone.addProperty("id", u.zoneId);
        zone.add("setupUrl", JsonNull.INSTANCE);
        o.add("zone", zone);
        JsonObject ownerSummary = new JsonObject();
        ownerSummary.addProperty("id", u.id);
        ownerSummary.addProperty("username", u.username);
        o.add("owner", ownerSummary);
        return Req.json(201, o);
    }

    private MockResponse reissueActivation(Req r) {
        if (!clientAuthenticated(r)) return Req.error(401, "Bad client credentials");
        JsonObject body = r.json();
        String username = Req.str(body, "username") != null ? Req.str(body, "username") : Req.str(body, "userName");
        User u = findByUsername(username);
        if (u == null) return Req.error(404, "No account is registered with that username");
        if (!u.pendingActivation) return Req.error(400, "The account is already activated");
        server.log("activation e-mail re-sent to " + u.username);
        return Req.empty(200);
    }

    private MockResponse verificationStatus(Req r) {
        User u = bearerUser(r);
        if (u == null) return Req.error(401, "Unauthorized");
        boolean requires = u.requiresVerification && !u.verified;
        JsonObject o = new JsonObject();
        o.addProperty("status", requires ? "UNVERIFIED" : "VERIFIED");
        o.addProperty("requiresVerification", requires);
        return Req.ok(o);
    }

    private MockResponse verify(Req r) {
        User u = bearerUser(r);
        if (u == null) return Req.error(401, "Unauthorized");
        String code = Req.str(r.json(), "code");
        if (u.verificationCode == null || !u.verificationCode.equals(code)) return Req.error(400, "The verification code is incorrect");
        u.verified = true;
        return Req.empty(200);
    }

    private MockResponse renewVerificationCode(Req r) {
        User u = bearerUser(r);
        if (u == null) return Req.error(401, "Unauthorized");
        if (u.verified || !u.requiresVerification) return Req.error(400, "The account is already verified");
        newVerificationCode(u);
        return Req.empty(200);
    }

    private MockResponse catalog(Req r) {
        if (!mayActOn(r, r.var("zoneId"))) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> p : products.entrySet()) {
            JsonObject product = new JsonObject();
            product.addProperty("id", p.getKey());
            JsonArray platforms = new JsonArray();
            JsonObject platform = new JsonObject();
            platform.addProperty("platform", "GOOGLE_IAP");
            platform.addProperty("sku", p.getValue());
            platforms.add(platform);
            product.add("paymentPlatforms", platforms);
            list.add(product);
        }
        JsonObject o = new JsonObject();
        o.add("products", list);
        return Req.ok(o);
    }

    private MockResponse verifyPurchase(Req r) {
        if (!mayActOn(r, r.var("zoneId"))) return Req.error(401, "Unauthorized");
        // No store here to check a purchase token against: nothing is ever paid.
        return Req.error(402, "The purchase could not be verified");
    }

    private MockResponse guardianAssociations(Req r) {
        if (bearerUser(r) == null) return Req.error(401, "Unauthorized");
        String email = r.query("guardianEmail");
        String country = r.query("country");
        JsonArray list = new JsonArray();
        for (Student s : students) {
            if (!s.guardianEmail.equalsIgnoreCase(email)) continue;
            if (country != null && s.country != null && !s.country.equalsIgnoreCase(country)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.add("name", Req.name(s.firstName, s.lastName));
            o.addProperty("status", s.claimed ? "CLAIMED" : "UNCLAIMED");
            JsonObject zone = new JsonObject();
            zone.addProperty("id", s.id);
            zone.addProperty("email", s.guardianEmail);
            o.add("primaryZone", zone);
            o.addProperty("studentId", s.studentId);
            JsonObject org = new JsonObject();
            org.addProperty("id", s.organisationId);
            org.addProperty("name", s.organisationName);
            o.add("organisation", org);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("users", list);
        return Req.ok(o);
    }

    private MockResponse claimStudents(Req r) {
        User parent = bearerUser(r);
        String zoneId = r.var("zoneId");
        if (!administers(parent, zoneId)) return Req.error(401, "Unauthorized");
        JsonElement requests = r.json().get("users");
        if (requests == null || !requests.isJsonArray()) return Req.error(400, "users must be set");
        for (JsonElement e : requests.getAsJsonArray()) {
            JsonObject request = e.getAsJsonObject();
            JsonObject user = Req.obj(request, "user");
            JsonObject name = Req.obj(user, "name");
            Student match = null;
            for (Student s : students) {
                if (!s.claimed && s.guardianEmail.equalsIgnoreCase(parent.email)
                    && s.firstName.equalsIgnoreCase(Req.str(name, "firstName")) && s.lastName.equalsIgnoreCase(Req.str(name, "lastName"))) {
                    match = s;
                }
            }
            if (match == null) return Req.error(400, "No unclaimed student " + Req.str(name, "firstName") + " " + Req.str(name, "lastName"));
            match.claimed = true;
            addUser(memberFrom(request, zoneId));
        }
        return Req.empty(200);
    }

    private void addUser(User u) {
        users.put(u.id, u);
    }

    // Zones and members

    private MockResponse subscription(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        Zone z = zones.get(zoneId);
        if (z == null) return Req.error(404, "No such zone");
        return Req.ok(subscriptionJson(z));
    }

    private JsonObject subscriptionJson(Zone z) {
        JsonObject o = new JsonObject();
        o.addProperty("startTime", z.subscriptionStart.toString());
        o.addProperty("expiryTime", z.subscriptionExpiry == null ? null : z.subscriptionExpiry.toString());
        o.add("cancellationTime", JsonNull.INSTANCE);
        o.addProperty("status", z.subscriptionStatus);
        JsonObject entitlements = new JsonObject();
        entitlements.addProperty("used", devicesOf(z.id).size());
        entitlements.addProperty("max", 10);
        o.add("entitlements", entitlements);
        JsonObject plan = new JsonObject();
        plan.addProperty("name", z.planName);
        o.add("plan", plan);
        o.addProperty("providesFiltering", true);
        o.addProperty("trialSubscription", z.trial);
        o.addProperty("paymentPlatform", z.paymentPlatform);
        o.addProperty("isEligibleForUpgrade", z.trial);
        return o;
    }

    /** A member from a CreateUserRequest body. */
    private User memberFrom(JsonObject request, String zoneId) {
        JsonObject user = Req.obj(request, "user");
        JsonObject name = Req.obj(user, "name");
        User u = new User();
        u.zoneId = zoneId;
        u.firstName = Req.str(name, "firstName");
        u.lastName = Req.str(name, "lastName");
        u.dateOfBirth = Req.str(user, "dateOfBirth");
        u.email = Req.str(user, "email");
        u.username = Req.str(user, "username");
        JsonObject phone = Req.obj(user, "phone");
        u.phone = Req.str(phone, "number");
        u.timeZone = Req.str(user, "timeZone");
        u.zoneAdmin = Boolean.TRUE.equals(Req.bool(request, "zoneAdmin"));
        u.pin = Req.str(request, "pin");
        u.groupProfileId = Req.str(request, "groupProfileId");
        if (u.groupProfileId == null) u.groupProfileId = u.zoneAdmin ? "adult" : groupProfiles.keySet().iterator().next();
        u.usualSleepTime = Req.str(request, "usualSleepTime");
        return u;
    }

    private MockResponse createUser(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        JsonObject name = Req.obj(Req.obj(body, "user"), "name");
        if (Req.str(name, "firstName") == null || Req.str(name, "firstName").trim().isEmpty()) return Req.error(400, "First name must be set");
        User u = memberFrom(body, zoneId);
        if (u.username != null && findByUsername(u.username) != null) return Req.error(409, "Username " + u.username + " is already in use");
        addUser(u);
        return Req.json(201, userDetailJson(u));
    }

    private MockResponse listUsers(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (User u : members(zoneId)) list.add(userJson(u));
        JsonObject o = new JsonObject();
        o.add("users", list);
        return Req.ok(o);
    }

    private MockResponse userDetailsV1(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (User u : members(zoneId)) list.add(userDetailJson(u));
        JsonObject o = new JsonObject();
        o.add("users", list);
        return Req.ok(o);
    }

    private MockResponse zoneUsersDetails(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (User u : members(zoneId)) list.add(zoneUserDetailsJson(u));
        JsonObject o = new JsonObject();
        o.add("users", list);
        JsonObject paging = new JsonObject();
        paging.addProperty("pageNumber", 0);
        paging.addProperty("pageSize", list.size());
        paging.addProperty("totalCount", list.size());
        o.add("paging", paging);
        return Req.ok(o);
    }

    private MockResponse zoneUserDetails(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        return Req.ok(zoneUserDetailsJson(u));
    }

    private MockResponse updatePin(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        JsonObject body = r.json();
        String pin = Req.str(body, "pin");
        if (Boolean.FALSE.equals(Req.bool(body, "pinEnabled")) || pin == null) {
            u.pin = null;
        } else {
            if (!pin.matches("\\d{4}")) return Req.error(400, "The PIN must have 4 digits");
            u.pin = pin;
        }
        return Req.empty(200);
    }

    private MockResponse updateGroupProfile(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        String profile = Req.str(r.json(), "groupProfileId");
        if (!groupProfiles.containsKey(profile)) return Req.error(400, "No such group profile");
        u.groupProfileId = profile;
        return Req.empty(200);
    }

    private MockResponse groupProfiles(Req r) {
        if (!mayActOn(r, r.var("zoneId"))) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> p : groupProfiles.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.getKey());
            o.addProperty("name", p.getValue());
            list.add(o);
        }
        return Req.ok(list);
    }

    private MockResponse guests(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (User u : users.values()) {
            if (!u.guest || !zoneId.equals(u.zoneId)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.add("name", Req.name(u.firstName, u.lastName));
            JsonArray ds = new JsonArray();
            for (Device d : devicesOf(zoneId)) if (u.id.equals(d.ownerId)) ds.add(zoneDeviceJson(d));
            o.add("devices", ds);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("guests", list);
        return Req.ok(o);
    }

    private MockResponse removeFromZone(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        if (u.zoneOwner) return Req.error(400, "The zone owner cannot be removed");
        users.remove(u.id);
        return Req.empty(200);
    }

    /** The member is in the path's zone as a shared member (another parent's zone), not as its own. */
    private boolean isSharedIn(Req r) {
        User u = users.get(r.var("userId"));
        return u != null && u.sharedZoneIds.contains(r.var("zoneId"));
    }

    private MockResponse removeSharedZone(Req r) {
        User u = users.get(r.var("userId"));
        if (!administers(bearerUser(r), u.zoneId)) return Req.error(401, "Unauthorized");
        u.sharedZoneIds.remove(r.var("zoneId"));
        return Req.empty(200);
    }

    private MockResponse openInvitations(Req r) {
        User u = users.get(r.var("userId"));
        if (u == null) return Req.error(404, "No such user");
        if (!administers(bearerUser(r), u.zoneId)) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (Invitation i : invitations) if (u.id.equals(i.userId) && "OPEN".equals(i.status)) list.add(invitationJson(i));
        return Req.ok(list);
    }

    private MockResponse createInvitation(Req r) {
        User u = users.get(r.var("userId"));
        if (u == null) return Req.error(404, "No such user");
        if (!administers(bearerUser(r), u.zoneId)) return Req.error(401, "Unauthorized");
        String email = Req.str(r.json(), "email");
        if (email == null || !email.contains("@")) return Req.error(400, "A valid email must be set");
        Invitation i = new Invitation();
        i.userId = u.id;
        i.email = email.trim();
        invitations.add(i);
        return Req.ok(invitationJson(i));
    }

    private MockResponse updateInvitation(Req r) {
        User u = users.get(r.var("userId"));
        if (u == null) return Req.error(404, "No such user");
        if (!administers(bearerUser(r), u.zoneId)) return Req.error(401, "Unauthorized");
        for (Invitation i : invitations) {
            if (!i.id.equals(r.var("id")) || !u.id.equals(i.userId)) continue;
            String status = Req.str(r.json(), "status");
            if (status == null) return Req.error(400, "status must be set");
            i.status = status;
            return Req.ok(invitationJson(i));
        }
        return Req.error(404, "No such invitation");
    }

    private JsonObject invitationJson(Invitation i) {
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.addProperty("type", "SHARED");
        o.addProperty("status", i.status);
        o.addProperty("email", i.email);
        o.add("recipientZone", JsonNull.INSTANCE);
        return o;
    }

    private MockResponse updateUser(Req r) {
        User caller = bearerUser(r);
        User u = users.get(r.var("userId"));
        if (u == null) return Req.error(404, "No such user");
        if (!administers(caller, u.zoneId)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        JsonObject name = Req.obj(body, "name");
        if (name != null) {
            u.firstName = Req.str(name, "firstName");
            u.lastName = Req.str(name, "lastName");
        }
        if (body.has("dateOfBirth")) u.dateOfBirth = Req.str(body, "dateOfBirth");
        if (body.has("timeZone") && Req.str(body, "timeZone") != null) u.timeZone = Req.str(body, "timeZone");
        if (body.has("email")) u.email = Req.str(body, "email");
        if (body.has("phone")) u.phone = Req.str(Req.obj(body, "phone"), "number");
        return Req.empty(200);
    }

    private MockResponse convertToGuest(Req r) {
        User u = users.get(r.var("userId"));
        if (u == null) return Req.error(404, "No such user");
        if (!administers(bearerUser(r), u.zoneId)) return Req.error(401, "Unauthorized");
        if (u.zoneOwner) return Req.error(400, "The zone owner cannot be removed");
        u.guest = true;
        return Req.empty(200);
    }

    private MockResponse setActiveZone(Req r) {
        User u = users.get(r.var("userId"));
        if (u == null) return Req.error(404, "No such user");
        if (!mayActOn(r, u.zoneId)) return Req.error(401, "Unauthorized");
        String zoneId = Req.str(r.json(), "id");
        if (zoneId == null) zoneId = Req.str(r.json(), "uuid");
        if (!zones.containsKey(zoneId)) return Req.error(404, "No such zone");
        u.activeZoneId = zoneId;
        return Req.empty(200);
    }

    private MockResponse mobileClientEnabled(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        JsonObject types = Req.obj(r.json(), "accessTypes");
        if (types != null) for (Map.Entry<String, JsonElement> e : types.entrySet()) u.mobileClientEnabled.put(e.getKey(), e.getValue().getAsBoolean());
        return Req.empty(200);
    }

    private MockResponse createOverride(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        JsonObject body = r.json();
        AccessOverride o = new AccessOverride();
        o.accessType = Req.str(body, "accessType");
        if (o.accessType == null) return Req.error(400, "accessType must be set");
        o.start = Instant.now();
        String end = Req.str(body, "endTime");
        if (end != null) o.end = java.time.OffsetDateTime.parse(end).toInstant();
        else if ("SECONDS".equals(Req.str(body, "durationType")) && body.has("duration")) o.end = o.start.plusSeconds(body.get("duration").getAsLong());
        else if ("REMAINING_DAY".equals(Req.str(body, "durationType"))) o.end = java.time.LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
        else if (body.has("minutes")) o.end = o.start.plus(body.get("minutes").getAsLong(), ChronoUnit.MINUTES);
        else if (body.has("hours")) o.end = o.start.plus(body.get("hours").getAsLong(), ChronoUnit.HOURS);
        else o.end = o.start.plus(1, ChronoUnit.HOURS);
        u.override = o;
        return Req.ok(overrideJson(o));
    }

    private MockResponse cancelOverride(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        u.override = null;
        return Req.empty(200);
    }

    private MockResponse pushToken(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        User u = users.get(r.var("userId"));
        if (u == null || !zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        JsonObject body = r.json();
        String token = Req.str(body, "token");
        String expired = Req.str(body, "expiredToken");
        if (expired != null) u.pushTokens.remove(expired);
        if (token != null && !u.pushTokens.contains(token)) u.pushTokens.add(token);
        server.log("push tokens of " + u.username + ": " + u.pushTokens);
        return Req.empty(200);
    }

    private MockResponse reporting(Req r, boolean write) {
        Zone z = zones.get(r.var("zoneId"));
        if (z == null) return Req.error(404, "No such zone");
        if (!mayActOn(r, z.id)) return Req.error(401, "Unauthorized");
        if (write) {
            Boolean enabled = Req.bool(r.json(), "snapshotSummaryEnabled");
            if (enabled != null) z.reportingEnabled = enabled;
            return Req.empty(200);
        }
        JsonObject o = new JsonObject();
        o.addProperty("snapshotSummaryEnabled", z.reportingEnabled);
        return Req.ok(o);
    }

    private MockResponse schoolCommunity(Req r, boolean write) {
        Zone z = zones.get(r.var("zoneId"));
        if (z == null) return Req.error(404, "No such zone");
        if (!mayActOn(r, z.id)) return Req.error(401, "Unauthorized");
        if (write) {
            Boolean enabled = Req.bool(r.json(), "enabled");
            if (enabled != null) z.schoolCommunity = enabled;
            return Req.empty(200);
        }
        JsonObject o = new JsonObject();
        o.addProperty("enabled", z.schoolCommunity);
        return Req.ok(o);
    }

    private MockResponse trackUsage(Req r, boolean write) {
        Zone z = zones.get(r.var("zoneId"));
        if (z == null) return Req.error(404, "No such zone");
        if (!mayActOn(r, z.id)) return Req.error(401, "Unauthorized");
        if (write) {
            JsonElement list = r.json().get("users");
            if (list != null && list.isJsonArray()) {
                for (JsonElement e : list.getAsJsonArray()) {
                    JsonObject u = e.getAsJsonObject();
                    String id = Req.str(u, "id") != null ? Req.str(u, "id") : Req.str(u, "userId");
                    Boolean on = Req.bool(u, "enabled");
                    if (id != null && on != null) z.trackUsage.put(id, on);
                }
            }
            return Req.empty(200);
        }
        JsonArray list = new JsonArray();
        for (User u : members(z.id)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.add("name", Req.name(u.firstName, u.lastName));
            o.addProperty("enabled", z.trackUsage.getOrDefault(u.id, !u.zoneAdmin));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("users", list);
        return Req.ok(o);
    }

    // Devices

    private MockResponse zoneDevices(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        List<Device> all = devicesOf(zoneId);
        int pageSize = r.query("pageSize") == null ? all.size() : Integer.parseInt(r.query("pageSize"));
        int page = r.query("pageNumber") == null ? 0 : Integer.parseInt(r.query("pageNumber"));
        JsonArray list = new JsonArray();
        for (int i = page * pageSize; i < all.size() && i < (page + 1) * pageSize; i++) list.add(zoneDeviceJson(all.get(i)));
        JsonObject o = new JsonObject();
        o.add("devices", list);
        return Req.ok(o);
    }

    private MockResponse zoneDeviceDetails(Req r) {
        String zoneId = r.var("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        Device d = devices.get(r.var("deviceId"));
        if (d == null || !zoneId.equals(d.zoneId) || d.legacy) return Req.error(404, "No such device");
        JsonObject o = new JsonObject();
        o.add("device", deviceDetailsJson(d));
        o.addProperty("banned", false);
        o.addProperty("primaryZone", true);
        User owner = users.get(d.ownerId);
        o.add("guest", owner != null && owner.guest ? idName(owner) : JsonNull.INSTANCE);
        return Req.ok(o);
    }

    /** DeviceAssignmentRequestDto: a new owner (userId, or guestId for a guest), name and type. */
    private MockResponse assignDevice(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        Device d = devices.get(r.var("deviceId"));
        if (d == null || !zoneId.equals(d.zoneId)) return Req.error(404, "No such device");
        JsonObject body = r.json();
        User owner = users.get(Req.str(body, "userId") != null ? Req.str(body, "userId") : Req.str(body, "guestId"));
        if (owner == null || !zoneId.equals(owner.zoneId)) return Req.error(404, "No such member");
        d.ownerId = owner.id;
        if (Req.str(body, "name") != null) d.name = Req.str(body, "name");
        if (Req.str(body, "type") != null) d.type = Req.str(body, "type");
        return Req.empty(200);
    }

    private MockResponse enrollableUsers(Req r) {
        User parent = bearerUser(r);
        if (parent == null) return Req.error(401, "Unauthorized");
        String query = r.query("query");
        int max = r.query("maxResults") == null ? Integer.MAX_VALUE : Integer.parseInt(r.query("maxResults"));
        JsonArray list = new JsonArray();
        for (User u : members(parent.zoneId)) {
            if (u.zoneAdmin) continue;
            String name = (u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT);
            if (query != null && !query.isEmpty() && !name.contains(query.toLowerCase(Locale.ROOT))) continue;
            if (list.size() >= max) break;
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("zoneId", u.zoneId);
            o.add("name", Req.name(u.firstName, u.lastName));
            o.addProperty("dateOfBirth", u.dateOfBirth);
            o.add("orgMembership", JsonNull.INSTANCE);
            o.add("userManagementRole", JsonNull.INSTANCE);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("users", list);
        return Req.ok(o);
    }

    private MockResponse activateManagedDevice(Req r) {
        User parent = bearerUser(r);
        JsonObject body = r.json();
        String zoneId = Req.str(body, "zoneId");
        if (!administers(parent, zoneId)) return Req.error(401, "Unauthorized");
        User owner = users.get(Req.str(body, "userId"));
        if (owner == null || !zoneId.equals(owner.zoneId)) return Req.error(404, "No such member");
        Device d = new Device();
        d.mdmId = mdmIds.incrementAndGet();
        d.token = UUID.randomUUID().toString();
        d.zoneId = zoneId;
        d.ownerId = owner.id;
        d.controllerType = Req.str(body, "controllerType");
        d.platform = Req.str(body, "platform");
        d.platformVersion = Req.str(body, "platformVersion");
        d.appType = Req.str(body, "appType");
        d.appVersion = Req.str(body, "appVersion");
        d.mac = Req.str(body, "mac");
        d.name = Req.str(body, "name") != null ? Req.str(body, "name") : owner.firstName + "'s " + Req.str(body, "hardware");
        d.imei = Req.str(body, "imei");
        d.hardware = Req.str(body, "hardware");
        if (body.has("userSerialNumber")) d.userSerialNumber = body.get("userSerialNumber").getAsLong();
        if (d.mac == null) d.mac = macFor(d);
        devices.put(d.id, d);
        return Req.json(201, enrolmentJson(d));
    }

    /**
     * Swaps a legacy MDM enrolment for a device token. The deviceId names the enrolment by its MDM id
     * or its uuid; the caller must be a parent administering its zone, or present the enrolment's old
     * auth token.
     */
    private MockResponse generateDeviceToken(Req r) {
        String deviceId = Req.str(r.json(), "deviceId");
        Device d = null;
        for (Device c : devices.values()) {
            if (c.legacy && (c.id.equals(deviceId) || String.valueOf(c.mdmId).equals(deviceId))) d = c;
        }
        User parent = bearerUser(r);
        String presented = r.header("Authorization");
        boolean legacyTokenPresented = d != null && presented != null && presented.endsWith(" " + d.legacyAuthToken);
        if (parent == null && !legacyTokenPresented) return Req.error(401, "Unauthorized");
        if (d == null) return Req.error(404, "No enrolment for device " + deviceId);
        if (!legacyTokenPresented && !administers(parent, d.zoneId)) return Req.error(403, "The device belongs to another family");
        d.legacy = false;
        d.token = UUID.randomUUID().toString();
        if (d.mac == null) d.mac = macFor(d);
        return Req.ok(enrolmentJson(d));
    }

    private JsonObject enrolmentJson(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("authToken", d.token);
        o.addProperty("state", "ENROLLED");
        o.addProperty("mac", d.mac);
        o.addProperty("profileInstalled", false);
        o.add("profileUrl", JsonNull.INSTANCE);
        return o;
    }

    private MockResponse deviceDetails(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null || d.legacy) return Req.error(404, "No such device");
        if (!mayActOn(r, d.zoneId)) return Req.error(401, "Unauthorized");
        return Req.ok(deviceDetailsJson(d));
    }

    private MockResponse updateDevice(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null || d.legacy) return Req.error(404, "No such device");
        if (!administers(bearerUser(r), d.zoneId)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        if (Req.str(body, "name") != null) d.name = Req.str(body, "name");
        if (Req.str(body, "type") != null) d.type = Req.str(body, "type");
        return Req.ok(deviceDetailsJson(d));
    }

    private MockResponse disown(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null) return Req.error(404, "No such device");
        if (!administers(bearerUser(r), d.zoneId)) return Req.error(401, "Unauthorized");
        devices.remove(d.id);
        return Req.empty(200);
    }

    private MockResponse removeMobileZone(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null) return Req.error(404, "No such device");
        if (!administers(bearerUser(r), d.zoneId)) return Req.error(401, "Unauthorized");
        d.mobileZoneRemoved = true;
        d.token = null;
        return Req.empty(200);
    }

    private MockResponse borrow(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null) return Req.error(404, "No such device");
        if (!mayActOn(r, d.zoneId)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        String userId = Req.str(body, "userId") != null ? Req.str(body, "userId") : Req.str(body, "borrowerUserId");
        User borrower = users.get(userId);
        if (borrower == null || !d.zoneId.equals(borrower.zoneId)) return Req.error(404, "No such member");
        // A borrow from the device itself must carry the borrower's PIN.
        if (bearerUser(r) == null) {
            String pin = Req.str(body, "borrowerPin");
            if (borrower.pin == null || !borrower.pin.equals(pin)) return Req.error(400, "Incorrect PIN");
        }
        d.borrowerId = borrower.id;
        String end = Req.str(body, "endTime");
        if (end != null) d.borrowEnd = java.time.OffsetDateTime.parse(end).toInstant();
        else if (body.has("minutes")) d.borrowEnd = Instant.now().plus(body.get("minutes").getAsLong(), ChronoUnit.MINUTES);
        else if ("SECONDS".equals(Req.str(body, "durationType"))) d.borrowEnd = Instant.now().plus(body.get("duration").getAsLong(), ChronoUnit.SECONDS);
        else d.borrowEnd = Instant.now().truncatedTo(ChronoUnit.DAYS).plus(1, ChronoUnit.DAYS);
        return Req.empty(200);
    }

    private MockResponse endBorrow(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null) return Req.error(404, "No such device");
        if (!mayActOn(r, d.zoneId)) return Req.error(401, "Unauthorized");
        d.borrowerId = null;
        d.borrowEnd = null;
        return Req.empty(200);
    }

    /** Device-level filtering turned on, or off (a pause), as the device asks; answers what it kept. */
    private MockResponse deviceLevelFiltering(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null) return Req.error(404, "No such device");
        if (!mayActOn(r, d.zoneId)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        Boolean enabled = Req.bool(body, "enabled");
        if (enabled == null) return Req.error(400, "enabled must be set");
        d.filteringEnabled = enabled;
        return Req.ok(body);
    }

    private MockResponse postLocations(Req r) {
        Device d = devices.get(r.var("deviceId"));
        if (d == null) return Req.error(404, "No such device");
        if (!mayActOn(r, d.zoneId)) return Req.error(401, "Unauthorized");
        JsonElement events = r.json().get("locations");
        if (events == null || !events.isJsonArray()) return Req.error(400, "locations must be set");
        for (JsonElement e : events.getAsJsonArray()) d.locations.add(e);
        server.log("device " + d.mdmId + " locations " + d.locations.size());
        return Req.empty(200);
    }

    private MockResponse getLocations(Req r) {
        String ids = r.query("deviceIds");
        String zoneId = r.query("zoneId");
        // The app names either the zone or the devices (comma-separated), with the day's bounds.
        if (zoneId == null && ids != null && devices.get(ids.split(",")[0]) != null) zoneId = devices.get(ids.split(",")[0]).zoneId;
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        Instant start = r.query("startTime") == null ? null : java.time.OffsetDateTime.parse(r.query("startTime")).toInstant();
        Instant end = r.query("endTime") == null ? null : java.time.OffsetDateTime.parse(r.query("endTime")).toInstant();
        JsonArray list = new JsonArray();
        for (Device d : devicesOf(zoneId)) {
            if (ids != null && !java.util.Arrays.asList(ids.split(",")).contains(d.id)) continue;
            User owner = users.get(d.ownerId);
            if (owner == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id);
            o.addProperty("type", d.type);
            o.addProperty("name", d.name);
            o.add("owner", zoneUserDetailsJson(owner));
            o.addProperty("locationTracked", d.token != null);
            JsonArray events = new JsonArray();
            for (JsonElement e : d.locations) {
                Instant time = java.time.OffsetDateTime.parse(Req.str(e.getAsJsonObject(), "time")).toInstant();
                if ((start == null || !time.isBefore(start)) && (end == null || !time.isAfter(end))) events.add(e);
            }
            o.add("locations", events);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("devices", list);
        return Req.ok(o);
    }

    /** RequestLocationsUpdateDto: the zone's devices (or those named) are asked for a fresh fix. */
    private MockResponse requestLocationsUpdate(Req r) {
        JsonObject body = r.json();
        String zoneId = Req.str(body, "zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        JsonElement ids = body.get("deviceIds");
        for (Device d : devicesOf(zoneId)) {
            if (ids == null || ids.isJsonNull() || ids.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(d.id))) d.locationUpdateRequests++;
        }
        return Req.empty(200);
    }

    // Notifications

    private MockResponse listNotifications(Req r) {
        String zoneId = r.query("zoneId");
        if (!mayActOn(r, zoneId)) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (Notification n : notificationsOf(zoneId)) list.add(notificationJson(n));
        return Req.ok(list);
    }

    private MockResponse bulkRemove(Req r) {
        User parent = bearerUser(r);
        if (parent == null) return Req.error(401, "Unauthorized");
        JsonElement ids = r.json().get("ids");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                Notification n = notifications.get(id.getAsString());
                if (n != null && parent.zoneId.equals(n.zoneId)) notifications.remove(n.uuid);
            }
        }
        return Req.empty(200);
    }

    private MockResponse notificationDetail(Req r) {
        Notification n = notifications.get(r.var("notificationId"));
        if (n == null) return Req.error(404, "No such notification");
        if (!mayActOn(r, n.zoneId)) return Req.error(401, "Unauthorized");
        JsonObject o = notificationJson(n);
        if (n.details != null) for (Map.Entry<String, JsonElement> e : n.details.entrySet()) o.add(e.getKey(), e.getValue());
        return Req.ok(o);
    }

    /** A request sent from the child's device becomes a to-do of its zone. */
    private MockResponse childRequest(Req r, String type) {
        JsonObject body = r.json();
        Device d = devices.get(Req.str(body, "deviceId"));
        if (d == null) return Req.error(404, "No such device");
        if (!mayActOn(r, d.zoneId)) return Req.error(401, "Unauthorized");
        String userId = Req.str(body, "borrowerUserId") != null ? Req.str(body, "borrowerUserId") : Req.str(body, "requestingUserId");
        User u = users.get(userId);
        if (u == null || !d.zoneId.equals(u.zoneId)) return Req.error(404, "No such member");
        Notification n = new Notification();
        n.zoneId = d.zoneId;
        n.type = type;
        n.title = "DEVICE_BORROW_REQUEST".equals(type)
            ? u.firstName + " would like to borrow " + d.name
            : u.firstName + " asks for " + Req.str(body, "accessType");
        n.description = Req.str(body, "userMessage");
        n.details = body;
        body.add("requestingUser", idName(u));
        body.add("device", notificationDevice(d));
        notifications.put(n.uuid, n);
        server.log("to-do for the parents: " + n.title + " (" + n.description + ")");
        return Req.empty(200);
    }

    /** NotificationDeviceDto of a device. */
    public JsonObject notificationDevice(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("mac", d.mac);
        o.addProperty("name", d.name);
        return o;
    }

    /** Every to-do can be muted: for its type, on its device (if any), for a day or a week. */
    private MockResponse settingOptions(Req r) {
        Notification n = notifications.get(r.query("notificationId"));
        if (n == null) return Req.error(404, "No such notification");
        if (!mayActOn(r, n.zoneId)) return Req.error(401, "Unauthorized");
        JsonObject mute = new JsonObject();
        mute.addProperty("type", "MUTE");
        mute.addProperty("notificationType", n.type);
        mute.addProperty("includeUserId", true);
        mute.addProperty("includeDeviceId", n.details != null && n.details.has("device"));
        mute.addProperty("zoneId", n.zoneId);
        mute.addProperty("description", "Mute");
        JsonArray options = new JsonArray();
        for (String[] o : new String[][]{{"1 day", "P1D"}, {"1 week", "P7D"}}) {
            JsonObject option = new JsonObject();
            option.addProperty("name", o[0]);
            option.addProperty("duration", o[1]);
            options.add(option);
        }
        mute.add("options", options);
        JsonArray list = new JsonArray();
        list.add(mute);
        JsonObject o = new JsonObject();
        o.add("settingOptions", list);
        return Req.ok(o);
    }

    /** A mute: kept; applied to the current to-dos, it removes those of its type (and device). */
    private MockResponse createNotificationSetting(Req r) {
        Zone z = zones.get(r.query("zoneId"));
        if (z == null) return Req.error(404, "No such zone");
        if (!administers(bearerUser(r), z.id)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        z.notificationSettings.add(body);
        if ("true".equals(r.query("applyToCurrent"))) {
            String deviceId = Req.str(body, "deviceId");
            notifications.values().removeIf(n -> z.id.equals(n.zoneId) && n.type.equals(Req.str(body, "notificationType"))
                && (deviceId == null || (n.details != null && n.details.has("device") && deviceId.equals(Req.str(Req.obj(n.details, "device"), "id")))));
        }
        return Req.empty(200);
    }

    private MockResponse urlAccess(Req r) {
        Zone z = zones.get(r.var("zoneId"));
        if (z == null) return Req.error(404, "No such zone");
        if (!administers(bearerUser(r), z.id)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        String host = Req.str(body, "host");
        if (host == null) return Req.error(400, "host must be set");
        for (JsonElement profile : body.getAsJsonArray("groupProfileIds")) {
            for (JsonElement update : body.getAsJsonArray("updates")) {
                JsonObject u = update.getAsJsonObject();
                z.urlAccess.put(host + " " + profile.getAsString() + " " + Req.str(u, "accessType"), Req.str(u, "action"));
            }
        }
        return Req.empty(200);
    }

    private MockResponse blockedStatus(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        Device d = devices.get(r.var("deviceId"));
        if (d == null || !zoneId.equals(d.zoneId)) return Req.error(404, "No such device");
        d.blocked = "true".equals(r.query("blocked"));
        return Req.empty(200);
    }

    /** MemberGuestDto: the member seen on a new device joins the zone as a guest, with that device. */
    private MockResponse memberGuest(Req r) {
        String zoneId = r.var("zoneId");
        if (!administers(bearerUser(r), zoneId)) return Req.error(401, "Unauthorized");
        JsonObject body = r.json();
        Device d = devices.get(Req.str(body, "deviceId"));
        User u = users.get(Req.str(body, "userId"));
        if (d == null || !zoneId.equals(d.zoneId) || u == null) return Req.error(404, "No such device or user");
        u.guest = true;
        d.ownerId = u.id;
        return Req.empty(200);
    }

    // Miscellaneous

    private MockResponse webUrls(Req r) {
        String zoneId = r.query("zoneId");
        if (bearerUser(r) == null && bearerDevice(r) == null) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (String key : new String[]{"APPS", "USER_APPS", "CONTROLS", "HOME_NETWORK", "USER_CONTROLS", "RED_FLAGS", "SERVICES",
            "USAGE", "USER_USAGE", "SNAPSHOTS", "SNAPSHOTS_PERIOD", "USER_CALENDAR", "USER_ROUTINES", "USER_ACTIVITY",
            "USER_SCHOOL_ACTIVITY", "SUBSCRIPTION", "SUPPORT_CENTRE"}) {
            JsonObject o = new JsonObject();
            o.addProperty("name", key);
            String url = server.baseUrl() + "portal/" + key.toLowerCase(Locale.ROOT) + ("SNAPSHOTS_PERIOD".equals(key) ? "/{periodId}" : "") + (zoneId == null ? "" : "?zoneId=" + zoneId);
            // the tokens the app fills in for a member's or a period's page (PortalURLParameter)
            String tokens = "USER_CONTROLS".equals(key) ? "profileId={profileId}"
                : "USER_SCHOOL_ACTIVITY".equals(key) ? "pageName={pageName}&userId={userId}&compactMode={compactMode}"
                : key.startsWith("USER_") ? "userId={userId}" : null;
            o.addProperty("value", tokens == null ? url : url + (url.contains("?") ? "&" : "?") + tokens);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("urls", list);
        return Req.ok(o);
    }

    private MockResponse timeZones() {
        JsonArray list = new JsonArray();
        for (String id : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
            if (!id.contains("/") || id.startsWith("Etc/") || id.startsWith("SystemV/")) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", id.replace('_', ' '));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("timeZones", list);
        return Req.ok(o);
    }

    private MockResponse featureToggles(Req r) {
        Zone z = zones.get(r.query("zoneId"));
        if (z == null) return Req.error(404, "No such zone");
        if (!mayActOn(r, z.id)) return Req.error(401, "Unauthorized");
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Boolean> f : z.features.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("feature", f.getKey());
            o.addProperty("enabled", f.getValue());
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("features", list);
        return Req.ok(o);
    }

    // JSON of the state

    private static String macFor(Device d) {
        int h = d.id.hashCode();
        return String.format(Locale.ROOT, "02:00:%02x:%02x:%02x:%02x", (h >> 24) & 0xff, (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff);
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.add("name", Req.name(u.firstName, u.lastName));
        o.addProperty("username", u.username);
        o.addProperty("dateOfBirth", u.dateOfBirth);
        o.addProperty("timeZone", u.timeZone);
        o.add("trackUsage", JsonNull.INSTANCE);
        o.add("thirdPartyMarketing", JsonNull.INSTANCE);
        if (u.phone != null) {
            JsonObject phone = new JsonObject();
            phone.add("countryCode", JsonNull.INSTANCE);
            phone.addProperty("number", u.phone);
            o.add("phone", phone);
        } else {
            o.add("phone", JsonNull.INSTANCE);
        }
        o.addProperty("email", u.email);
        if (u.country != null) {
            JsonObject location = new JsonObject();
            location.addProperty("country", u.country);
            location.add("suburb", JsonNull.INSTANCE);
            location.add("postcode", JsonNull.INSTANCE);
            o.add("location", location);
        } else {
            o.add("location", JsonNull.INSTANCE);
        }
        return o;
    }

    private JsonObject userDetailJson(User u) {
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        JsonObject security = new JsonObject();
        security.addProperty("active", true);
        security.addProperty("zoneOwner", u.zoneOwner);
        security.addProperty("zoneAdmin", u.zoneAdmin);
        security.addProperty("pinEnabled", u.pin != null);
        security.addProperty("pin", u.pin);
        o.add("security", security);
        o.add("profileImage", JsonNull.INSTANCE);
        JsonObject filtering = new JsonObject();
        filtering.addProperty("currentAccessType", currentAccessType(u));
        filtering.add("override", u.override == null ? JsonNull.INSTANCE : overrideJson(u.override));
        filtering.add("groupProfile", groupProfileJson(u));
        o.add("filtering", filtering);
        JsonArray ds = new JsonArray();
        for (Device d : devicesOf(u.zoneId)) if (u.id.equals(d.ownerId)) ds.add(userDeviceJson(d));
        o.add("devices", ds);
        o.add("organisations", new JsonArray());
        return o;
    }

    private String currentAccessType(User u) {
        if (u.override != null && (u.override.end == null || u.override.end.isAfter(Instant.now()))) return u.override.accessType;
        if (u.schoolManagedBy != null) return "SCHOOL";
        return "PLAY";
    }

    /** What comes next: bedtime (the child's usual sleep time, "HH:mm") turns the access to SLEEP. */
    private JsonElement upNextJson(User u) {
        if (u.usualSleepTime == null || "SLEEP".equals(currentAccessType(u))) return JsonNull.INSTANCE;
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();
        java.time.ZonedDateTime bedtime = now.with(java.time.LocalTime.parse(u.usualSleepTime));
        if (!bedtime.isAfter(now)) bedtime = bedtime.plusDays(1);
        JsonObject o = new JsonObject();
        o.addProperty("type", "SLEEP");
        o.addProperty("when", bedtime.toInstant().toString());
        return o;
    }

    private JsonObject overrideJson(AccessOverride o) {
        JsonObject j = new JsonObject();
        j.addProperty("accessType", o.accessType);
        j.addProperty("startTime", o.start.toString());
        j.addProperty("endTime", o.end == null ? null : o.end.toString());
        return j;
    }

    private JsonObject zoneJson(Zone z, boolean current) {
        JsonObject o = new JsonObject();
        o.addProperty("id", z.id);
        o.addProperty("name", z.name);
        o.addProperty("type", "FAMILY");
        o.addProperty("primary", true);
        o.addProperty("current", current);
        o.addProperty("registrationState", "COMPLETE");
        return o;
    }

    /** ZoneUserDetailsDto: the UserCoreDto fields, authority, zones, protection, devices. */
    private JsonObject zoneUserDetailsJson(User u) {
        JsonObject o = userJson(u);
        o.add("profileImage", JsonNull.INSTANCE);
        o.addProperty("trackUsage", zones.get(u.zoneId).trackUsage.getOrDefault(u.id, !u.zoneAdmin));
        o.addProperty("thirdPartyMarketing", false);
        JsonObject meta = new JsonObject();
        meta.addProperty("canManage", true);
        o.add("contextMetaData", meta);
        JsonObject authority = new JsonObject();
        authority.addProperty("member", true);
        authority.addProperty("admin", u.zoneAdmin);
        authority.addProperty("owner", u.zoneOwner);
        authority.addProperty("pin", u.pin);
        o.add("zoneAuthority", authority);
        o.addProperty("primaryZoneId", u.zoneId);
        Zone active = zones.get(u.activeZoneId != null ? u.activeZoneId : u.zoneId);
        o.add("activeZone", zoneJson(active, true));
        o.add("protection", protectionJson(u));
        JsonArray ds = new JsonArray();
        for (Device d : devicesOf(u.zoneId)) if (u.id.equals(d.ownerId)) ds.add(userDeviceJson(d));
        o.add("devices", ds);
        JsonArray zs = new JsonArray();
        zs.add(zoneJson(zones.get(u.zoneId), true));
        for (String shared : u.sharedZoneIds) zs.add(zoneJson(zones.get(shared), false));
        o.add("zones", zs);
        o.add("organisations", new JsonArray());
        return o;
    }

    private JsonObject protectionJson(User u) {
        JsonObject protection = new JsonObject();
        JsonObject accessType = new JsonObject();
        accessType.addProperty("current", currentAccessType(u));
        accessType.add("override", u.override == null ? JsonNull.INSTANCE : overrideJson(u.override));
        accessType.addProperty("filtered", !u.zoneAdmin);
        accessType.addProperty("mobileClientEnabled", u.mobileClientEnabled.getOrDefault(currentAccessType(u), true));
        accessType.add("managedBy", "SCHOOL".equals(currentAccessType(u)) ? schoolJson(u) : JsonNull.INSTANCE);
        accessType.add("upNext", upNextJson(u));
        protection.add("accessType", accessType);
        protection.add("dayType", JsonNull.INSTANCE);
        protection.add("consequences", JsonNull.INSTANCE);
        JsonObject settings = new JsonObject();
        JsonObject profile = new JsonObject();
        profile.addProperty("id", u.groupProfileId);
        profile.addProperty("name", groupProfiles.get(u.groupProfileId));
        settings.add("groupProfile", profile);
        JsonObject types = new JsonObject();
        for (String t : new String[]{"PLAY", "SCHOOL", "STUDY", "SLEEP"}) {
            JsonObject s = new JsonObject();
            s.addProperty("applicable", true);
            s.addProperty("filtered", !u.zoneAdmin);
            s.addProperty("mobileClientEnabled", u.mobileClientEnabled.getOrDefault(t, true));
            s.add("managedBy", "SCHOOL".equals(t) ? schoolJson(u) : JsonNull.INSTANCE);
            types.add(t, s);
        }
        settings.add("accessTypes", types);
        protection.add("settings", settings);
        return protection;
    }

    private JsonObject schoolJson(User u) {
        if (u.schoolManagedBy == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", UUID.nameUUIDFromBytes(u.schoolManagedBy.getBytes(StandardCharsets.UTF_8)).toString());
        o.addProperty("name", u.schoolManagedBy);
        return o;
    }

    private JsonObject groupProfileJson(User u) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", u.groupProfileId);
        profile.addProperty("name", groupProfiles.get(u.groupProfileId));
        return profile;
    }

    private JsonObject idName(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.add("name", Req.name(u.firstName, u.lastName));
        return o;
    }

    private JsonObject userDeviceJson(Device d) {
        JsonObject o = new JsonObject();
        o.add("contextMetaData", JsonNull.INSTANCE);
        o.addProperty("id", d.id);
        o.addProperty("mac", d.mac);
        o.addProperty("name", d.name);
        o.addProperty("imei", d.imei);
        o.addProperty("vpnIp", vpnIp(d));
        o.addProperty("mdmEnabled", true);
        o.addProperty("borrowed", d.borrowerId != null);
        o.addProperty("borrowEndTime", d.borrowEnd == null ? null : d.borrowEnd.toString());
        o.addProperty("type", d.type);
        return o;
    }

    private JsonObject zoneDeviceJson(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("mac", d.mac);
        o.addProperty("uuid", d.id);
        o.addProperty("name", d.name);
        User owner = users.get(d.ownerId);
        o.add("owner", owner == null || owner.guest ? JsonNull.INSTANCE : idName(owner));
        o.add("guest", owner != null && owner.guest ? idName(owner) : JsonNull.INSTANCE);
        o.addProperty("type", d.type);
        o.addProperty("hasService", d.token != null);
        o.addProperty("guestDevice", owner != null && owner.guest);
        return o;
    }

    private static String vpnIp(Device d) {
        return "10.1.10." + (d.mdmId % 250 + 2);
    }

    /** DeviceDetailsDto: the device, its owner, its current user (the borrower while borrowed) and the enrolment account. */
    JsonObject deviceDetailsJson(Device d) {
        User owner = users.get(d.ownerId);
        boolean borrowed = d.borrowerId != null && d.borrowEnd != null && d.borrowEnd.isAfter(Instant.now());
        User current = borrowed ? users.get(d.borrowerId) : owner;
        Zone zone = zones.get(d.zoneId);
        User zoneOwner = users.get(zone.ownerId);
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("mac", d.mac);
        o.addProperty("type", d.type);
        o.addProperty("name", d.name);
        o.addProperty("imei", d.imei);
        o.addProperty("mobileClientCapable", true);
        JsonObject mm = new JsonObject();
        mm.addProperty("clientEnabled", d.filteringEnabled && !d.mobileZoneRemoved);
        mm.addProperty("controllerType", d.controllerType);
        mm.addProperty("vpnIp", vpnIp(d));
        mm.addProperty("supervised", false);
        JsonObject provider = new JsonObject();
        provider.addProperty("id", "stand-in-mdm");
        provider.addProperty("name", "MDM");
        JsonObject org = new JsonObject();
        org.addProperty("id", d.zoneId);
        org.addProperty("name", zone.name);
        org.addProperty("hasMdm", true);
        org.add("logoImage", JsonNull.INSTANCE);
        provider.add("organisation", org);
        mm.add("managementProvider", provider);
        o.add("mobileManagement", mm);
        o.addProperty("borrowEndTime", borrowed ? d.borrowEnd.toString() : null);
        o.add("owner", owner == null ? JsonNull.INSTANCE : idName(owner));
        o.add("user", current == null ? JsonNull.INSTANCE : zoneUserDetailsJson(current));
        JsonObject account = new JsonObject();
        account.addProperty("zoneId", zone.id);
        account.addProperty("ownerUsername", zoneOwner == null ? "" : zoneOwner.username);
        account.addProperty("zoneName", zone.name);
        account.addProperty("providesFiltering", true);
        account.addProperty("trialSubscription", zone.trial);
        o.add("enrolmentAccount", account);
        return o;
    }

    private JsonObject notificationJson(Notification n) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", n.uuid);
        o.addProperty("id", n.uuid);
        o.addProperty("status", "CURRENT");
        o.addProperty("hasSettingOptions", true);
        o.addProperty("type", n.type);
        o.addProperty("displayType", n.displayType);
        o.addProperty("createdTime", n.created.toString());
        o.addProperty("title", n.title);
        o.add("expiryTime", JsonNull.INSTANCE);
        o.addProperty("description", n.description);
        o.add("imageUrl", JsonNull.INSTANCE);
        return o;
    }
}
