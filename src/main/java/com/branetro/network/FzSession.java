package com.branetro.network;

import android.content.Context;

import au.com.branetro.R;

import com.branetro.helper.Time;
import com.branetro.helper.logger.Logger;
import com.branetro.network.interceptors.BasicAuthInterceptor;
import com.branetro.network.interceptors.LogInterceptor;
import com.branetro.network.model.CurrentUser;
import com.branetro.network.model.CurrentUserZone;
import com.branetro.network.model.TokenDto;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Handles session authentication.
 * Handles logic for refreshing oAuth tokens.
 */
@SuppressWarnings("WeakerAccess")
public final class FzSession {
    private final String TAG = FzSession.class.getSimpleName();
    protected static final Logger logger = Logger.get();

    protected final Context context;
    protected final Gson gson;
    protected final String serverBaseURL;
    protected final String acceptLanguage;
    protected final String basicAuthBase64;
    protected final Interceptor requestInterceptor;
    protected final Time time;

    /**
     * Shared by both HTTP clients, so closeAllIdleConnections evicts connections for both APIs.
     */
    protected ConnectionPool connectionPool;
    /**
     * basicAuthApi sends client credentials and is used for token requests. authApi adds the
     * user's token and refreshes it when it is near expiry or after a 401.
     */
    public final FzApi basicAuthApi;
    protected final FzApi authApi;

    private AuthToken authToken;
    private OnTokenRefreshListener tokenRefreshListener;
    private Executor callbackExecutor;

    /**
     * Creates a new session with the specific API server.
     * @param serverBaseUrl Base URL for FZ API.
     * @param acceptLanguage Two letter language code.
     * @param basicAuthBase64 base64 encoded client_id:secret as required by basic auth.
     * @param gson GSON object instance.
     * @param requestInterceptor Optional additional request interceptor.
     * @param timeUtils Time source.
     */
    public FzSession(Context context, String serverBaseUrl, String acceptLanguage, String basicAuthBase64, Gson gson, Interceptor requestInterceptor, Time timeUtils) {
        this.context = context;
        this.gson = gson;
        this.authToken = null;
        time = timeUtils;
        this.serverBaseURL = serverBaseUrl;
        this.acceptLanguage = acceptLanguage;
        this.basicAuthBase64 = basicAuthBase64;
        this.requestInterceptor = requestInterceptor;

        // The same builder serves both APIs; only the client differs between the two build calls.
        // Retrofit tries call adapter factories in the order added, so ResultCallAdapterFactory
        // gets first chance.
        Retrofit.Builder builder = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(ResultCallAdapterFactory.create(context, gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(serverBaseUrl);

        // Keeps at most one idle connection, for up to one minute.
        connectionPool = new ConnectionPool(1, 1, TimeUnit.MINUTES);

        basicAuthApi = builder
            .client(buildHttpClient(new BasicAuthInterceptor(basicAuthBase64, acceptLanguage), requestInterceptor))
            .build()
            .create(FzApi.class);

        Retrofit retrofit = builder.client(buildHttpClient(new AuthInterceptor(acceptLanguage), requestInterceptor))
            .build();

        authApi = retrofit.create(FzApi.class);

        // If Retrofit has no callback executor, listener callbacks run inline on the calling
        // thread.
        callbackExecutor = retrofit.callbackExecutor();
        if (callbackExecutor == null) {
            callbackExecutor = Runnable::run;
        }
    }

    /**
     * Creates a new session with the specific API server.
     * @param serverBaseUrl Base URL for FZ API.
     * @param basicAuthBase64 base64 encoded client_id:secret as required by basic auth.
     * @param gson GSON object instance.
     */
    public FzSession(Context context, String serverBaseUrl, String basicAuthBase64, Gson gson) {
        // Uses the device language, no extra interceptor and the system time source.
        this(context, serverBaseUrl, Locale.getDefault().getLanguage(), basicAuthBase64, gson, null, new Time());
    }

    /**
     * Returns the authenticated API object. All auth operations must be handled in a background thread.
     * @return {@link FzApi} instance with authentication and token refresh logic.
     */
    public FzApi getAuthApi() {
        return authApi;
    }

    /**
     * Returns if authentication token is set.
     * @return {@code true} if authentication token is set; else {@code false}.
     */
    public boolean hasAuthToken() {
        return authToken != null;
    }

    /**
     * Returns the current authentication token.
     */
    public AuthToken getAuthToken() {
        return authToken;
    }

    /**
     * Authenticates the user.
     * @param emailAddress Email address.
     * @param password User password.
     * @param clientName Optional client name.
     * @param tokenRefreshListener Called when token refresh event happens.
     * @param callback Callback to notify completion.
     */
    public void authenticate(final String emailAddress, String password, String clientName, OnTokenRefreshListener tokenRefreshListener, final CompletionCallback<CurrentUser> callback) {
        // Any previous token is dropped locally without being invalidated on the server.
        authToken = null;
        this.tokenRefreshListener = tokenRefreshListener;

        Callback<CurrentUser> currentUserCallback = new Callback<CurrentUser>() {
            @Override
            public void onResponse(Call<CurrentUser> call, Response<CurrentUser> response) {
                if (response.isSuccessful()) {
                    CurrentUser currentUser = response.body();
                    if (currentUser != null) {
                        List<CurrentUserZone> zones = currentUser.zones;
                        // A user with no zones counts as a sign-in failure. Because a successful
                        // response has no error body, the message is unknown_error.
                        if (zones != null && zones.size() > 0) {
                            callback.onComplete(currentUser, null);
                            return;
                        }
                    }
                }

                // Starts invalidating the token just obtained. The error is reported without
                // waiting for that to finish.
                clearAuthentication(null);
                CompletionError error = FzApiHelper.createApiError(response, gson, context.getString(R.string.error_signing_in), context.getString(R.string.unknown_error));
                callback.onComplete(null, error);
            }

            @Override
            public void onFailure(Call<CurrentUser> call, Throwable t) {
                callback.onComplete(null, FzApiHelper.createNetworkError(context, R.string.error_signing_in, t));
            }
        };

        Callback<TokenDto> tokenCallback = new Callback<TokenDto>() {
            @Override
            public void onResponse(Call<TokenDto> call, Response<TokenDto> response) {
                if (response.isSuccessful()) {
                    TokenDto tokenDto = response.body();
                    // A token response without a refresh token is treated as a failed sign-in.
                    if (tokenDto != null && StringUtils.isNotBlank(tokenDto.refresh_token)) {
                        // The token is stored before the user is fetched, because authApi needs it
                        // for the Authorization header.
                        updateAuthToken(AuthToken.from(tokenDto, time.now()));
                        authApi.getCurrentUser().enqueue(currentUserCallback);
                        return;
                    }
                }

                CompletionError error;
                // From the token endpoint, 400 and 401 mean wrong credentials, so the body is not
                // parsed.
                if (response.code() == 400 || response.code() == 401) {
                    error = new ApiError(response.code(), context.getString(R.string.error_signing_in), context.getString(R.string.error_details_incorrect));
                } else {
                    error = FzApiHelper.createApiError(response, gson, context.getString(R.string.error_signing_in), context.getString(R.string.generic_error_message));
                }
                callback.onComplete(null, error);
            }

            @Override
            public void onFailure(Call<TokenDto> call, Throwable t) {
                callback.onComplete(null, FzApiHelper.createNetworkError(context, R.string.error_signing_in, t));
            }
        };

        // Password grant requesting the zone:admin scope.
        basicAuthApi.authToken(GrantType.password.name(), emailAddress, password, "zone:admin", clientName).enqueue(tokenCallback);
    }

    /**
     * Clears authentication credentials and invalidates refresh token.
     * @param callback Callback to notify when the operation has finished.
     */
    public void clearAuthentication(final CompletionCallback<?> callback) {
        // Nothing to revoke: the token is cleared locally and the callback completes at once, with
        // no onSessionEnded call.
        if (authToken == null || !authToken.canRefresh()) {
            authToken = null;
            if (callback != null) callback.onComplete(null, null);
            return;
        }

        authApi.invalidateRefreshToken(authToken.getRefreshToken()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The local token is cleared whether or not the server accepted the invalidation.
                updateAuthToken(null);
                if (callback != null) callback.onComplete(null, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                updateAuthToken(null);
                if (callback != null) callback.onComplete(null, null);
            }
        });
    }

    /**
     * Resumes the session from a given token.
     * @param token Authentication token.
     * @param tokenRefreshListener Called when token refresh event happens.
     */
    public void resumeSession(AuthToken token, OnTokenRefreshListener tokenRefreshListener) {
        // Here the listener is called directly on the caller's thread, not through
        // callbackExecutor.
        this.tokenRefreshListener = tokenRefreshListener;
        this.authToken = token;
        if (tokenRefreshListener != null) {
            tokenRefreshListener.onTokenRefreshed(token);
        }
    }

    /**
     * Set the token refresh listener.
     * @param tokenRefreshListener Called when token refresh event happens.
     */
    public void setTokenRefreshListener(OnTokenRefreshListener tokenRefreshListener) {
        this.tokenRefreshListener = tokenRefreshListener;
    }

    /**
     * Resumes the session from a given token.
     * @param token Authentication token.
     */
    public void resumeSession(AuthToken token) {
        resumeSession(token, null);
    }

    /**
     * Listeners are notified through callbackExecutor. A null token means the session ended.
     */
    private void updateAuthToken(final AuthToken authToken) {
        this.authToken = authToken;

        if (tokenRefreshListener == null) return;

        if (authToken != null) {
            // The lambda captures the parameter rather than the field, so the listener receives
            // the token set here even if the field changes before it runs.
            callbackExecutor.execute(() -> tokenRefreshListener.onTokenRefreshed(authToken));
        } else {
            callbackExecutor.execute(() -> tokenRefreshListener.onSessionEnded());
        }
    }

    /**
     * Refreshes the token and returns the status code.
     * @return 200 if the refresh operation has succeeded; 401 if there is no refreshable token;
     *  503 if the refresh failed due to a network problem; otherwise the status code of the failed refresh.
     */
    private synchronized int refreshToken() {
        // Runs the refresh synchronously with execute, so it must not be called on the main
        // thread. One refresh runs at a time, so each sends the refresh token the last one left.
        logger.i(TAG, "Attempting to refresh token...");

        // Returning 401 lets callers treat a missing refresh token like a refused refresh.
        if (authToken == null || !authToken.canRefresh()) return 401;

        try {
            Response<TokenDto> response = basicAuthApi.authToken(GrantType.refresh_token.name(), authToken.getRefreshToken()).execute();
            if (response.isSuccessful()) {
                logger.i(TAG, "Token refresh is successful.");
                updateAuthToken(AuthToken.from(response.body(), time.now()));
                return 200;
            }

            logger.e(TAG, "Token refresh failed with error " + response.code());
            return response.code();
        } catch (IOException e) {
            logger.w(e, TAG, "Token refresh failed due to network problem: " + e.getMessage());
            // 503 marks a network failure, which the interceptor passes on as a network error
            // instead of ending the session.
            return 503;
        }
    }

    /**
     * Returns true if the auth token expiry time is almost here.
     */
    protected boolean authTokenIsExpired() {
        if (authToken == null) return true;

        Long expiresAt = authToken.getExpiresAt();
        if (expiresAt == null) return false;

        // Counts as expired within 15 s of expiry; for example, expiresAt 100000 with now 90000
        // leaves 10000 ms, so a refresh is due. A token with no expiry time never counts as
        // expired.
        return ((expiresAt - time.now()) > TimeUnit.SECONDS.toMillis(15)) ? false : true;
    }

    /**
     * Closes all idle connections.
     */
    public void closeAllIdleConnections() {
        logger.d(TAG, String.format("Evicting all idle connections: %d/%d", connectionPool.idleConnectionCount(), connectionPool.connectionCount()));
        connectionPool.evictAll();
    }

    private class AuthInterceptor implements Interceptor {
        private final String tag = "Session.$AuthInterceptor";
        private final String acceptLanguage;

        public AuthInterceptor(final String acceptLanguage) {
            this.acceptLanguage = acceptLanguage;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            // 0 means no refresh has been attempted for this request yet.
            int tokenRefreshStatus = 0;
            Request request = chain.request();
            // An Accept-Language header already on the request takes precedence over the session
            // default.
            String languageCode = StringUtils.defaultIfBlank(request.header("Accept-Language"), acceptLanguage);
            if (authToken == null) {
                logger.w(tag, "No valid authToken set for request %s %s", request.method(), request.url());
            } else {
                logger.i(tag, "Adding Authorization header for %s %s", request.method(), request.url());
            }

            // Refreshes before sending, so a token near expiry is not sent.
            if (authToken != null && authTokenIsExpired()) {
                tokenRefreshStatus = refreshToken();
            }

            // Each attempt gets its own fz-tx-id.
            Request.Builder builder = request.newBuilder()
                .header("fz-tx-id", UUID.randomUUID().toString())
                .header("Accept-Language", languageCode);

            if (authToken != null) {
                builder.header("Authorization", authToken.asHeaderValue());
            }
            Request newRequest = builder.build();

            okhttp3.Response response = chain.proceed(newRequest);

            // one retry after a 401
            if (response.code() == 401) {
                if (authToken != null && authToken.canRefresh()) {
                    // At most one refresh per request; a refresh already tried before sending is
                    // not repeated.
                    if (tokenRefreshStatus == 0) {
                        tokenRefreshStatus = refreshToken();
                    }

                    // token refresh success, continue with the request
                    if (tokenRefreshStatus == 200) {
                        // If the token was cleared in the meantime, the original 401 is returned.
                        if (authToken == null) return response;

                        // Rebuilt from the original chain request with the new token and a new
                        // transaction id.
                        newRequest = chain.request().newBuilder()
                            .header("Authorization", authToken.asHeaderValue())
                            .header("fz-tx-id", UUID.randomUUID().toString())
                            .header("Accept-Language", languageCode)
                            .build();
                        response.close();
                        response = chain.proceed(newRequest);

                        // token refresh explicitly denied -> session has ended
                    } else if (tokenRefreshStatus >= 400 && tokenRefreshStatus < 500) {
                        // A 4xx from the refresh ends the session, and the 401 is passed on to the
                        // caller.
                        updateAuthToken(null);

                        // token refresh failed due to some other error
                        // mask the status code so the repositories will treat this like a network error
                    } else {
                        // For example, a refresh that returned 503 or 500 turns this 401 into a
                        // 503.
                        return response.newBuilder().code(503).build();
                    }
                } else {
                    // A 401 with no refreshable token ends the session.
                    updateAuthToken(null);
                }
            }

            return response;
        }
    }

    protected enum GrantType { password, refresh_token }

    private OkHttpClient buildHttpClient(Interceptor authInterceptor, Interceptor extraInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Application interceptors run in the order added, so the extra interceptor sees the auth
        // headers. The log interceptor is a network interceptor and sees the final request.
        builder.addInterceptor(authInterceptor);
        if (extraInterceptor != null) {
            builder.addInterceptor(extraInterceptor);
        }
        // Checked only when the client is built, so enabling the logger later does not add the
        // interceptor.
        if (logger.isEnabled) {
            builder.addNetworkInterceptor(new LogInterceptor(logger));
        }

        // 10 s connect and read timeouts. A timeout is an IOException, so during a refresh it
        // yields 503.
        return builder.connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .connectionPool(connectionPool)
            .build();
    }
}
