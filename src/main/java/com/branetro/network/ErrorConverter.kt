/*
 * Turns a Retrofit response or a thrown exception into an error object by handing it to
 * FzApiHelper, along with the localized generic title and fallback message from the context's
 * resources.
 */
package com.branetro.network

import android.content.Context

import au.com.branetro.R

import com.google.gson.Gson

import retrofit2.Response

class ErrorConverter(private val context: Context, private val gson: Gson) {

    operator fun <T> invoke(response: Response<T>): ApiError =
            FzApiHelper.createApiError(response,
                           gson,
                           context.getString(R.string.generic_error_title),
                           context.getString(R.string.unexpected_error_contact_support))


    operator fun invoke(thr: Throwable): CompletionError = FzApiHelper.createNetworkError(context, R.string.generic_error_title, thr)

}
