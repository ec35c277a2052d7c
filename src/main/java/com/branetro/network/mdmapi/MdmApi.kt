/*
 * Wraps MDM endpoints on top of the Http helper, with three Http builders for GET, POST and PUT
 * bound to the configured MDM base URL. Device IDs and other values are put into route templates
 * by string replacement. Calls come in three styles: fire-and-forget (send(null)), caller-supplied
 * callbacks, and suspend functions that use send to turn the callback into a returned response.
 * JSON bodies are parsed with the injected Gson. Failures become CompletionError values built from
 * localized string resources.
 */
package com.branetro.network.mdmapi

import android.content.Context
import android.text.TextUtils
import au.com.branetro.BuildConfig
import au.com.branetro.R
import com.branetro.helper.Http
import com.branetro.helper.logger.Logger
import com.branetro.network.CompletionCallback
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.network.mdmapi.dto.DeviceDiagnosticsDto
import com.branetro.network.mdmapi.dto.DeviceStatusDto
import com.branetro.network.mdmapi.dto.PrivilegedAppDto
import com.branetro.network.mdmapi.dto.ResumeAppStateDto
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Wrapper class for accessing endpoints exposed by the MDM.
 */
class MdmApi(private val context: Context,
             private val gson   : Gson) {

    private val tag = MdmApi::class.java.simpleName

    private val END_POINT_PREFIX = BuildConfig.MDM_URL
    /**
     * Shared per-method builders that every matching call starts from through route.
     */
    private val MDMGet  : Http = Http(END_POINT_PREFIX).method(Http.Method.GET)
    private val MDMPost : Http = Http(END_POINT_PREFIX).method(Http.Method.POST)
    private val MDMPut  : Http = Http(END_POINT_PREFIX).method(Http.Method.PUT)

    /**
     * Suspends until the Http callback delivers a response, then resumes the coroutine with it.
     */
    suspend fun send(http: Http): Http.Response {
        return suspendCoroutine { continuation ->
            http.send(object : Http.Callback {
                override fun onResponse(response: Http.Response) {
                    continuation.resume(response)
                }
            })
        }
    }

    /**
     * Asks the MDM for the current app state of this device.
     */
    fun resumeAppState(deviceId: Int, currentUserSerialNumber: Long, pushToken: String, callback: CompletionCallback<ResumeAppStateDto>?) {
        // app_version is sent as a fixed string, not read from the build.
        val params = mutableMapOf<String, Any>(
            "device_id"                  to deviceId,
            "device_token"               to pushToken,
            "current_user_serial_number" to currentUserSerialNumber,
            "app_version"                to "4.4.0"
        )

        MDMPost.route("/resume_app_state")
               .body(params)
               .send { response ->

                    var responseContent: ResumeAppStateDto? = null

                    // A parsed result reaches the callback and return@send skips the error below.
                    // A non-success status, a null body or malformed JSON all fall through to the
                    // generic error instead.
                    if (response.isSuccessful) {
                        response.bodyContent?.let {
                            try {
                                responseContent = gson.fromJson(it, ResumeAppStateDto::class.java)
                                callback?.onComplete(responseContent, null)
                                return@send
                            } catch (e: JsonSyntaxException) { Logger.get().e(e, tag, "Malformed JSON response: $response") }
                        }
                    }
                    // else
                    callback?.onComplete(null, CompletionError(context.getString(R.string.generic_error_title), context.getString(R.string.generic_error_message)))
               }
    }

    fun sendInstalledApps(deviceId: Int, currentUserSerialNumber: Long, packageList: List<String>) {
        val params = mapOf(
            "device_id" to deviceId,
            "current_user_serial_number" to currentUserSerialNumber,
            "installed_apps" to packageList
        )

        // Fire-and-forget: no callback, so the outcome is not observed.
        MDMPost.route("/installed_apps")
               .body(params)
               .send(null)
    }

    /**
     * Resolves the internal IDs for the given device UUID.
     */
    fun resolveInternalIds(deviceUuid: String, callback: Http.Callback?) {
        val params = mapOf("uuid" to deviceUuid)

        MDMPost.route("/internal-ids")
                .body(params)
                .send(callback)
    }

    /*
        Device Diagnostics
    */

    /**
     * Gets the diagnostic display items for the given device.
     */
    suspend fun retrieveDeviceDiagnostics(deviceId: Int): Result<List<DeviceDiagnosticsDto.DisplayItem>> {
        // The template is filled by plain replacement, so device 42 requests
        // /device_diagnostics/42.
        val response = send(MDMGet.route("/device_diagnostics/{device_id}".replace("{device_id}", deviceId.toString())))
        var content = response.bodyContent

        // An unsuccessful or empty response is reported as server unreachable. Malformed JSON gets
        // the separate try-again-later message.
        if (response.isSuccessful && !TextUtils.isEmpty(content)) {
            return try {
                val diagnostics = gson.fromJson(content, DeviceDiagnosticsDto::class.java)
                // Missing displayGroups is treated as an empty list, not as an error.
                Result.Success(diagnostics.displayGroups ?: emptyList())
            } catch (e: JsonSyntaxException) {
                Result.Error(CompletionError(context.getString(R.string.information_unavailable), context.getString(R.string.information_unavailable_try_again_later)))
            }
        }
        // else
        return Result.Error(CompletionError(context.getString(R.string.information_unavailable), context.getString(R.string.information_unavailable_server_unreachable)))
    }

    fun reportConnectedWifi(deviceId: Int, ssid: String?) {
        try {
            // Encoded so the SSID is safe as a path segment; for example "My Net" becomes
            // "My+Net".
            val encodedSsid = URLEncoder.encode(ssid, "utf-8")
            val url = MDMPost.route("/{device_id}/wifi_connected/{ssid}".replace("{device_id}", deviceId.toString()).replace("{ssid}", encodedSsid))
            url.send(null)
        } catch (e: UnsupportedEncodingException) { e.printStackTrace() }
    }

    /**
     * Reports to the MDM that device setup is complete.
     */
    fun sendSetupComplete(deviceId: Int) {
        // The body is a raw JSON string, not a map.
        MDMPut.route("/{device_id}/state".replace("{device_id}", deviceId.toString()))
                .body("{\"deviceState\":\"SETUP_COMPLETE\"}")
                .send(null)
    }

    fun sendDeviceStatusFlags(deviceId: Int, deviceStatuses: List<DeviceStatusDto>, callback: Http.Callback?) {
        val request = MDMPut.route("/{device_id}/status_flag".replace("{device_id}", deviceId.toString()))
                            .body(gson.toJson(deviceStatuses))

        request.send(callback)
    }

    /**
     * Returns the set of privileged apps reported by the MDM.
     */
    suspend fun retrievePrivilegedApps(): Result<Set<PrivilegedAppDto>> {
        // Built from the full URL instead of the shared builders.
        val request = Http(END_POINT_PREFIX + "/privileged_apps")
        var response = send(request)

        if (response.isSuccessful) {
            response.bodyContent?.let {
                var privilegedApps = emptySet<PrivilegedAppDto>()
                try {
                    val privilegedArray: Array<PrivilegedAppDto> = gson.fromJson(it, Array<PrivilegedAppDto>::class.java)
                    privilegedApps = privilegedArray.toSet()
                } catch (e: JsonSyntaxException) { Logger.get().e(tag, "Unable to inflate PrivilegedApp instances from Json.") }

                // A successful response with a body always yields Success, even when parsing fails
                // and the set stays empty.
                return Result.Success(privilegedApps)
            }
        }

        // Reached on a non-success status or a null body.
        return Result.Error(CompletionError(context.getString(R.string.generic_error_title), context.getString(R.string.generic_error_message)))
    }

    fun updateDeviceInfo(json: Map<String, Any>) {
        // The map is sent as given. No response is read.
        MDMPost.route("/update_device_info")
                .body(json)
                .send(null)
    }
}
