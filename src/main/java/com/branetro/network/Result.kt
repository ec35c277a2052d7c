/*
 * Wraps a backend outcome as Success or Error. The ifSuccess and ifError hooks return the same
 * instance, so they can be chained.
 */
package com.branetro.network

import android.content.Context

import au.com.branetro.R

/**
 * The outcome of a backend call: a value, or the error that stopped it.
 */
sealed class Result<out T> {

    data class Success<out T>(val value: T) : Result<T>()

    data class Error(val error: CompletionError) : Result<Nothing>()

    val isSuccess: Boolean
        get() = this is Success

    fun getOrNull(): T? = (this as? Success)?.value

    /**
     * asValue and asError cast without checking, so calling the wrong one throws
     * ClassCastException; check isSuccess first.
     */
    fun asValue(): T = (this as Success).value

    fun asError(): CompletionError = (this as Error).error

    fun ifSuccess(block: (T) -> Unit): Result<T> {
        if (this is Success) block(value)
        return this
    }

    fun ifError(block: (CompletionError) -> Unit): Result<T> {
        if (this is Error) block(error)
        return this
    }

    companion object {
        /**
         * Builds an Error from the app's generic error title and message strings.
         */
        fun error(context: Context): Error =
            Error(CompletionError(context.getString(R.string.generic_error_title), context.getString(R.string.generic_error_message)))
    }
}
