package space.bradevex.companion.automation

import android.content.Context
import space.bradevex.companion.SendApi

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

    /** Through SendApi's authenticated call: one retry after a 401, with a token that changed meanwhile or a refreshed one. */
    private fun call(context: Context, method: String, path: String, body: String? = null) =
        SendApi.json(context, method, path, body).let { Response(it.code, it.body) }
}
