/*
 * Stand-in server (stubs/server, not part of the app): one request as the stand-in's handlers read it,
 * and the answers they give. See StandInServer.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

final class Req {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final String method;
    /** Path below the server part that routed it, without leading slash, e.g. "auth/v1/token". */
    final String path;
    final HttpUrl url;
    final String body;
    final RecordedRequest raw;
    /** Values of {name} segments after a successful {@link #is}. */
    final Map<String, String> vars = new LinkedHashMap<>();

    Req(RecordedRequest raw, String path) {
        this.raw = raw;
        this.method = raw.getMethod();
        this.path = path;
        this.url = raw.getRequestUrl();
        this.body = raw.getBody().clone().readUtf8();
    }

    /** True when the method and the path match; a pattern segment {x} takes any one segment into vars. */
    boolean is(String method, String pattern) {
        if (!this.method.equals(method)) return false;
        String[] p = pattern.split("/");
        String[] s = path.split("/", -1);
        if (p.length != s.length) return false;
        Map<String, String> found = new LinkedHashMap<>();
        for (int i = 0; i < p.length; i++) {
            if (p[i].startsWith("{") && p[i].endsWith("}")) {
                if (s[i].isEmpty()) return false;
                found.put(p[i].substring(1, p[i].length() - 1), decode(s[i]));
            } else if (!p[i].equals(s[i])) {
                return false;
            }
        }
        vars.clear();
        vars.putAll(found);
        return true;
    }

    String var(String name) {
        return vars.get(name);
    }

    String query(String name) {
        return url.queryParameter(name);
    }

    boolean queryFlag(String name) {
        return "true".equalsIgnoreCase(query(name));
    }

    String header(String name) {
        return raw.getHeader(name);
    }

    /** The JSON body as an object (an empty object when there is none). */
    JsonObject json() {
        if (body == null || body.trim().isEmpty()) return new JsonObject();
        JsonElement e = JsonParser.parseString(body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    JsonElement jsonElement() {
        if (body == null || body.trim().isEmpty()) return JsonNull.INSTANCE;
        return JsonParser.parseString(body);
    }

    /** Fields of an application/x-www-form-urlencoded body. */
    Map<String, String> form() {
        Map<String, String> fields = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) return fields;
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) fields.put(decode(pair), "");
            else fields.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return fields;
    }

    /** "user:secret" from an Authorization: Basic header, or null. */
    String basicCredentials() {
        String h = header("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        try {
            return new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The token of an Authorization header of the given type ("Bearer", "Device-Bearer"), or null. */
    String token(String type) {
        String h = header("Authorization");
        if (h == null || !h.startsWith(type + " ")) return null;
        return h.substring(type.length() + 1).trim();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String str(JsonObject o, String name) {
        if (o == null || !o.has(name) || o.get(name).isJsonNull()) return null;
        JsonElement e = o.get(name);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String name) {
        if (o == null || !o.has(name) || !o.get(name).isJsonObject()) return null;
        return o.getAsJsonObject(name);
    }

    static Boolean bool(JsonObject o, String name) {
        if (o == null || !o.has(name) || o.get(name).isJsonNull()) return null;
        return o.get(name).getAsBoolean();
    }

    // Answers

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(body instanceof String ? (String) body : GSON.toJson(body));
    }

    static MockResponse ok(Object body) {
        return json(200, body);
    }

    static MockResponse empty(int code) {
        return new MockResponse().setResponseCode(code);
    }

    static MockResponse text(int code, String contentType, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", contentType).setBody(body);
    }

    /** An error in the shape ErrorConverter/FzApiHelper read: {"message": ...}. */
    static MockResponse error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return json(code, o);
    }

    /** An OAuth error: {"error": ..., "error_description": ...}. */
    static MockResponse oauthError(int code, String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return json(code, o);
    }

    static JsonObject name(String first, String last) {
        JsonObject n = new JsonObject();
        n.addProperty("firstName", first);
        n.addProperty("lastName", last);
        return n;
    }

    static <T> T firstOrNull(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
