/*
 * Caches filter verdicts by URL and also keeps a set ordered by expiry time, so a purge can stop
 * at the first entry still valid. get skips expired verdicts and counts hits and misses, and put
 * refuses verdicts with expiry 0. run() is a single purge pass for a scheduler to call.
 */
package com.branetro.fc.filter;

import com.branetro.fc.FcLog;

import java.net.URI;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

final class Cache implements Runnable {
    private static final String TAG = Cache.class.getSimpleName();
    private final ConcurrentHashMap<URI, Verdict> urlToVerdict = new ConcurrentHashMap<>();
    /**
     * Returns 0 only for equal verdicts. Distinct verdicts with the same expiry both stay in the
     * set instead of collapsing into one.
     */
    private final ConcurrentSkipListSet<Verdict> verdictsByExpiry = new ConcurrentSkipListSet<>(new Comparator<Verdict>() {
        @Override
        public int compare(final Verdict lhs, final Verdict rhs) {
            return lhs.equals(rhs) ? 0 : (lhs.getExpiryTime() < rhs.getExpiryTime() ? -1 : 1);
        }
    });
    private long hits = 0;
    private long misses = 0;
    private long queryCount = 0;

    Cache() {
    }

    synchronized Verdict get(final URI url) {
        final Verdict verdict = urlToVerdict.get(url);
        queryCount += 1;

        // An expired verdict stays in the map until removeExpired purges it.
        boolean expired = verdict != null && verdict.expired(System.currentTimeMillis());

        if (expired && FcLog.v().enabled()) {
            FcLog.v().log(TAG, "Ignoring expired verdict " + verdict.toString());
        }

        if (verdict != null && !expired) {
            ++hits;
        } else {
            ++misses;
        }

        // Returns null both for a missing URL and for an expired verdict.
        return !expired ? verdict: null;
    }

    synchronized void put(final URI url, final Verdict verdict) {
        if (url == null || verdict == null || verdict.getExpiryTime() == 0) {
            // special case: verdict with no expiry time says "don't cache"
            return;
        }

        // Replacing a URL's verdict leaves the old one in the expiry set. When it is later purged,
        // the two-argument remove takes out the map entry only if it still holds that old verdict.
        urlToVerdict.put(url, verdict);
        verdictsByExpiry.add(verdict);
    }

    synchronized void removeExpired(final long timeNow) {
        Iterator<Verdict> itr = verdictsByExpiry.iterator();

        while (itr.hasNext()) {
            Verdict verdict = itr.next();

            // The set is ordered by expiry, so the loop stops at the first verdict still valid.
            // For example, with expiries 100, 200 and 300 and now 200, it purges the first two and
            // stops at 300.
            if (verdict.getExpiryTime() > timeNow) {
                break;
            }

            FcLog.i().log(TAG, "Purging expired verdict " + verdict.toString());
            urlToVerdict.remove(verdict.getDestinationUrl(), verdict);
            itr.remove();
        }
    }

    synchronized void clear() {
        FcLog.i().log(TAG, "Verdict cache is cleared");
        hits = misses = queryCount = 0;
        urlToVerdict.clear();
        verdictsByExpiry.clear();
    }

    /**
     * The counters are read here without synchronization.
     */
    public int size() { return urlToVerdict.size(); }
    public long getHits() { return hits; }
    public long getMisses() { return misses; }
    public long getQueryCount() { return queryCount; }

    @Override
    public void run() {
        try {
            final long timeNow = System.currentTimeMillis();
            removeExpired(timeNow);
        } catch (Exception e) {
            FcLog.e().log(TAG, e, "Exception while pruning expired entries from verdict cache");
        }
    }
}
