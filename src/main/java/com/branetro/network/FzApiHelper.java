package com.branetro.network;

import android.content.Context;
import android.text.TextUtils;

import au.com.branetro.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Builds user-facing ApiError objects from failed Retrofit responses and from network failures.
 */
public class FzApiHelper {

    /**
     * Create {@link ApiError} from response.
     */
    public static ApiError createApiError(Response<?> response, Gson gson, String errorTitle, String defaultErrorDescription) {
        ResponseBody errorBody = response.errorBody();
        // With no error body, the status code is kept and the default description is used.
        if (errorBody == null) return new ApiError(response.code(), errorTitle, defaultErrorDescription);
        try {
            // The body can be read only once, so errorDetails is handed to every parser below.
            String errorDetails = errorBody.string();

            // try to get a human-readable message for 4xx errors
            String message = null;
            // Only 4xx bodies are parsed; every other code gets the default description. Parsers
            // are tried in order: standard message or errors, then OAuth error_description, then
            // the 402 message.
            if (response.code() >= 400 && response.code() < 500) {
                message = getResponseErrorMessage(errorDetails, gson);

                if (message == null) {
                    message = getAuthResponseErrorDescription(errorDetails, gson);
                }

                if (message == null && response.code() == 402) {
                    message = getPaymentRequiredErrorDescription(errorDetails, gson);
                }
            }

            if (message == null) {
                message = defaultErrorDescription;
            }

            return new ApiError(response.code(), errorTitle, message);
        } catch (IOException e) {
            // If the body cannot be read, the status code is kept and the default description is
            // used.
            return new ApiError(response.code(), errorTitle, defaultErrorDescription);
        }
    }

    /**
     * Create {@link ApiError} from response without custom error title.
     *
     * @see #createApiError(Response, Gson, String, String) for more details.
     */
    public static CompletionError createApiError(Response<?> response, Gson gson, String defaultErrorDescription) {
        // The title is null, but the description still comes from the body when it can be parsed.
        return createApiError(response, gson, null, defaultErrorDescription);
    }

    /**
     * Create network error with a custom error title.
     */
    public static CompletionError createNetworkError(Context context, int errorTitleResId, Throwable throwable) {
        return new ApiError(context.getString(errorTitleResId), context.getString(R.string.network_error_msg), throwable);
    }

    /**
     * Create network error without custom error title.
     */
    public static CompletionError createNetworkError(Context context, Throwable throwable) {
        return new ApiError(null, context.getString(R.string.network_error_msg), throwable);
    }

    /**
     * Return error message from errorDetails payload.
     * @return {@code null} if no error or failure to determine error.
     */
    private static String getResponseErrorMessage(String errorDetails, Gson gson) {
        try {
            // Malformed JSON is caught below. For an empty body Gson returns null, which is
            // handled on the next line.
            ResponseError responseError = gson.fromJson(errorDetails, ResponseError.class);
            if (responseError == null) return null;

            // single message respond
            if (responseError.message != null) return responseError.message;

            // multiple errors respond
            if (responseError.errors == null) return null;
            List<String> errorMessages = new ArrayList<>();
            // Blank entries are skipped; for example, messages "A", "  " and "B" become "A" and
            // "B" on separate lines.
            for (ResponseError.Error error : responseError.errors) {
                if (!StringUtils.isBlank(error.message)) {
                    errorMessages.add(error.message);
                }
            }
            String errorMessage = TextUtils.join("\n", errorMessages);
            // An errors list with no non-blank message yields null, so the next parser gets a
            // chance.
            if (StringUtils.isBlank(errorMessage)) return null;

            return errorMessage;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Return error description from OAuth errorDetails payload.
     * @return {@code null} if no error or failure to determine error.
     */
    private static String getAuthResponseErrorDescription(String errorDetails, Gson gson) {
        try {
            AuthResponseError responseError = gson.fromJson(errorDetails, AuthResponseError.class);
            if (responseError == null) return null;
            // A blank description counts as absent.
            if (!StringUtils.isBlank(responseError.error_description)) {
                return responseError.error_description;
            }
            return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Return error message from errorDetails payload.
     * @return {@code null} if no error or failure to determine error.
     */
    private static String getPaymentRequiredErrorDescription(String errorDetails, Gson gson) {
        try {
            PaymentRequiredResponseError responseError = gson.fromJson(errorDetails, PaymentRequiredResponseError.class);
            if (responseError == null) return null;
            if (!StringUtils.isBlank(responseError.message)) {
                return responseError.message;
            }
            return null;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /** Standard API error response object.
     *  One of {@code message} or {@code errors} are set.
     *  If {@code errors} is set, then there were multiple errors.
     */
    class ResponseError {
        public String message;
        public List<Error> errors;

        public class Error {
            public String message;
        }
    }

    /** Standard OAuth error response object.
     *  {@code error_description} contains human readable message.
     */
    class AuthResponseError {
        /**
         * Named with an underscore to match the OAuth JSON key, since Gson maps fields by name.
         */
        public String error_description;
    }

    class PaymentRequiredResponseError {
        public String message;
    }
}
