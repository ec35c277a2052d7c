/*
 * Stand-in server (stubs/server, not part of the app): the filtering policy (verdict) server that
 * com/branetro/fc/filter/Filter.java asks under BuildConfig.POLICY_SERVER_URL, and the block page its
 * verdicts redirect to. Rules: a host is blocked or allowed (subdomains follow their domain); safe
 * search is enforced or not. Each rule change makes a new filter id, which the app learns through
 * policy/updates (evict) and the cookie of the next verdict.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;

public final class Policy {

    /** One verdict the server gave, for tests to read back. */
    public static final class Query {
        public final String targetUrl;
        public final String macAddress;
        public final String cookie;
        public final boolean allowed;

        Query(String targetUrl, String macAddress, String cookie, boolean allowed) {
            this.targetUrl = targetUrl;
            this.macAddress = macAddress;
            this.cookie = cookie;
            this.allowed = allowed;
        }
    }

    private final StandInServer server;
    /** host -> blocked; a rule on a domain covers its subdomains, the most specific rule wins. */
    private final Map<String, Boolean> hostRules = new LinkedHashMap<>();
    /** Hosts of the safe-search verdict aliases (vsalias of /safe-search-hosts.json, or added). */
    private final Set<String> safeSearchAliases = new LinkedHashSet<>();
    private boolean safeSearch;
    private int filterId = 1;
    /** Verdict lifetime the server hands out, seconds. */
    public int ttlSeconds = 30;
    private final List<Query> queries = new ArrayList<>();

    Policy(StandInServer server) {
        this.server = server;
        loadSafeSearchAliases();
    }

    private void loadSafeSearchAliases() {
        InputStream in = Policy.class.getResourceAsStream("/safe-search-hosts.json");
        if (in == null) return;
        JsonObject o = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        JsonElement maps = o == null ? null : o.get("hostmaps");
        if (maps == null || !maps.isJsonArray()) return;
        for (JsonElement m : maps.getAsJsonArray()) {
            String alias = Req.str(m.getAsJsonObject(), "vsalias");
            if (alias != null && !alias.isEmpty()) safeSearchAliases.add(hostOf(alias));
        }
    }

    // Rules (the Java API tests call; the admin path and seed file call the same)

    public synchronized void block(String host) {
        hostRules.put(normalise(host), true);
        filterId++;
    }

    public synchronized void allow(String host) {
        hostRules.put(normalise(host), false);
        filterId++;
    }

    /** Drops the rule on this host (its domain's rule, or allow, applies again). */
    public synchronized void clear(String host) {
        hostRules.remove(normalise(host));
        filterId++;
    }

    public synchronized void setSafeSearch(boolean enforced) {
        safeSearch = enforced;
        filterId++;
    }

    public synchronized boolean isSafeSearch() {
        return safeSearch;
    }

    /** Another safe-search verdict alias (a host, or a URL as in vsalias). */
    public synchronized void addSafeSearchAlias(String alias) {
        safeSearchAliases.add(hostOf(alias));
    }

    public synchronized int filterId() {
        return filterId;
    }

    public synchronized List<Query> queries() {
        return new ArrayList<>(queries);
    }

    /** The verdict for a target URL as the app sends it (http://host, https://host:port, tcp://ip:port, udp://ip:port, or an alias). */
    public synchronized boolean isAllowed(String targetUrl) {
        String host = hostOf(targetUrl);
        if (host == null) return true;
        if (safeSearchAliases.contains(host)) return !safeSearch;
        for (String h = host; h != null; h = parent(h)) {
            Boolean blocked = hostRules.get(h);
            if (blocked != null) return !blocked;
        }
        return true;
    }

    private static String parent(String host) {
        int i = host.indexOf('.');
        return i < 0 || i == host.length() - 1 ? null : host.substring(i + 1);
    }

    private static String normalise(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }

    /** The host of a target: a URL's host, or the text before the first ':' or '/' of a bare "host:port/". */
    static String hostOf(String target) {
        if (target == null || target.isEmpty()) return null;
        try {
            URI u = URI.create(target);
            if (u.getHost() != null) return normalise(u.getHost());
        } catch (IllegalArgumentException e) {
            // not a URI: read it as host[:port][/...]
        }
        String t = target;
        int scheme = t.indexOf("://");
        if (scheme >= 0) t = t.substring(scheme + 3);
        int end = t.length();
        for (char c : new char[]{':', '/', '?'}) {
            int i = t.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        return end == 0 ? null : normalise(t.substring(0, end));
    }

    // HTTP

    synchronized MockResponse handle(Req r) {
        if (r.is("GET", "policy")) return verdict(r);
        if (r.is("GET", "policy/updates")) return updates(r);
        return Req.text(404, "text/plain", "");
    }

    /** GET {policy}/policy?requestDate&targetUrl&macAddress&cookie: "key:value;..." as Filter.getVerdictResult reads it. */
    private MockResponse verdict(Req r) {
        String target = r.query("targetUrl");
        String mac = r.query("macAddress");
        if (target == null || target.isEmpty() || mac == null || mac.isEmpty() || r.query("requestDate") == null) {
            return Req.text(400, "text/plain", "");
        }
        boolean allowed = isAllowed(target);
        queries.add(new Query(target, mac, r.query("cookie"), allowed));
        String cookie = URLEncoder.encode(filterId + "@" + mac, StandardCharsets.UTF_8);
        String redirect = server.blockPageUrl() + "?url=" + URLEncoder.encode(target, StandardCharsets.UTF_8);
        String body = "cookie:" + cookie + ";filterId:" + filterId + ";verdict:" + allowed + ";ttl:" + ttlSeconds + ";redirectUrl:" + redirect;
        return Req.text(200, "text/plain", body);
    }

    /** GET {policy}/policy/updates?requestDate&filterIds=a,b: "id:1" for each stale id (evict), "id:0" for the current one. */
    private MockResponse updates(Req r) {
        String ids = r.query("filterIds");
        if (ids == null || ids.isEmpty()) return Req.text(400, "text/plain", "");
        StringBuilder b = new StringBuilder();
        for (String id : ids.split(",")) {
            if (b.length() > 0) b.append(';');
            b.append(id.trim()).append(':').append(String.valueOf(filterId).equals(id.trim()) ? '0' : '1');
        }
        return Req.text(200, "text/plain", b.toString());
    }

    /** The page a blocked http request is redirected to. */
    MockResponse blockPage(Req r) {
        String url = r.query("url");
        String host = hostOf(url);
        boolean blocked;
        synchronized (this) {
            blocked = url != null && !isAllowed(url);
        }
        String html = "<html><head><title>Blocked</title></head><body><h1>"
            + (blocked ? "This site is blocked" : "This site is allowed") + "</h1><p>" + escape(host == null ? "" : host) + "</p></body></html>";
        return Req.text(blocked ? 200 : 404, "text/html; charset=utf-8", html);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    synchronized JsonObject rulesJson() {
        JsonObject o = new JsonObject();
        JsonObject rules = new JsonObject();
        for (Map.Entry<String, Boolean> e : hostRules.entrySet()) rules.addProperty(e.getKey(), e.getValue() ? "block" : "allow");
        o.add("hosts", rules);
        o.addProperty("safeSearch", safeSearch);
        JsonArray aliases = new JsonArray();
        for (String a : safeSearchAliases) aliases.add(a);
        o.add("safeSearchAliases", aliases);
        o.addProperty("filterId", filterId);
        return o;
    }
}
