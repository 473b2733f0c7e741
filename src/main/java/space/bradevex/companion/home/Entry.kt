/*
 * Holds an optional JSON payload, a time and an optional problem code, and defines three named
 * codes.
 */
package space.bradevex.companion.home

import org.json.JSONObject

data class Entry(val data: JSONObject?, val at: Long, val problem: String?) {
    companion object {
        const val SIGNED_OUT = "signed_out"
        const val REMOVED = "removed"
        const val OFFLINE = "offline"
    }
}
