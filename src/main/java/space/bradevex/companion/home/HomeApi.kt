package space.bradevex.companion.home

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import space.bradevex.companion.Api
import space.bradevex.companion.Prefs

/**
 * The home surface's calls to the API. Tokens, refresh and the API URL come from [Api]/[Prefs].
 */
object HomeApi {
    data class Response(val code: Int, val body: String?) {
        /**
         * Only 2xx is ok; the -1 from an I/O failure and the 401 from a missing token both fail
         * it.
         */
        val ok get() = code in 200..299
        /**
         * An absent body parses as "", which throws, so it also yields null.
         */
        fun json(): JSONObject? = if (!ok) null else runCatching { JSONObject(body ?: "") }.getOrNull()
    }

    /** One of the user's widgets, as listed. */
    data class Listed(val id: String, val type: String, val title: String?, val newtab: Boolean, val page: Boolean)

    /** The signed-in account's own id, taken from the session or asked of the server, then cached. */
    fun me(context: Context): String? {
        val prefs = Prefs(context)
        if (!prefs.signedIn) return null
        /**
         * A blank cached account is ignored and looked up again.
         */
        HomeStore.account(context).let { if (it.isNotBlank()) return it }
        // Prefer the subject of the access token; otherwise ask the server.
        val token = prefs.accessToken
        /**
         * Falls back to /auth/me when the token is not three dot-separated parts or has no sub.
         */
        val id = subject(token)
            ?: call(context, "/auth/me", null).json()?.optString("user_id")?.takeIf { it.isNotBlank() }
        /**
         * A failed lookup is not cached, so the next call tries again.
         */
        if (id != null) HomeStore.setAccount(context, id)
        return id
    }

    /** The caller's widgets, in their order. */
    fun widgets(context: Context): List<Listed>? {
        val uid = me(context) ?: return null
        val body = call(context, "/users/${enc(uid)}/widgets", null).json() ?: return null
        // A missing array gives an empty list; null is kept for no account or a failed call.
        val arr = body.optJSONArray("widgets") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Listed(
                id = o.optString("id"),
                type = o.optString("type"),
                title = if (o.isNull("title")) null else o.optString("title").ifBlank { null },
                newtab = o.optBoolean("newtab"),
                page = o.optBoolean("page"),
            )
        }
    }

    /** GET /users/:me/widgets/:id — `compact` adds `?compact=1` to the request. */
    fun widget(context: Context, me: String, id: String, compact: Boolean = false): Response =
        call(context, "/users/${enc(me)}/widgets/${enc(id)}" + if (compact) "?compact=1" else "", null)

    /** GET /users/:me */
    fun user(context: Context, me: String): Response = call(context, "/users/${enc(me)}", null)

    /**
     * POST /buttons/:me/:automation/press with `{"where": "home"}`, over the same token/refresh
     * path as every other call here.
     */
    fun press(context: Context, me: String, automation: String): Response =
        call(context, "/buttons/${enc(me)}/${enc(automation)}/press", JSONObject().put("where", "home").toString())

    /** An unauthenticated GET of a JSON object; null on a non-2xx answer or any failure reading it. */
    @Throws(IOException::class)
    fun public(url: String): JSONObject? {
        // URL and openConnection failures are outside the try and are thrown to the caller.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "Bradevex-Android")
        return try {
            if (conn.responseCode !in 200..299) {
                null
            } else {
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                JSONObject(text)
            }
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun subject(token: String): String? {
        val parts = token.split(".")
        if (parts.size != 3) return null
        return runCatching {
            // JWT payloads are unpadded base64url, which these flags match.
            val bytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            JSONObject(String(bytes, Charsets.UTF_8)).optString("sub").ifBlank { null }
        }.getOrNull()
    }

    // -------------------------------------------------------------------------------------------

    private fun call(context: Context, path: String, body: String? = null): Response {
        val prefs = Prefs(context)
        val token = prefs.accessToken
        // No token answers 401 without a network call, so callers see the same code as a rejected
        // token.
        if (token.isBlank()) return Response(401, null)
        val first = request(prefs.apiUrl, path, token, body)
        if (first.code != 401) return first

        // Expired: another process may have rotated the token already; otherwise refresh once.
        // Either way, retry once.
        val fresh = if (prefs.accessToken != token) {
            prefs.accessToken
        } else {
            Api.refresh(prefs.apiUrl, prefs.refreshToken)?.also { prefs.accessToken = it }
        }
        // With no new token, the original 401 response is returned.
        if (fresh.isNullOrBlank()) return first
        return request(prefs.apiUrl, path, fresh, body)
    }

    private fun request(api: String, path: String, token: String, body: String? = null): Response {
        // Trimming avoids a double slash, since path starts with "/".
        val conn = URL(api.trimEnd('/') + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.useCaches = false
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        // A body switches the request to POST; otherwise it stays GET.
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
        }
        return try {
            if (body != null) conn.outputStream.use { os -> os.write(body.toByteArray()) }
            val code = conn.responseCode
            // errorStream may be null, giving a null body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            Response(code, stream?.bufferedReader()?.use { it.readText() })
        } catch (e: IOException) {
            Response(-1, null)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * URLEncoder encodes for forms, so "a b" becomes "a+b"; this turns it into "a%20b". A literal
     * "+" is already "%2B".
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
