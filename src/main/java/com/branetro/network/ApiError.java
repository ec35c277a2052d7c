/*
 * Describes a failed API call, either by its HTTP status code or by the throwable behind a failure
 * that got no response.
 */
package com.branetro.network;

import java.util.Locale;

public class ApiError extends CompletionError {
    public final int code;
    public final Throwable throwable;

    public ApiError(int code, String title, String message) {
        super(title, message);
        this.code = code;
        throwable = null;
    }

    /**
     * With no response there is no status, so code is 0 here.
     */
    public ApiError(String title, String message, Throwable throwable) {
        super(title, message);
        this.code = 0;
        this.throwable = throwable;
    }

    @Override
    public String toString() {
        // The throwable is not part of this text.
        return String.format(Locale.ENGLISH, "CompletionError(%d, %s, %s)", code, getTitle(), getMessage());
    }
}
