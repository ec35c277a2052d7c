/*
 * Decides whether a destination URI may be loaded, and which safe-search host to use, by checking
 * a verdict cache, then a whitelist, then a policy server over HTTP. `_query` answers from the
 * cache or whitelist at once. On a miss it returns null, and `asyncVerdictServerQuery` fetches the
 * verdict on the executor. Concurrent requests for one URI share a single `PendingVerdict`, and
 * the result is cached before waiting observers are told. The server's cookie is shared state: a
 * new cookie, or a filter-id eviction found by the periodic `FilterIdChecker`, clears the cache,
 * re-primes safe-search aliases and notifies filter-change observers. Server or parse failures
 * produce a short-lived allow verdict.
 */
package com.branetro.fc.filter;

import com.branetro.fc.FcLog;
import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.ProtectedSocketFactory;
import com.branetro.fc.core.Trimmable;
import com.branetro.fc.core.WhiteList;
import com.branetro.fc.util.Observers;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;

public class Filter implements Trimmable
{
    private final static String TAG = Filter.class.getSimpleName();

    /**
     * Lifetime of the fallback allow verdict used when the server reply is missing or unusable, so
     * that URL is asked for again after 5 seconds.
     */
    private static final Pair<Long,TimeUnit> TemporaryAllowDuration = Pair.with(5L, TimeUnit.SECONDS);
    /**
     * Whitelisted URLs are cached as allowed for one day without asking the server.
     */
    private static final Pair<Long,TimeUnit> WhitelistAllowDuration = Pair.with(1L, TimeUnit.DAYS);
    private static final Pair<Long,TimeUnit> ConnectionPoolKeepAlive = Pair.with(30L, TimeUnit.SECONDS);
    /**
     * Delay between runs of the cache's own `run()`, which the constructor schedules as a
     * repeating task.
     */
    private static final Pair<Long,TimeUnit> CacheCleaningInterval = Pair.with(5L, TimeUnit.SECONDS);
    private static final Pair<Long,TimeUnit> FilterIdCheckInterval = Pair.with(30L, TimeUnit.SECONDS);

    private final FilterClientService.Config config;
    private final Cache cache;
    private final OkHttpClient client;
    private final WhiteList whiteList;
    private final ScheduledExecutorService executorService;
    private final SafeSearchHostMappings safeSearchHosts;
    private final FilterIdChecker filterIdChecker;
    private final Observers<FilterChangeObserver> filterChangedObservers= new Observers<>();

    /**
     * Cookie from the latest accepted verdict reply, sent with every verdict query. Null means no
     * filter is known yet, and it makes the next verdict reply count as a change that clears the
     * cache.
     */
    private Cookie cookie;

    /**
     * In-flight server lookups keyed by URI, guarded by synchronizing on this map, so one HTTP
     * request serves every observer waiting on the same URI.
     */
    private final Map<URI,PendingVerdict> pendingRequests= new LinkedHashMap<>();


    public Filter(FilterClientService.Config config, ScheduledExecutorService scheduledConcurrentExecutor, WhiteList whiteList, ProtectedSocketFactory protectedSocketFactory)
    {
        // Keeps at most 4 idle connections to the policy server, each for up to 30 seconds.
        ConnectionPool connectionPool= new ConnectionPool(4, ConnectionPoolKeepAlive.getValue0(), ConnectionPoolKeepAlive.getValue1());

        // All policy-server traffic uses the plain and TLS sockets, and the trust manager,
        // supplied by `protectedSocketFactory`.
        client= new OkHttpClient.Builder()
                .socketFactory(protectedSocketFactory.socketFactory())
                .sslSocketFactory(protectedSocketFactory.sslSocketFactory(), protectedSocketFactory.trustManager())
                .connectionPool(connectionPool)
                .build();

        this.config= config;
        this.executorService = scheduledConcurrentExecutor;
        this.whiteList = whiteList;
        this.cache = new Cache();
        this.filterIdChecker = new FilterIdChecker();

        // The interval value serves as both initial delay and repeat delay, so cache cleaning
        // first runs at 5 s and then 5 s after each run ends. The filter-id check follows the same
        // pattern every 30 s.
        scheduledConcurrentExecutor.scheduleWithFixedDelay(cache, CacheCleaningInterval.getValue0(), CacheCleaningInterval.getValue0(), CacheCleaningInterval.getValue1());
        scheduledConcurrentExecutor.scheduleWithFixedDelay(filterIdChecker, FilterIdCheckInterval.getValue0(), FilterIdCheckInterval.getValue0(), FilterIdCheckInterval.getValue1());

        // Only `@Expose` fields are filled from JSON, so the lookup map in
        // `SafeSearchHostMappings` is left to `init()`.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        InputStreamReader safeSearchReader = new InputStreamReader(Filter.class.getResourceAsStream("/safe-search-hosts.json"));
        try
        {
            safeSearchHosts = gson.fromJson(safeSearchReader, SafeSearchHostMappings.class);
        }
        finally
        {
            try
            {
                safeSearchReader.close();
            }
            catch (IOException e)
            {
                FcLog.e().log(TAG, e, "Failed to close safe-search hosts resource");
            }
        }
        // Must run before any `get` or `getAll`, because lookups use the map `init()` builds from
        // the deserialized list.
        safeSearchHosts.init();

        // Runs last because the priming task reads `safeSearchHosts`, which is only assigned
        // above.
        primeSafeSearch();
    }


    /**
     * Returns null instead of throwing when the server URL, target or MAC is missing or the time
     * is not positive. Otherwise it appends the path segment "policy" and the query parameters
     * `requestDate`, `targetUrl` (normalized), `macAddress` and `cookie`, which is an empty string
     * when there is no cookie yet.
     */
    public static String buildVerdictUrl(HttpUrl policyServerUrl, final String macAddress, final Cookie cookie, final URI url, long requestTimeMillis)
    {
        if (policyServerUrl == null)
        {
            FcLog.e().log(TAG, "Cannot build verdict URL; server URL is null");
            return null;
        }

        if (url == null)
        {
            FcLog.e().log(TAG, "Cannot build verdict URL; target URL is null");
            return null;
        }

        if (requestTimeMillis <= 0)
        {
            FcLog.e().log(TAG, "Cannot build verdict URL; request time is invalid");
            return null;
        }

        if (macAddress == null || macAddress.isEmpty())
        {
            FcLog.e().log(TAG, "Cannot build verdict URL; MAC address is invalid");
            return null;
        }

        String fixedTargetUrl= prepareTargetUrl(url);

        HttpUrl.Builder builder = policyServerUrl.newBuilder();
        builder.addPathSegment("policy");
        builder.addQueryParameter("requestDate", Long.toString(requestTimeMillis));
        builder.addQueryParameter("targetUrl", fixedTargetUrl);
        builder.addQueryParameter("macAddress", macAddress);
        builder.addQueryParameter("cookie", (cookie==null ? "" : cookie.toString()));

        return builder.build().toString();
    }


    private static String prepareTargetUrl(URI url)
    {
        // remove any trailing slash
        String fixedTargetUrl= StringUtils.removeEnd(url.toString(), "/");

        // drop the default port for HTTP & HTTPS
        if (url.getScheme().equals("http") && url.getPort() == 80) fixedTargetUrl= StringUtils.removeEnd(fixedTargetUrl, ":80");
        else if (url.getScheme().equals("https") && url.getPort() == 443) fixedTargetUrl= StringUtils.removeEnd(fixedTargetUrl, ":443");

        return fixedTargetUrl;
    }


    /**
     * Builds the filter-update query: the path segments "policy/updates" plus `requestDate` and
     * the comma-separated `filterIds`.
     */
    private static String buildUpdateUrl(HttpUrl policyServerUrl, final String filterIdsCsv, final String macAddress, long requestDate)
    {
        return policyServerUrl.newBuilder()
                .addPathSegment("policy")
                .addPathSegment("updates")
                .addQueryParameter("requestDate", Long.toString(requestDate))
                .addQueryParameter("filterIds", filterIdsCsv)
                .build().toString();
    }


    /**
     * Returns null when the body is null or lacks a non-empty cookie or filterId, and the caller
     * turns null into a temporary allow. TTL defaults to 30 seconds. Example:
     * "cookie:c;filterId:7;verdict:FALSE;ttl:60" yields a block for filter 7 expiring in 60 s. A
     * non-numeric ttl or filterId throws out of here, and `asyncVerdictServerQuery` catches it as
     * a temporary allow.
     */
    public static VerdictResponse getVerdictResult(final String responseContent, URI destinationUrl)
    {
        if (responseContent == null)
        {
            FcLog.e().log(TAG, "HTTP response is null!");
            return null;
        }

        Map<String,String> responseMap= parseVerdictServerResponse(responseContent);
        String cookieAsString= responseMap.get("cookie");
        String filterIdAsString= responseMap.get("filterId");

        if (cookieAsString == null || cookieAsString.isEmpty())
        {
            return null;
        }

        if (filterIdAsString == null || filterIdAsString.isEmpty())
        {
            return null;
        }

        // parse TTL field, or default to 30
        int ttl= 30;
        if (responseMap.containsKey("ttl") && responseMap.get("ttl") != null && !responseMap.get("ttl").isEmpty())
        {
            ttl= Integer.parseInt(responseMap.get("ttl"));
        }

        boolean isAllowed= true;
        if (responseMap.containsKey("verdict"))
        {
            // Only the text "false", in any case, blocks; a missing key or any other value such as
            // "0" allows.
            isAllowed= !responseMap.get("verdict").toLowerCase().equals("false");
        }

        String redirectUrl= responseMap.get("redirectUrl");

        try
        {
            // `HttpUrl.parse` returns null for text it cannot read as an http or https URL, so an
            // unparseable `redirectUrl` leaves the redirect unset.
            Verdict result= new Verdict()
                            .destinationUrl(destinationUrl)
                            .allowed(isAllowed)
                            .setRedirectUrl( HttpUrl.parse(redirectUrl) )
                            .setTimeToLive(new Pair<>((long) ttl, TimeUnit.SECONDS))
                            .setFilterId(Integer.valueOf(filterIdAsString));

            // A decoding failure raises `UnsupportedEncodingException`, caught below, and the
            // whole result becomes null.
            Cookie cookie= Cookie.decode(cookieAsString);
            return new VerdictResponse(result, cookie);
        }
        catch (UnsupportedEncodingException e)
        {
            FcLog.e().log(TAG, e, "Exception while composing query result");
            return null;
        }
    }



    /**
     * Each ";" segment is split at its first ":", so values may contain colons. Segments with no
     * ":" or an empty key are dropped, and a later duplicate key overwrites an earlier one.
     * Example: "a:b:c;x;:y" gives {a="b:c"}.
     */
    private static Map<String,String> parseVerdictServerResponse(final String responseContent)
    {
        Map<String,String> responseMap= new HashMap<>();

        // response is a list of semicolon-separated "key:value" pairs
        for(String pair : responseContent.split(";"))
        {
            int index= pair.indexOf(":");
            if (index > 0) responseMap.put(pair.substring(0, index), pair.substring(index + 1));
        }

        return responseMap;
    }



    /**
     * Returns the body only for a 2xx response. Any other status, or any exception, including one
     * from a null URL, yields null. Try-with-resources closes the response on every path.
     */
    private static String getHttpResponse(OkHttpClient client, String url)
    {
        try
        {
            Request request = new Request.Builder().url(url).build();
            try (Response response = client.newCall(request).execute())
            {
                if (response.isSuccessful())
                {
                    String responseString= response.body().string();

                    return responseString;
                }
            }
        }
        catch(Exception e)
        {
            FcLog.e().log(TAG, "Exception raised in getHttpResponse() " + e.getMessage());
        }

        return null;
    }



    /**
     * Called after a verdict reply brings a new cookie and after the filter-id check evicts
     * filters. The error paths of that check reset state without calling it.
     */
    public interface FilterChangeObserver
    {
        public void onFilterChanged();
    }


    public void addObserver(FilterChangeObserver taskFinishedObserver)
    {
        filterChangedObservers.addObserver(taskFinishedObserver);
    }


    public interface Statistics
    {
        long getQueryCount();
        long getHits();
        long getMisses();
        int getCacheSize();
    }


    /**
     * The four values are read one after another and frozen in the returned object, so later cache
     * activity does not change it.
     */
    public Statistics getStatistics()
    {
        final long hits = cache.getHits();
        final long misses = cache.getMisses();
        final long queryCount = cache.getQueryCount();
        final int size = cache.size();

        return new Statistics()
        {
            @Override
            public long getQueryCount()
            {
                return queryCount;
            }


            @Override
            public long getHits()
            {
                return hits;
            }


            @Override
            public long getMisses()
            {
                return misses;
            }


            @Override
            public int getCacheSize()
            {
                return size;
            }
        };
    }


    /**
     * Returns the cached or whitelisted verdict, or null while a background lookup starts. Callers
     * that need the eventual answer should use the observer overload.
     */
    public Verdict query(final URI destinationUrl)
    {
        return _query(destinationUrl, null);
    }

    /**
     * `URI.create` throws `IllegalArgumentException` for a malformed string.
     */
    public Verdict query(final String destinationUrl)
    {
        return _query(URI.create(destinationUrl), null);
    }

    public void query(final URI destinationUrl, VerdictObserver verdictObserver)
    {
        _query(destinationUrl, verdictObserver);
    }


    /**
     * The whitelist is consulted only on a cache miss, and its allow is cached. A known verdict
     * reaches the observer synchronously on the caller's thread. Otherwise it arrives later on an
     * executor thread.
     */
    private Verdict _query(final URI destinationUrl, VerdictObserver verdictObserver)
    {
        Verdict verdict= cache.get(destinationUrl);
        if (verdict == null && whiteList.isInWhiteList(destinationUrl))
        {
            verdict = new Verdict().destinationUrl(destinationUrl).allowed(true).setTimeToLive(WhitelistAllowDuration);
            cache.put(destinationUrl, verdict);
        }

        if (verdict == null)
        {
            asyncVerdictServerQuery(destinationUrl, verdictObserver);
        }
        else
        {
            if (verdictObserver != null) verdictObserver.onVerdict(verdictObserver, verdict);
        }

        return verdict;
    }


    private void asyncVerdictServerQuery(final URI destinationUrl, final VerdictObserver verdictObserver)
    {
        // Lookup and insert happen under one lock, so only the first caller for a URI schedules a
        // request; later callers just join its observer list.
        synchronized (pendingRequests)
        {
            PendingVerdict pendingRequest = pendingRequests.get(destinationUrl);
            if (pendingRequest != null)
            {
                pendingRequest.addObserver(verdictObserver);
                return;
            }

            pendingRequest = new PendingVerdict(destinationUrl, verdictObserver);
            pendingRequests.put(destinationUrl, pendingRequest);
        }

        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                long time= System.currentTimeMillis();
                Verdict verdict;

                try
                {
                    // Reads the cookie as it stands now. If `buildVerdictUrl` returns null,
                    // `getHttpResponse` fails building the request and returns null, which ends as
                    // a temporary allow.
                    String url = buildVerdictUrl(config.getPolicyServerUrl(), config.getMacAddress(), cookie, destinationUrl, System.currentTimeMillis());
                    String httpResponse = getHttpResponse(client, url);
                    VerdictResponse verdictResponse = getVerdictResult(httpResponse, destinationUrl);
                    if (verdictResponse == null)
                    {
                        FcLog.e().log(TAG, "Error getting verdict; defaulting to allow:" + destinationUrl);
                        verdict= new Verdict().destinationUrl(destinationUrl).allowed(true).setTimeToLive(TemporaryAllowDuration);
                    }
                    else
                    {
                        verdict= verdictResponse.getVerdict();

                        // no cookie yet, or cookie has changed: clear the entire cache
                        if (cookie == null || (verdictResponse.getCookie() != null && !verdictResponse.getCookie().equals(cookie)))
                        {
                            FcLog.i().log(TAG, "Cookie has changed: " + verdictResponse.getCookie().toString());

                            cookie = verdictResponse.getCookie();
                            // The cache is cleared before priming, so the alias queries miss and
                            // fetch fresh verdicts under the new cookie.
                            cache.clear();
                            primeSafeSearch();
                            filterChangedObservers.notifyObservers(new Observers.ObservableNotifier<FilterChangeObserver>()
                            {
                                @Override
                                public void notifyObserver(FilterChangeObserver taskFinishedObserver)
                                {
                                    taskFinishedObserver.onFilterChanged();
                                }
                            });
                        }
                    }
                }
                catch(Exception e)
                {
                    FcLog.e().log(TAG, e, "Exception while getting verdict from policy server, defaulting to allow");
                    verdict= new Verdict().destinationUrl(destinationUrl).allowed(true).setTimeToLive(TemporaryAllowDuration);
                }

                // Caching before removing the pending entry means a caller arriving in between
                // finds the cached verdict instead of starting a duplicate request.
                cache.put(destinationUrl, verdict);
                synchronized (pendingRequests)
                {
                    PendingVerdict pendingVerdict= pendingRequests.remove(destinationUrl);
                    if (pendingVerdict != null)
                    {
                        FcLog.i().log(TAG, "Verdict allowed = %s [%s], %d observers, took %d ms",
                                Boolean.toString(verdict.isAllowed()), destinationUrl, pendingVerdict.observerCount(), System.currentTimeMillis() - time);
                        // Callbacks run while `pendingRequests` is locked, so a slow observer
                        // delays other threads entering `asyncVerdictServerQuery`.
                        pendingVerdict.notify(verdict);
                    }
                }
            }
        });
    }


    /**
     * Given the host name from a HTTP request, this method will determine if the host is one for which safe search
     * mapping is required, and, if so, what the safe search host should be.
     *
     * @param requestedHostName host name requested for sake test
     * @return null indicating no mapping is required, or the host safe search host name to be used
     */
    public String safeSearch(String requestedHostName)
    {
        // Host names are matched exactly against the alias keys. The alias's own verdict decides
        // enforcement: an unknown verdict starts a lookup and leaves safe search off for this
        // call, and later calls hit the cache.
        SafeSearchHostMapping mapping= safeSearchHosts.get(requestedHostName);
        if (mapping != null)
        {
            // safe search is enforced when the verdict for the mapping's verdict server alias is a block
            Verdict verdict= query(prepareTargetUrl(mapping.getVerdictServerAlias()));

            FcLog.v().log(TAG, "mapping safe-search host [%s] to vs alias [%s], redirect to [%s]", requestedHostName, mapping.getVerdictServerAlias().toASCIIString(), mapping.getHost());

            if (verdict == null || verdict.isAllowed())
            {
                FcLog.i().log(TAG, "Verdict for safe-search has not been determined for [%s]; defaulting to disabled", requestedHostName);
            }
            else
            {
                FcLog.v().log(TAG, "safe-search is enabled for host [%s] to vs alias [%s], redirect to [%s]", requestedHostName, mapping.getVerdictServerAlias().toASCIIString(), mapping.getHost());
                return mapping.getHost();
            }
        }

        return null;
    }


    /**
     * Does not clear the cache itself. It runs `FilterIdChecker` now, which clears only when the
     * server reports an eviction or the check fails.
     */
    public void invalidateCache()
    {
        FcLog.i().log(TAG, "Application indicates cache should be invalidated.");
        executorService.submit(filterIdChecker);
    }


    /**
     * The lookup map's values hold one mapping per alias key, so the same mapping can appear
     * several times. The set collapses duplicate verdict-server aliases, so each is queried once.
     * Results land in the cache, ready for `safeSearch`.
     */
    private void primeSafeSearch()
    {
        try
        {
            executorService.submit(new Runnable()
            {
                @Override
                public void run()
                {
                    Set<URI> aliases = new HashSet<>();
                    for (SafeSearchHostMapping hostMapping : safeSearchHosts.getAll())
                    {
                        aliases.add(hostMapping.getVerdictServerAlias());
                    }


                    for (URI alias : aliases)
                    {
                        FcLog.i().log(TAG, "Priming safe-search result for %s", alias.toASCIIString());
                        // No observer is needed; the point is to fill the cache.
                        query(prepareTargetUrl(alias));
                    }
                }
            });
        }
        catch(RejectedExecutionException e) // thrown when the executor has been shut down
        {
            FcLog.e().log(TAG, e, "Failed to submit prime safe search task");
        }
    }


    /**
     * Expects a reply like "7:1;9:0", where a flag starting with '1' marks that filter id for
     * eviction. This example gives [7] and a full reset with notification. A null reply or any
     * exception, such as an empty segment failing `charAt(0)`, resets the cookie and cache and
     * re-primes without notifying observers.
     */
    private final class FilterIdChecker implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Nothing to check until a verdict reply has supplied a cookie.
                if (cookie == null) return; // no filter installed yet

                String filterId= String.valueOf( cookie.getFilterId() );
                FcLog.i().log(TAG, "Checking for filter updates for: " + filterId);

                String url= buildUpdateUrl(config.getPolicyServerUrl(), filterId, config.getMacAddress(), System.currentTimeMillis());
                String httpResponse= getHttpResponse(client, url);
                if (httpResponse != null)
                {
                    List<String> parts= Arrays.asList(httpResponse.split(";"));     // get a list of semicolon-delimited response segments
                    List<Integer> evict= new ArrayList<>();
                    // build a list of filter ids to evict
                    for (String part : parts)
                    {
                        // A segment with no ":" gives `indexOf` -1, so the whole segment is
                        // treated as the flag.
                        String evictPart= part.substring(part.indexOf(":") + 1);
                        if (evictPart.charAt(0) == '1')    // if this part should be evicted, then add it to the list
                        {
                            evict.add(Integer.parseInt(part.substring(0, part.indexOf(":")), 10));
                        }
                    }

                    FcLog.i().log(TAG, "Filter ids to evict: " + Arrays.toString(evict.toArray()));

                    if (!evict.isEmpty())
                    {
                        cache.clear();

                        // With the cookie null, the next verdict reply is treated as a cookie
                        // change and clears the cache and notifies observers again.
                        cookie = null;  // invalidate the cookie; the next verdict response supplies a new one

                        primeSafeSearch();
                        filterChangedObservers.notifyObservers(new Observers.ObservableNotifier<FilterChangeObserver>()
                        {
                            @Override
                            public void notifyObserver(FilterChangeObserver taskFinishedObserver)
                            {
                                taskFinishedObserver.onFilterChanged();
                            }
                        });
                    }
                }
                else
                {
                    FcLog.w().log(TAG, "Error checking filter ids; clearing cache");
                    cookie = null;
                    cache.clear();
                    primeSafeSearch();
                }
            }
            catch (Exception e)
            {
                FcLog.e().log(TAG, e, "Exception while checking filter id's; clearing cache");
                cookie = null;
                cache.clear();
                primeSafeSearch();
            }
        }
    }


    /**
     * Collects the observers waiting on one in-flight URI until `asyncVerdictServerQuery` delivers
     * the verdict.
     */
    private static final class PendingVerdict
    {
        Observers<VerdictObserver> observers = new Observers<>();
        private final URI uri;

        PendingVerdict(final URI uri)
        {
            this.uri = uri;
        }


        PendingVerdict(final URI uri, VerdictObserver observer)
        {
            this(uri);
            addObserver(observer);
        }


        /**
         * This overloads `Object.notify()` with a parameter; it does not touch monitors.
         */
        void notify(final Verdict verdict)
        {
            observers.notifyObservers(new Observers.ObservableNotifier<VerdictObserver>()
            {
                @Override
                public void notifyObserver(final VerdictObserver verdictObserver)
                {
                    // Each observer receives itself as the first argument.
                    verdictObserver.onVerdict(verdictObserver, verdict);
                }
            });
        }


        public void addObserver(VerdictObserver verdictObserver)
        {
            observers.addObserver(verdictObserver);
        }


        /**
         * Boxed size, used only as a logging argument.
         */
        public Object observerCount()
        {
            return observers.size();
        }
    }


    public interface VerdictObserver
    {
        public void onVerdict(VerdictObserver vo, Verdict newVerdict);
    }


    @Override
    public void onTrimMemory(int level)
    {
    }
}
