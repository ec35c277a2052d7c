/*
 * Pairs the verdict parsed from one policy-server reply with the decoded cookie, so the caller can
 * compare cookies before caching.
 */
package com.branetro.fc.filter;

public final class VerdictResponse
{
    private final Verdict verdict;
    private final Cookie cookie;

    VerdictResponse(final Verdict verdict, final Cookie cookie)
    {
        this.verdict = verdict;
        this.cookie = cookie;
    }


    public Cookie getCookie()
    {
        return cookie;
    }


    public Verdict getVerdict()
    {
        return verdict;
    }
}
