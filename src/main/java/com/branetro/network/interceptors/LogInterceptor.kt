/*
 * Logs every HTTP exchange passing through an OkHttp chain: the request line, headers and body go
 * out before the call proceeds, and the response status, headers and body come back after it. Only
 * text and JSON response bodies are read. Reading a body consumes it, so the interceptor rebuilds
 * the response around the text it read before returning it. Network failures are logged with the
 * request details and then rethrown unchanged.
 */
package com.branetro.network.interceptors

import com.branetro.helper.logger.Logger
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.GzipSource
import okio.buffer

class LogInterceptor(private val log: Logger) : Interceptor {

    private val TAG = LogInterceptor::class.java.simpleName

    /**
     * Reads the logger's flag on every access instead of caching it.
     */
    val isEnabled: Boolean
        get() = this.log.isEnabled

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Logged before proceeding, so a request that then fails still shows up before its failure
        // line.
        log.i(TAG, "Sending %s request to %s%n%s----------%n%s%n==========", request.method, request.url, request.headers, extractBodyContent(request))

        try {
            var response = chain.proceed(request)

            val type = response.body?.contentType()
            val method = response.request.method
            val code = response.code
            val message = response.message
            val url = response.request.url
            val headers = response.headers
            var body: String
            var responseBody: ResponseBody

            // Reading consumes the network stream, so the text is wrapped in a fresh body.
            // content-encoding is removed because that body now holds decoded text. For example,
            // application/json; charset=utf-8 is read, while image/png passes through unread.
            if (contentTypeIsText(type)) {
                body = extractBodyContent(response)
                responseBody = ResponseBody.create(type, body)
                response = response.newBuilder().removeHeader("content-encoding").body(responseBody).build()
            } else {
                body = "<content not printable>"
            }

            // Error responses go out as a single error-level entry, body included.
            if (code >= 400) {
                log.e(TAG, "Received %s response (%d %s) for %s%n%s----------%n%s%n==========", method, code, message, url, headers, body)
            } else {
                log.i(TAG, "Received %s response (%d %s) for %s%n%s----------", method, code, message, url, headers)
                // Long bodies are split into 4000-character pieces, so a 9000-character body
                // becomes three entries of 4000, 4000 and 1000.
                for (chunk in body.chunked(4000)) {
                    log.i(TAG, chunk)
                }
                log.i(TAG, "==========")
            }

            return response

        } catch (e: IOException) {
            // Rethrown after logging, so callers see the same IOException they would have seen
            // without the interceptor.
            log.e(e, TAG, "Failed %s request to %s %n%s %nException message: %s", request.method, request.url, request.headers, e.message)
            throw e
        }

    }

    private fun extractBodyContent(request: Request): String {
        var content = ""
        try {
            val copy = request.newBuilder().build()
            if (copy.body == null) {
                return ""
            }
            // The body is written into an in-memory buffer and decoded as UTF-8. A write failure
            // is logged and leaves the result as "".
            val c = Buffer().apply { copy.body!!.writeTo(this)}
            content = c.readUtf8()
        } catch (e: IOException) {
            log.e(e, TAG, "RequestBody.writeTo() failed in extractBodyContent()")
        }
        return content
    }

    private fun extractBodyContent(response: Response): String {
        var content = ""

        if (response.body == null) {
            return ""
        }

        try {
            // Gzip is unwrapped only when the content-encoding header says gzip, compared
            // case-insensitively.
            val source = if (contentEncodingIsGzip(response))
                GzipSource(response.body!!.source()).buffer()
            else
                response.body!!.source()

            content = source.readUtf8()
        } catch (e: IOException) {
            log.e(e, TAG, "BufferedSource.request() failed in extractBodyContent()")
            // Unlike the request variant, the failure propagates here, so intercept logs it as a
            // failed request.
            throw e
        }

        return content
    }

    private fun contentTypeIsText(type: MediaType?): Boolean {
        if (type == null) {
            return false
        }

        val mainType = type.type.lowercase()
        val subtype = type.subtype.lowercase()
        
        return when(mainType) {
            "text"  -> true
            "application" -> subtype == "json"
            else -> false
        }
    }

    private fun contentEncodingIsGzip(response: Response): Boolean {
        val encoding = response.header("content-encoding")?.lowercase()
        return encoding == "gzip"
    }
}
