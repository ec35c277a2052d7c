/*
 * Stamps each request that passes through OkHttp with three headers and then forwards the rebuilt
 * request down the chain: an Authorization header built from the stored token, a fresh random
 * transaction id in fz-tx-id, and the stored Accept-Language value.
 */
package com.branetro.network.interceptors;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BasicAuthInterceptor implements Interceptor {
    private final String basicAuthHeader;
    private final String acceptLanguage;

    public BasicAuthInterceptor(final String basicAuthToken, final String acceptLanguage) {
        this.basicAuthHeader = basicAuthToken;
        this.acceptLanguage = acceptLanguage;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The token is appended after the Basic prefix exactly as it was given, and nothing here
        // encodes it.
        String authHeader = "Basic " + basicAuthHeader;
        // header replaces any value of the same name already on the request, and randomUUID gives
        // each pass through this interceptor its own id.
        Request request = chain.request()
                               .newBuilder()
                               .header("Authorization", authHeader)
                               .header("fz-tx-id", UUID.randomUUID().toString())
                               .header("Accept-Language", acceptLanguage)
                               .build();
        return chain.proceed(request);
    }
}
