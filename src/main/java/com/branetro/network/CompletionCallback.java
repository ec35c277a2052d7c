package com.branetro.network;

/**
 * Callback to notify completion status of an operation.
 *
 * @param <T>        A model class or {@link Void} if no result is expected.
 */
public interface CompletionCallback<T> {
    /**
     * Called when the operation was completed.
     *
     * @param result    The result available in all <em>successful</em> completions.
     * @param error     The error object if the operation failed; otherwise {@code null}.
     */
    void onComplete(T result, CompletionError error);
}
