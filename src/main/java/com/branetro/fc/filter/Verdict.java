/*
 * Holds an allow or block decision for one destination URL, with an optional redirect, filter id
 * and expiry. It is built with package-private fluent setters that each return `this`. The expiry
 * is fixed when `setTimeToLive` runs. Until then `expiryTime` equals the construction time, so
 * `expired(now)` is already true.
 */
package com.branetro.fc.filter;

import java.net.URI;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.javatuples.Pair;

public class Verdict
{
    private URI destinationUrl= null;
    private boolean isAllowed= true;
    private HttpUrl redirectUrl= null;
    private long expiryTime= System.currentTimeMillis();  // expiry time
    private long ttl;
    private Integer filterId= null;         // filter id from the policy server response


    Verdict()
    {
    }


    /**
     * `ttl` is not compared, so verdicts differing only in stored TTL but sharing an expiry are
     * equal.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == this) return true;
        if (!(other instanceof Verdict)) return false;

        Verdict rhs= (Verdict) other;

        if ((rhs.destinationUrl == null) != (destinationUrl == null)) return false;
        if ((rhs.redirectUrl == null) != (redirectUrl == null)) return false;
        if ((rhs.destinationUrl != null) && !rhs.destinationUrl.equals(destinationUrl)) return false;
        if ((rhs.redirectUrl != null) && !rhs.redirectUrl.equals(redirectUrl)) return false;
        if (rhs.isAllowed != isAllowed) return false;
        if (rhs.expiryTime != expiryTime) return false;
        if (rhs.filterId == null ? filterId != null : !rhs.filterId.equals(filterId)) return false;

        return true;
    }


    URI getDestinationUrl()
    {
        return destinationUrl;
    }


    public HttpUrl getRedirectUrl()
    {
        return redirectUrl;
    }


    long getExpiryTime()
    {
        return expiryTime;
    }


    Verdict destinationUrl(URI destinationUrl)
    {
        this.destinationUrl= destinationUrl;
        return this;
    }


    Verdict setRedirectUrl(HttpUrl redirectUrl)
    {
        this.redirectUrl= redirectUrl;
        return this;
    }


    Verdict allowed(boolean allowed)
    {
        this.isAllowed= allowed;
        return this;
    }


    /**
     * The expiry is computed from the clock at this call. Example: (5, SECONDS) sets `ttl` to 5
     * and `expiryTime` to now plus 5000 ms.
     */
    Verdict setTimeToLive(Pair<Long,TimeUnit> timeToLive)
    {
        this.ttl = timeToLive.getValue1().toSeconds(timeToLive.getValue0());
        this.expiryTime = System.currentTimeMillis() + timeToLive.getValue1().toMillis(timeToLive.getValue0());
        return this;
    }


    Verdict setFilterId(int filterId)
    {
        this.filterId= filterId;
        return this;
    }


    /**
     * Uses <=, so a verdict counts as expired in the very millisecond it reaches its expiry.
     */
    boolean expired(long referenceTime)
    {
        return expiryTime <= referenceTime;
    }


    public boolean isNotAllowed()
    {
        return !isAllowed;
    }


    public boolean isAllowed()
    {
        return isAllowed;
    }


    @Override
    public String toString()
    {
        // Requires `destinationUrl` to be set, since it is dereferenced here.
        return String.format(Locale.ENGLISH, "URL %s allowed %s expires at %s", destinationUrl.toASCIIString(), Boolean.toString(isAllowed()), new Date(expiryTime).toString());
    }
}
