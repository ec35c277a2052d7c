/*
 * Stand-in server (stubs/server, not part of the app). The servers the app talks to command other
 * machines and can't be had, so one small HTTP server on this machine (okhttp's mockwebserver with a
 * Dispatcher) answers for all of them, from state it keeps in memory:
 *   /api/...                  the backend REST API of network/FzApi.kt      (BuildConfig.BACKEND_URL)
 *   /mdm/...                  the MDM API of network/mdmapi/MdmApi.kt       (BuildConfig.MDM_URL)
 *   /PolicyVerdictServer/...  the filter's policy (verdict) server          (BuildConfig.POLICY_SERVER_URL)
 *   /block-page               the page blocked http requests redirect to
 *   /fzbox/probe              the home-network box probe (FzBoxApi)
 *   /portal/...               the web portal pages the backend's web-urls and SSO links name
 *   /admin                    seeds and rules, for the start (POST lines as in a seed file; GET state)
 * A DNS upstream stand-in (DnsStandIn) can run beside it for the filter's tests and the start, and the
 * same dispatcher can answer as the websites the phone's apps open: on port 80 of another address and,
 * over TLS with a self-signed certificate, on its port 443 (startSites).
 *
 * Java API for tests: StandInServer.start(port), stop(), backend/mdm/policy, seed(String line),
 * setBehindBox(boolean), exportSystemProperties(). As a program: main(port [seed-file]).
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandInServer {
    public final Backend backend;
    public final Mdm mdm;
    public final Policy policy;
    private final MockWebServer http = new MockWebServer();
    private final MockWebServer sites = new MockWebServer(), tlsSites = new MockWebServer();
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile long lastRequestNanos = System.nanoTime();
    private final List<String> requestLog = new ArrayList<>();
    private volatile boolean behindBox;
    private final AtomicInteger boxProbes = new AtomicInteger();
    private DnsStandIn dns;

    private StandInServer() {
        backend = new Backend(this);
        mdm = new Mdm(this);
        policy = new Policy(this);
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        s.http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return s.dispatch(request);
            }
        });
        s.http.start(InetAddress.getByName("127.0.0.1"), port);
        return s;
    }

    public void stop() throws IOException {
        if (dns != null) dns.stop();
        try {
            http.shutdown();
            sites.shutdown();
            tlsSites.shutdown();
        } catch (IOException e) {
            // the listening socket is closed; a connection the app left open may still be winding down
            // (mockwebserver gives it 5 s), and each test class ends its JVM, which ends it too
            if (!String.valueOf(e.getMessage()).startsWith("Gave up waiting")) throw e;
        }
    }

    /** Starts the DNS stand-in beside the server (port 0 picks a free one; 53 needs root). */
    public DnsStandIn startDns(InetAddress address, int port) throws IOException {
        dns = DnsStandIn.start(address, port);
        return dns;
    }

    /** Answers as the websites at address:80, and over TLS at address:443 (both need root). */
    public void startSites(InetAddress address) throws Exception {
        sites.setDispatcher(http.getDispatcher());
        sites.start(address, 80);
        tlsSites.setDispatcher(http.getDispatcher());
        tlsSites.useHttps(TlsRedirectStandIn.selfSigned(address, null).getSocketFactory(), false);
        tlsSites.start(address, 443);
    }

    public DnsStandIn dns() {
        return dns;
    }

    public int port() {
        return http.getPort();
    }

    String host() {
        return http.getHostName();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getPort() + "/";
    }

    public String backendUrl() {
        return baseUrl() + "api/";
    }

    /** MdmApi appends routes that start with '/', so no trailing slash. */
    public String mdmUrl() {
        return baseUrl() + "mdm";
    }

    public String policyUrl() {
        return baseUrl() + "PolicyVerdictServer/";
    }

    public String blockPageUrl() {
        return baseUrl() + "block-page";
    }

    public String boxProbeUrl() {
        return baseUrl() + "fzbox/probe";
    }

    /** How many times the home-network box was probed. */
    public int boxProbes() {
        return boxProbes.get();
    }

    /** Whether this machine stands behind the home-network box: the probe answers 200, else 404. */
    public void setBehindBox(boolean behind) {
        behindBox = behind;
    }

    /** Points au.com.branetro.BuildConfig at this server: call before BuildConfig is first loaded. */
    public void exportSystemProperties() {
        System.setProperty("branetro.backend", backendUrl());
        System.setProperty("branetro.backend.client", backend.clientCredentialsBase64());
        System.setProperty("branetro.mdm", mdmUrl());
        System.setProperty("branetro.policy", policyUrl());
        System.setProperty("branetro.blockpage", blockPageUrl());
        if (dns != null) {
            System.setProperty("branetro.dns1", dns.address().getHostAddress());
            System.setProperty("branetro.dns2", dns.address().getHostAddress());
        }
    }

    /** The -D options that point BuildConfig at this server. */
    public String systemPropertyOptions() {
        return "-Dbranetro.backend=" + backendUrl() + " -Dbranetro.backend.client=" + backend.clientCredentialsBase64()
            + " -Dbranetro.mdm=" + mdmUrl() + " -Dbranetro.policy=" + policyUrl() + " -Dbranetro.blockpage=" + blockPageUrl();
    }

    /** Requests being answered right now (the start driver waits for 0). */
    public int inFlight() {
        return inFlight.get();
    }

    /** Milliseconds since the last request came in. */
    public long millisSinceLastRequest() {
        return (System.nanoTime() - lastRequestNanos) / 1_000_000;
    }

    /** "METHOD /path -> code" of every request so far. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    void log(String line) {
        System.out.println("[stand-in] " + line);
    }

    private MockResponse dispatch(RecordedRequest raw) {
        inFlight.incrementAndGet();
        lastRequestNanos = System.nanoTime();
        MockResponse response;
        try {
            response = route(raw);
        } catch (RuntimeException e) {
            response = Req.error(400, "Bad request: " + e);
        } finally {
            inFlight.decrementAndGet();
            lastRequestNanos = System.nanoTime();
        }
        synchronized (this) {
            requestLog.add(raw.getMethod() + " " + raw.getPath() + " -> " + response.getStatus());
        }
        return response;
    }

    private MockResponse route(RecordedRequest raw) {
        String path = raw.getRequestUrl().encodedPath().substring(1);
        if (path.startsWith("api/")) return backend.handle(new Req(raw, path.substring(4)));
        if (path.startsWith("mdm/")) return mdm.handle(new Req(raw, path.substring(4)));
        if (path.startsWith("PolicyVerdictServer/")) return policy.handle(new Req(raw, path.substring("PolicyVerdictServer/".length())));
        if (path.equals("block-page") || path.equals("block-page/")) return policy.blockPage(new Req(raw, path));
        if (path.equals("fzbox/probe")) {
            boxProbes.incrementAndGet();
            log("box probe " + (behindBox ? "answered: behind the box" : "unanswered: away from the box"));
            return behindBox ? Req.text(200, "text/plain", "OK") : Req.text(404, "text/plain", "");
        }
        if (path.startsWith("portal/")) return portal(new Req(raw, path.substring(7)));
        if (path.equals("admin")) return admin(new Req(raw, path));
        return Req.error(404, "No such path: " + path);
    }

    private MockResponse portal(Req r) {
        String page = r.path.isEmpty() ? "home" : r.path;
        if (page.equals("sso")) return backend.portalSignOn(r);
        Backend.User user = backend.portalUser(r);
        String html = "<html><head><title>Portal</title></head><body><h1>" + page.replace('_', ' ') + "</h1>"
            + (r.query("zoneId") != null && backend.zones.containsKey(r.query("zoneId")) ? "<p>" + backend.zones.get(r.query("zoneId")).name + "</p>" : "")
            // Not signed on: the page asks the app (its FzMobileNative bridge) for a new sign-on link.
            + (user == null ? "<script>if (window.FzMobileNative) FzMobileNative.onInvalidSession();</script>" : "<p>Signed on as " + user.username + "</p>")
            + "</body></html>";
        return Req.text(200, "text/html; charset=utf-8", html);
    }

    private MockResponse admin(Req r) {
        if ("GET".equals(r.method)) {
            JsonObject o = new JsonObject();
            o.add("policy", policy.rulesJson());
            o.addProperty("behindBox", behindBox);
            o.addProperty("accounts", backend.users.size());
            return Req.ok(o);
        }
        StringBuilder out = new StringBuilder();
        for (String line : r.body.split("\n")) {
            String result = seed(line);
            if (result != null) out.append(result).append('\n');
        }
        return Req.text(200, "text/plain", out.toString());
    }

    /**
     * Applies one seed line (blank and '#' lines are skipped) and returns what it made, or null:
     *   account USERNAME PASSWORD FIRST LAST          a verified parent with a zone
     *   pending-account USERNAME PASSWORD FIRST LAST  a registration never activated
     *   child PARENT-USERNAME FIRST LAST [YYYY-MM-DD]
     *   legacy-enrolment PARENT-USERNAME MEMBER-FIRST-NAME MDM-ID
     *   device PARENT-USERNAME MEMBER-FIRST-NAME [type=TYPE] [borrower=FIRST-NAME until=HH:MM] NAME...
     *                                                 an enrolled device of that member (or the parent); of another
     *                                                 type than ANDROID, one without the app; lent until then
     *   guest PARENT-USERNAME FIRST LAST
     *   fix PARENT-USERNAME DEVICE-NAME... LAT LON MINUTES-AGO   a location the device sent
     *   todo PARENT-USERNAME TYPE [member=FIRST-NAME] [device=NAME] [url=URL] TITLE...
     *                                                 a to-do (NotificationTypeDto) of the zone with the details
     *                                                 of its type: requesting member, device ('_' for a space), website
     *   shared-parent PARENT-USERNAME CHILD-FIRST-NAME OTHER-PARENT-USERNAME    the other parent shares the child
     *   managed-by PARENT-USERNAME CHILD-FIRST-NAME OTHER-PARENT-USERNAME|school SCHOOL...
     *                                                 the other parent's zone or the school controls the access
     *   student GUARDIAN-EMAIL COUNTRY FIRST LAST SCHOOL...
     *   verification-code CODE                        codes of new accounts and renewals
     *   subscription USERNAME STATUS [DAYS-LEFT]      ACTIVE, CANCELLED, SUSPENDED, PENDING
     *   feature USERNAME FEATURE on|off               SNAPSHOTS, BIOMETRICS
     *   block HOST | allow HOST | unblock HOST | safe-search on|off
     *   box behind|away
     *   dns NAME IPV4
     *   privileged-app PACKAGE NAME...
     *   device-feature MDM-ID disallowAllApps|Camera|PermitNewApps on|off   (on: the feature is allowed)
     *   safe-ssid MDM-ID SSID | ssid-exception MDM-ID SSID                  the device's trusted networks
     *   bedtime PARENT-USERNAME CHILD-FIRST-NAME HH:MM                      the child's usual sleep time
     */
    public synchronized String seed(String line) {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) return null;
        String[] a = t.split("\\s+");
        String cmd = a[0].toLowerCase(Locale.ROOT);
        try {
            switch (cmd) {
                case "account":
                    return "account " + backend.seedAccount(a[1], a[2], a[3], a[4]).id;
                case "pending-account":
                    return "pending-account " + backend.seedPendingAccount(a[1], a[2], a[3], a[4]).id;
                case "child":
                    return "child " + backend.seedChild(a[1], a[2], a[3], a.length > 4 ? a[4] : null).id;
                case "legacy-enrolment": {
                    Backend.Device d = backend.seedLegacyEnrolment(a[1], a[2], Integer.parseInt(a[3]));
                    return "legacy-enrolment mdmId=" + d.mdmId + " uuid=" + d.id + " authToken=" + d.legacyAuthToken;
                }
                case "device": {
                    List<String> words = new ArrayList<>(Arrays.asList(a).subList(3, a.length));
                    String type = option(words, "type"), borrower = option(words, "borrower"), until = option(words, "until");
                    Backend.Device d = backend.seedDevice(a[1], a[2], String.join(" ", words));
                    d.type = "ANDROID";
                    if (type != null && !type.equalsIgnoreCase(d.type)) {
                        // a device without the app, seen on the home network: its type may change
                        d.type = type.toUpperCase(Locale.ROOT);
                        d.token = null;
                        d.mobileZoneRemoved = true;
                    }
                    if (borrower != null) {
                        d.borrowerId = backend.memberNamed(a[1], borrower).id;
                        java.time.ZonedDateTime end = java.time.ZonedDateTime.now().with(java.time.LocalTime.parse(until));
                        d.borrowEnd = (end.isAfter(java.time.ZonedDateTime.now()) ? end : end.plusDays(1)).toInstant();
                    }
                    return "device " + d.id;
                }
                case "guest":
                    return "guest " + backend.seedGuest(a[1], a[2], a[3]).id;
                case "fix": {
                    String name = String.join(" ", Arrays.copyOfRange(a, 2, a.length - 3));
                    Backend.Device d = null;
                    for (Backend.Device c : backend.devicesOf(backend.findByUsername(a[1]).zoneId)) if (c.name.equals(name)) d = c;
                    backend.seedLocation(d, Double.parseDouble(a[a.length - 3]), Double.parseDouble(a[a.length - 2]), 20,
                        java.time.Instant.now().minus(Long.parseLong(a[a.length - 1]), java.time.temporal.ChronoUnit.MINUTES));
                    return "fix " + name;
                }
                case "todo": {
                    List<String> words = new ArrayList<>(Arrays.asList(a).subList(3, a.length));
                    String type = a[2].toUpperCase(Locale.ROOT), member = option(words, "member"), device = option(words, "device"), url = option(words, "url");
                    return "todo " + backend.seedNotification(a[1], type, String.join(" ", words),
                        backend.todoDetails(a[1], type, member, device == null ? null : device.replace('_', ' '), url)).uuid;
                }
                case "shared-parent":
                    backend.memberNamed(a[1], a[2]).sharedZoneIds.add(backend.findByUsername(a[3]).zoneId);
                    return "shared-parent " + a[2] + " " + a[3];
                case "managed-by": {
                    Backend.User child = backend.memberNamed(a[1], a[2]);
                    if (a[3].equalsIgnoreCase("school")) child.schoolManagedBy = String.join(" ", Arrays.copyOfRange(a, 4, a.length));
                    else child.activeZoneId = backend.findByUsername(a[3]).zoneId;
                    return "managed-by " + a[2] + " " + a[3];
                }
                case "student":
                    return "student " + backend.seedStudent(a[1], a[2], a[3], a[4], String.join(" ", Arrays.copyOfRange(a, 5, a.length))).id;
                case "verification-code":
                    backend.fixedVerificationCode = a[1];
                    return "verification-code " + a[1];
                case "subscription": {
                    Backend.User u = backend.findByUsername(a[1]);
                    Backend.Zone z = backend.zones.get(u.zoneId);
                    z.subscriptionStatus = a[2].toUpperCase(Locale.ROOT);
                    if (a.length > 3) z.subscriptionExpiry = java.time.Instant.now().plus(Long.parseLong(a[3]), java.time.temporal.ChronoUnit.DAYS);
                    return "subscription " + z.subscriptionStatus + " until " + z.subscriptionExpiry;
                }
                case "feature": {
                    Backend.User u = backend.findByUsername(a[1]);
                    backend.zones.get(u.zoneId).features.put(a[2].toUpperCase(Locale.ROOT), "on".equalsIgnoreCase(a[3]));
                    return "feature " + a[2] + " " + a[3];
                }
                case "block":
                    policy.block(a[1]);
                    return "block " + a[1];
                case "allow":
                    policy.allow(a[1]);
                    return "allow " + a[1];
                case "unblock":
                    policy.clear(a[1]);
                    return "unblock " + a[1];
                case "safe-search":
                    policy.setSafeSearch("on".equalsIgnoreCase(a[1]));
                    return "safe-search " + a[1];
                case "box":
                    setBehindBox("behind".equalsIgnoreCase(a[1]));
                    return "box " + a[1];
                case "dns":
                    if (dns == null) throw new IllegalStateException("no DNS stand-in running");
                    dns.put(a[1], a[2]);
                    return "dns " + a[1] + " " + a[2];
                case "device-feature":
                    mdm.state(Integer.parseInt(a[1])).features.put("DeviceFeature_" + a[2], "on".equalsIgnoreCase(a[3]));
                    return "device-feature " + a[1] + " " + a[2] + " " + a[3];
                case "safe-ssid":
                    mdm.state(Integer.parseInt(a[1])).safeSsids.add(a[2]);
                    return "safe-ssid " + a[1] + " " + a[2];
                case "ssid-exception":
                    mdm.state(Integer.parseInt(a[1])).ssidExceptions.add(a[2]);
                    return "ssid-exception " + a[1] + " " + a[2];
                case "bedtime": {
                    Backend.User parent = backend.findByUsername(a[1]);
                    for (Backend.User u : backend.users.values()) {
                        if (parent.zoneId.equals(u.zoneId) && a[2].equals(u.firstName)) u.usualSleepTime = a[3];
                    }
                    return "bedtime " + a[2] + " " + a[3];
                }
                case "privileged-app":
                    mdm.privilegedApps.put(a[1], String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                    return "privileged-app " + a[1];
                default:
                    throw new IllegalArgumentException("unknown seed command " + cmd);
            }
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            throw new IllegalArgumentException("bad seed line: " + t, e);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad seed line: " + t, e);
        }
    }

    /** Takes the KEY=VALUE word with this key out of a seed line's words: its value, or null. */
    private static String option(List<String> words, String key) {
        for (int i = 0; i < words.size(); i++) if (words.get(i).startsWith(key + "=")) return words.remove(i).substring(key.length() + 1);
        return null;
    }

    /** Applies every line of a seed file. */
    public void seedFile(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String result = seed(line);
            if (result != null) log(result);
        }
    }

    /** java stubs.server.StandInServer [port [seed-file]]: runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StandInServer s = start(port);
        if (args.length > 1) s.seedFile(args[1]);
        s.log("listening on " + s.baseUrl());
        s.log("point the app at it with: " + s.systemPropertyOptions());
        Thread.currentThread().join();
    }
}
