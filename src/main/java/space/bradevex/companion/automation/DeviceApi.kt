package space.bradevex.companion.automation

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import space.bradevex.companion.Api
import space.bradevex.companion.Prefs

/**
 * The station's automation endpoints. Blocking: callers run these off the main thread. Every call
 * carries the Bearer token and is retried once after a 401 with a refreshed one.
 */
object DeviceApi {

    /** [code] is -1 when the station could not be reached; [body] holds the error body too. */
    class Response(val code: Int, val body: String?) {
        val ok: Boolean get() = code in 200..299
    }

    fun putCapabilities(context: Context, json: String) = call(context, "PUT", "/automations/capabilities", json)

    fun subscriptions(context: Context) = call(context, "GET", "/automations/subscriptions")

    fun postEvent(context: Context, body: String) = call(context, "POST", "/automations/events", body)

    fun postResult(context: Context, body: String) = call(context, "POST", "/automations/results", body)

    fun openActions(context: Context) = call(context, "GET", "/automations/actions/open")

    /** As SendApi's call: one retry after a 401, with a token that changed meanwhile or a refreshed one. */
    private fun call(context: Context, method: String, path: String, body: String? = null): Response {
        val prefs = Prefs(context)
        val first = prefs.accessToken.ifBlank { return Response(401, null) }
        val firstResp = request(prefs.apiUrl, method, path, first, body)
        if (firstResp.code != 401) return firstResp
        val second = if (prefs.accessToken != first) prefs.accessToken
        else Api.refresh(prefs.apiUrl, prefs.refreshToken)?.also { prefs.accessToken = it }
        return if (second.isNullOrBlank()) firstResp else request(prefs.apiUrl, method, path, second, body)
    }

    private fun request(api: String, method: String, path: String, token: String, body: String?): Response {
        val conn = URL(api.trimEnd('/') + path).openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.useCaches = false
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                val bytes = body.toByteArray()
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            Response(code, stream?.use { it.bufferedReader().readText() })
        } catch (e: IOException) {
            Response(-1, null)
        } finally {
            conn.disconnect()
        }
    }
}
