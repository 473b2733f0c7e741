package space.bradevex.companion

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Chiamate HTTP verso lo station. */
object Api {
    /** true se /healthz risponde 200 (proxy per base_url raggiungibile). */
    fun health(apiUrl: String): Boolean {
        val conn = (URL("${apiUrl.trimEnd('/')}/healthz").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 4000; readTimeout = 4000
        }
        return try { conn.responseCode == 200 } catch (_: Exception) { false } finally { conn.disconnect() }
    }

    /** POST snapshot del telefono. Ritorna l'HTTP code (-1 se errore di rete o token vuoto). */
    fun postPhone(apiUrl: String, accessToken: String, jsonBody: String): Int {
        if (accessToken.isBlank()) return -1
        val conn = (URL("${apiUrl.trimEnd('/')}/state/phone").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000; readTimeout = 10000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            conn.outputStream.use { it.write(jsonBody.toByteArray()) }
            conn.responseCode
        } catch (_: Exception) {
            -1
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Esito della long-poll unificata /notifications/wait.
     * code == -1 → errore di rete o timeout client; code 2xx → [body] è il testo della risposta.
     */
    class Result(val code: Int, val body: String?)

    /**
     * Long-poll UNIFICATA: connette il socket (poi a [onConnected], quando il canale dati esiste già),
     * blocca fino a notifica o timeout. [onOpen] riceve il connection appena aperto per permetterne
     * il disconnect (cancellazione esterna).
     */
    fun waitNotifications(apiUrl: String, accessToken: String, since: String?, timeoutS: Int,
                          kinds: List<String>, state: String? = null, wantState: Boolean = false,
                          onOpen: (HttpURLConnection) -> Unit = {},
                          onConnected: () -> Unit = {}): Result {
        val kindList = (kinds + if (wantState) listOf("state") else emptyList()).joinToString(",")
        val sincePart = if (since == null) "" else "&since=" + URLEncoder.encode(since, "UTF-8")
        val stateAnchor = if (wantState && state != null) "&state=" + URLEncoder.encode(state, "UTF-8") else ""
        val query = "timeout=$timeoutS&kinds=$kindList$sincePart$stateAnchor"
        val conn = (URL("${apiUrl.trimEnd('/')}/notifications/wait?$query").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 15000; readTimeout = (timeoutS + 20) * 1000
            useCaches = false
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
        }
        onOpen(conn)
        return try {
            conn.connect()
            onConnected()
            val code = conn.responseCode
            if (code in 200..299) Result(code, conn.inputStream.bufferedReader().use { it.readText() })
            else { conn.errorStream?.use { it.readBytes() }; Result(code, null) }
        } catch (_: Exception) {
            conn.disconnect(); Result(-1, null)
        }
    }

    /** Scambia il refresh_token con un nuovo access_token (null se fallisce / refresh vuoto). */
    fun refresh(apiUrl: String, refreshToken: String): String? {
        if (refreshToken.isBlank()) return null
        val conn = (URL("${apiUrl.trimEnd('/')}/device/refresh").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 10000; readTimeout = 10000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            conn.outputStream.use { it.write(JSONObject().put("refresh_token", refreshToken).toString().toByteArray()) }
            if (conn.responseCode !in 200..299) return null
            val payload = conn.inputStream.bufferedReader().readText()
            JSONObject(payload).optString("access_token").takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }
}
