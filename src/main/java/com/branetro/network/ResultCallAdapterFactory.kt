/*
 * A Retrofit adapter factory for methods declared to return Result<T>. get() accepts only
 * Call<Result<X>>, and it asks Retrofit to convert the body as X. ResultCall wraps the real call.
 * It turns HTTP errors and transport failures into Result.Error through ErrorConverter, so enqueue
 * reports every outcome through onResponse. The companion builds the factory and its converter
 * from a Context and Gson.
 */
package com.branetro.network

import android.content.Context

import com.google.gson.Gson

import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Lets `suspend fun x(): Result<T>` in FzApi never throw: HTTP errors and failures arrive as Result.Error.
 * Any other return type is left to the next factory.
 */
class ResultCallAdapterFactory private constructor(private val errors: ErrorConverter) : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Only a parameterised Call is handled here. Returning null lets Retrofit try the next
        // factory.
        if (getRawType(returnType) != Call::class.java || returnType !is ParameterizedType) return null
        val resultType = getParameterUpperBound(0, returnType)
        // The inner type must itself be a parameterised Result. For example, Call<Result<Device>>
        // gives Device as the response type.
        if (getRawType(resultType) != Result::class.java || resultType !is ParameterizedType) return null
        return ResultCallAdapter<Any>(getParameterUpperBound(0, resultType), errors)
    }

    private class ResultCallAdapter<T>(private val type: Type, private val errors: ErrorConverter) : CallAdapter<T, Call<Result<T>>> {
        override fun responseType(): Type = type
        override fun adapt(call: Call<T>): Call<Result<T>> = ResultCall(call, errors)
    }

    private class ResultCall<T>(private val delegate: Call<T>, private val errors: ErrorConverter) : Call<Result<T>> {

        /**
         * Both branches call onResponse. A network failure therefore reaches the caller as a
         * successful Response that holds a Result.Error, and onFailure is never called.
         */
        override fun enqueue(callback: Callback<Result<T>>) = delegate.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                callback.onResponse(this@ResultCall, Response.success(toResult(response)))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                callback.onResponse(this@ResultCall, Response.success(Result.Error(errors(t))))
            }
        })

        @Suppress("UNCHECKED_CAST")
        private fun toResult(response: Response<T>): Result<T> = when {
            // A 2xx with no body becomes Unit. The cast is unchecked because T is erased.
            !response.isSuccessful -> Result.Error(errors(response))
            else -> Result.Success((response.body() ?: Unit) as T)
        }

        /**
         * Unlike enqueue, this path lets any exception thrown by the delegate's execute propagate.
         */
        override fun execute(): Response<Result<T>> = Response.success(toResult(delegate.execute()))
        override fun clone(): Call<Result<T>> = ResultCall(delegate.clone(), errors)
        override fun isExecuted(): Boolean = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled(): Boolean = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()
    }

    companion object {
        @JvmStatic
        fun create(context: Context, gson: Gson): ResultCallAdapterFactory = ResultCallAdapterFactory(ErrorConverter(context, gson))
    }
}
