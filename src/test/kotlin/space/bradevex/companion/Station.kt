package space.bradevex.companion

import android.content.Context
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The station stub (stubs/station.py) on a free port of 127.0.0.1 for one test class or test,
 * with its admin surface playing the station's other clients.
 */
class Station : ExternalResource() {
    lateinit var url: String
    private lateinit var proc: Process

    override fun before() {
        val script = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/station.py") }.first { it.exists() }
        proc = ProcessBuilder("python3", script.path, "--port", "0").redirectErrorStream(true).start()
        val first = proc.inputStream.bufferedReader().readLine() ?: error("station did not start")
        url = "http://127.0.0.1:" + first.removePrefix("port ").trim()
        Thread { proc.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }.apply { isDaemon = true }.start()
    }

    override fun after() { proc.destroy() }

    /** An admin call; returns the reply's text (any status). */
    fun admin(method: String, path: String, body: String? = null, type: String = "application/json"): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val s = if (c.responseCode < 400) c.inputStream else c.errorStream
        return s?.bufferedReader()?.use { it.readText() } ?: ""
    }

    fun get(path: String) = JSONObject(admin("GET", path))

    /** Creates a device: {id, refresh_token, access_token}. */
    fun device(name: String, kind: String = "phone") =
        JSONObject(admin("POST", "/admin/devices", JSONObject().put("name", name).put("kind", kind).toString()))

    /** Creates a phone and signs the app in as it, as the sign-in screen leaves Prefs. */
    fun signIn(ctx: Context, name: String = "Phone"): JSONObject = device(name).also {
        val p = Prefs(ctx)
        p.apiUrl = url
        p.refreshToken = it.getString("refresh_token")
        p.accessToken = it.getString("access_token")
    }
}

/** Runs the main looper until [ok] holds for what [what] gives (20 s at most), and returns that. */
fun <T> until(what: () -> T, ok: (T) -> Boolean): T {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val v = what()
        if (ok(v) || System.currentTimeMillis() > end) return v
        Thread.sleep(100)
    }
}
