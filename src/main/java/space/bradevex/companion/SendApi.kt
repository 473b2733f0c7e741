/*
 * Wraps the transfer service's HTTP endpoints as blocking calls that return a Result. Each public
 * method reads the base URL from Prefs and hands a request lambda to call, which supplies the
 * bearer token and handles a 401. The Response then goes to parse, which turns the status and JSON
 * into Ok or a Failure with user-facing text. request sends small byte bodies and stream copies an
 * InputStream with progress reports; both set up the connection through open and take the reply
 * through read. A code of -1 means an IOException with no server reply, and sendFile uses -2 for a
 * Uri it couldn't open.
 */
package space.bradevex.companion

import android.content.Context
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the Bradevex transfer endpoints. Every call goes through [call], which retries once
 * after a 401 with a token that changed meanwhile or a refreshed one.
 *
 * Blocking: callers run these on a background thread. All return a [Result] with a plain-language
 * [Failure] rather than letting exception text reach the UI.
 */
object SendApi {

    /** A device that can be sent to. */
    data class Device(val id: String, val name: String, val kind: String, val online: Boolean, val canReceive: Boolean, val self: Boolean)

    /**
     * message is shown to the user; code and status are filled by parse from the error JSON and
     * HTTP status, while failures built locally keep status 0.
     */
    class Failure(val message: String, val code: String? = null, val status: Int = 0)

    /**
     * Err is a Result<Nothing>, and with out T one Err value fits any Result<T>.
     */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        data class Err(val failure: Failure) : Result<Nothing>
    }

    /**
     * Returned by parse for code -1, meaning the connection threw before any reply was read.
     */
    private val offline = Failure("Couldn't reach Bradevex. Check your connection and try again.")

    /** Files this big or smaller are POSTed whole; bigger ones go up in resumable parts. */
    const val PARTS_ABOVE = 90L * 1024 * 1024

    // --------------------------------------------------------------- devices

    fun devices(context: Context): Result<List<Device>> {
        // Read once before call, so both attempts of call hit the same base URL.
        val apiUrl = Prefs(context).apiUrl
        return parse(call(context) { request(apiUrl, "GET", "/transfers/devices", it) }) { body ->
            val arr = body.optJSONArray("devices") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    // Entries that aren't objects are dropped, and a missing devices array gives
                    // an empty list; can_receive defaults to true, while online and self default
                    // to false.
                    Device(
                        id = it.optString("id"),
                        name = it.optString("name").ifBlank { "Device" },
                        kind = it.optString("kind"),
                        online = it.optBoolean("online"),
                        canReceive = it.optBoolean("can_receive", true),
                        self = it.optBoolean("self"),
                    )
                }
            }
        }
    }

    // ------------------------------------------------------------------- send

    /** Shares/saves: everything kind-specific travels in [fields]. */
    fun send(context: Context, kind: String, to: List<String>, fields: JSONObject.() -> Unit = {}): Result<JSONObject> {
        val apiUrl = Prefs(context).apiUrl
        // Built and serialized once before call, so a 401 retry posts identical bytes; fields runs
        // last with the object as receiver and may add keys or overwrite kind and to.
        val json = JSONObject().apply {
            put("kind", kind)
            put("to", JSONArray(to))
            fields()
        }.toString()
        return parse(call(context) { request(apiUrl, "POST", "/transfers", it, json.toByteArray(), "application/json") }) { it }
    }

    /**
     * Sends a file from a content Uri, streaming its bytes. Files above [PARTS_ABOVE] go up in
     * parts. [onProgress] reports bytes sent.
     */
    fun sendFile(
        context: Context, uri: Uri, name: String, mime: String, size: Long, to: List<String>,
        onProgress: (Long) -> Unit,
    ): Result<JSONObject> {
        if (size > PARTS_ABOVE) return sendInParts(context, uri, name, mime, size, to, onProgress)

        val apiUrl = Prefs(context).apiUrl
        // Recipients are comma-joined and then encoded, e.g. ["a","b c"] gives to=a%2Cb%20c.
        val path = "/transfers" + "?to=${enc(to.joinToString(","))}"
        // The Uri is opened inside the block, so a retry after 401 reopens it and sends from the
        // start instead of from a consumed stream.
        val resp = call(context) { token ->
            val input = (try { context.contentResolver.openInputStream(uri) } catch (e: Exception) { null })
                ?: return@call Response(-2, null)
            input.use {
                stream(apiUrl, "POST", path, token, it, size, mime,
                    mapOf("X-Filename" to enc(name)), onProgress)
            }
        }
        // Checked before parse, which would otherwise show "error -2".
        if (resp.code == -2) return Result.Err(Failure("Couldn't read that file."))
        return parse(resp) { it }
    }

    /**
     * Resumable path: create the upload, send parts at their expected offsets, retry the same part
     * up to three times when offline, and accept a 409 whose received count already covers the
     * part so it isn't sent again.
     */
    private fun sendInParts(
        context: Context, uri: Uri, name: String, mime: String, size: Long, to: List<String>,
        onProgress: (Long) -> Unit,
    ): Result<JSONObject> {
        val apiUrl = Prefs(context).apiUrl
        val start = JSONObject().apply {
            put("name", name)
            put("size", size)
            put("mime", mime)
            put("to", JSONArray(to))
        }.toString()

        val created = parse(call(context) {
            request(apiUrl, "POST", "/transfers/uploads", it, start.toByteArray(), "application/json")
        }) { it }
        // If creating the upload fails, that Err is returned and no part is sent.
        val upload = when (created) { is Result.Err -> return created; is Result.Ok -> created.value }
        val id = upload.optString("upload")
        // Server part size, defaulting to 32 MiB, clamped to 1–90 MiB: 512 KiB becomes 1 MiB and
        // 200 MiB becomes 90 MiB, which also keeps the toInt below in range.
        val partSize = upload.optLong("part_size", 32L * 1024 * 1024)
            .coerceIn(1024L * 1024, PARTS_ABOVE)

        // Opened once for all parts; retries resend from buffer rather than rereading the file.
        val source = (try { context.contentResolver.openInputStream(uri) } catch (e: Exception) { null })
            ?: return Result.Err(Failure("Couldn't read that file."))
        source.use { input ->
            val buffer = ByteArray(partSize.toInt())
            // Bytes the server has accepted; it only advances after a 2xx or an accepted 409.
            var offset = 0L
            while (offset < size) {
                // Fill one part exactly (the final part is whatever's left).
                var filled = 0
                // Each read is capped at the bytes left, e.g. 100 MiB with 32 MiB parts gives
                // parts of 32, 32, 32 and 4 MiB.
                while (filled < buffer.size && (offset + filled) < size) {
                    val n = input.read(buffer, filled, minOf((buffer.size - filled).toLong(), size - offset - filled).toInt())
                    // An early end of stream sends a short part; the next pass then reads nothing
                    // and hits the error below.
                    if (n < 0) break
                    filled += n
                }
                if (filled == 0) return Result.Err(Failure("The file got shorter while sending it."))

                var attempt = 0
                while (true) {
                    // Each attempt wraps the buffer in a fresh stream so a retry resends the same
                    // bytes, and progress is shifted by offset to stay file-wide.
                    val resp = call(context) { token ->
                        stream(apiUrl, "PUT", "/transfers/uploads/$id?offset=$offset", token,
                            ByteArrayInputStream(buffer, 0, filled), filled.toLong(),
                            "application/octet-stream", emptyMap()) { sent -> onProgress(offset + sent) }
                    }
                    // An unreadable body becomes an empty object; the last part's reply is the
                    // final Ok value.
                    val reply = runCatching { JSONObject(resp.body ?: "{}") }.getOrElse { JSONObject() }
                    // E.g. offset 32 MiB with 32 MiB filled of 100 MiB and received 64 MiB: the
                    // part is taken as landed. On the last part a 409 goes to parse as an error.
                    val resumed = resp.code == 409 && reply.optLong("received", -1L) == (offset + filled) && offset + filled < size
                    when {
                        resp.code in 200..299 || resumed -> {
                            offset += filled
                            onProgress(offset)
                            if (offset >= size) return Result.Ok(reply)
                            break // next part
                        }
                        // Only -1 is retried, after waits of 2, 4 and 6 seconds, so a part is sent
                        // at most four times before parse returns the offline Failure.
                        resp.code == -1 && attempt < 3 -> { attempt++; Thread.sleep(2_000L * attempt) }
                        else -> return parse(resp) { it }
                    }
                }
            }
        }
        // Reached only when the loop never runs, e.g. a size of zero.
        return Result.Err(Failure("The upload didn't finish."))
    }

    /**
     * Form encoding turns spaces into "+", so they are swapped for %20; a literal plus is already
     * %2B and is unaffected.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ------------------------------------------------------------------ HTTP

    internal class Response(val code: Int, val body: String?)

    /** An authenticated JSON call to one of the station's other endpoints (the automations' DeviceApi). */
    internal fun json(context: Context, method: String, path: String, body: String? = null): Response =
        call(context) { request(Prefs(context).apiUrl, method, path, it, body?.toByteArray(), "application/json") }

    /** Authenticated call; on a 401 it retries once with a token that changed meanwhile or a refreshed one. */
    private fun call(context: Context, block: (String) -> Response): Response {
        val prefs = Prefs(context)
        // With no stored token, a 401 is returned without any request, so parse shows the sign-in
        // message.
        val first = prefs.accessToken.ifBlank { return Response(401, null) }
        val firstResp = block(first)
        if (firstResp.code != 401) return firstResp
        // If another caller stored a new token after first was read, it is used without
        // refreshing; otherwise the Api.refresh result, when non-null, is saved to prefs.
        val second = if (prefs.accessToken != first) prefs.accessToken
        else Api.refresh(prefs.apiUrl, prefs.refreshToken)?.also { prefs.accessToken = it }
        // No usable second token returns the first 401; a second 401 is returned as is, with no
        // further retry.
        return if (second.isNullOrBlank()) firstResp else block(second)
    }

    private fun <T> parse(resp: Response, ok: (JSONObject) -> T): Result<T> {
        if (resp.code in 200..299) {
            // An empty 2xx body becomes {}; bad JSON or an exception thrown inside ok both become
            // the "doesn't understand" failure.
            return try { Result.Ok(ok(JSONObject(resp.body ?: "{}"))) }
            catch (e: Exception) { Result.Err(Failure("Bradevex sent an answer the app doesn't understand.")) }
        }
        if (resp.code == -1) return Result.Err(offline)
        // A non-JSON error body is ignored; the message prefers error, then detail, then text
        // chosen by status.
        val body = resp.body?.let { runCatching { JSONObject(it) }.getOrNull() }
        val message = body?.optString("error")?.takeIf { it.isNotBlank() }
            ?: body?.optString("detail")?.takeIf { it.isNotBlank() }
            ?: when (resp.code) {
                401 -> "Sign in to Bradevex again."
                413 -> "That file is too big."
                429 -> "That's a lot of sending. Wait a minute and try again."
                else -> "Something went wrong (error ${resp.code}). Try again."
            }
        return Result.Err(Failure(message, body?.optString("code")?.takeIf { it.isNotBlank() }, resp.code))
    }

    private fun open(api: String, method: String, path: String, token: String): HttpURLConnection {
        // Trimming keeps a base ending in "/" from doubling the slash; paths here all start with
        // "/".
        val conn = URL(api.trimEnd('/') + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.useCaches = false
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        return conn
    }

    private fun request(api: String, method: String, path: String, token: String, body: ByteArray? = null, contentType: String? = null): Response {
        val conn = open(api, method, path, token)
        return try {
            if (body != null) {
                conn.doOutput = true
                contentType?.let { conn.setRequestProperty("Content-Type", it) }
                // Sets Content-Length and streams the body without buffering it.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            read(conn)
        } catch (e: IOException) {
            // Any IOException, including from read, is reported as -1.
            Response(-1, null)
        } finally {
            // Each connection is used for exactly one request.
            conn.disconnect()
        }
    }

    private fun stream(
        api: String, method: String, path: String, token: String,
        input: InputStream, size: Long, type: String,
        headers: Map<String, String>,
        onProgress: (Long) -> Unit,
    ): Response {
        val conn = open(api, method, path, token)
        // Longer than the 30 seconds open sets, since a whole part must upload before the reply.
        conn.readTimeout = 120_000 // a part can take a while to land
        return try {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", type)
            headers.forEach { (key, value) -> conn.setRequestProperty(key, value) }
            // A negative size, e.g. an unknown length passed to sendFile, switches to 64 KiB
            // chunks; with a fixed length, writing more or fewer bytes than declared raises an
            // IOException handled below.
            if (size >= 0) conn.setFixedLengthStreamingMode(size) else conn.setChunkedStreamingMode(64 * 1024)
            var sent = 0L
            conn.outputStream.use { out ->
                val buf = ByteArray(64 * 1024)
                var lastReport = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    sent += n
                    // Reports every 256 KiB, e.g. 1 MiB gives four reports in the loop plus the
                    // final one.
                    if (sent - lastReport >= 256 * 1024) { lastReport = sent; onProgress(sent) }
                }
            }
            // Final report with the exact total, which the loop may have skipped.
            onProgress(sent)
            read(conn)
        } catch (e: IOException) {
            // The server may already have answered; read its reply before concluding we're offline.
            runCatching { read(conn) }.getOrNull()?.takeIf { it.code > 0 } ?: Response(-1, null)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun read(conn: HttpURLConnection): Response {
        // responseCode throws IOException when the connection fails; callers map that to -1.
        val code = conn.responseCode
        // errorStream can be null, which leaves body null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.use { it.bufferedReader().readText() }
        return Response(code, body)
    }
}
