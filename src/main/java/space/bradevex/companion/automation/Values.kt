package space.bradevex.companion.automation

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import space.bradevex.companion.Prefs

/**
 * Phone states that automations and widget buttons can read. Each has its own
 * on/off toggle in the phone app. Sensitive values (your place, your
 * clipboard) default off.
 */
object Values {
    class Field(
        val key: String,
        val title: String,
        val description: String,
        val sensitive: Boolean = false,
        val needs: Need? = null,
    )

    val fields = listOf(
        Field("battery", "Battery", "Battery level, 0–100"),
        Field("charging", "Charging", "Whether it's plugged in"),
        Field("wifi", "Wi-Fi network", "The network's name (empty when not on Wi-Fi)", needs = Need.Location),
        Field("bluetooth", "Bluetooth devices", "Names of the connected Bluetooth devices", needs = Need.Bluetooth),
        Field("headphones", "Headphones", "Whether headphones are connected"),
        Field("volume", "Volume", "Media volume, 0–100"),
        Field("screen", "Screen", "Whether the screen is on"),
        Field("zone", "Place", "Which of your places the phone is at (empty when none)", sensitive = true),
        Field(
            "clipboard",
            "Clipboard",
            "What's copied. Android only lets Bradevex read it while the app is open.",
            sensitive = true,
        ),
        Field("name", "Phone name", "This phone's name"),
    )

    private fun key(f: Field) = "value:${f.key}"

    /**
     * Sensitive fields are on only when listed in valuesOn; all others are on unless listed in
     * automationsOff. A missing entry therefore means off for sensitive fields and on for the
     * rest.
     */
    fun enabled(c: Context, f: Field): Boolean {
        val p = Prefs(c)
        return if (f.sensitive) key(f) in p.valuesOn else key(f) !in p.automationsOff
    }

    /**
     * Writes to the same list that enabled reads for this field, so the two always agree.
     */
    fun set(c: Context, f: Field, on: Boolean) {
        val p = Prefs(c)
        if (f.sensitive) p.valuesOn = if (on) p.valuesOn + key(f) else p.valuesOn - key(f)
        else p.automationsOff = if (on) p.automationsOff - key(f) else p.automationsOff + key(f)
    }

    /** On AND its Android permission granted — readable right now. */
    fun usable(c: Context, f: Field): Boolean = enabled(c, f) && (f.needs == null || Features.granted(c, f.needs))

    /**
     * Read a set of values into one object, sending only what was asked for.
     * Returns the object plus notes on anything that wasn't sent. An empty
     * request reads every field.
     */
    fun read(c: Context, wanted: List<String>): Pair<JSONObject, List<String>> {
        val out = JSONObject()
        val skipped = mutableListOf<String>()
        // Only values the user has allowed (and granted) are reachable. Asked
        // for anyway → skipped with a reason, never sent.
        val keys = wanted.ifEmpty { fields.map { it.key } }.distinct().take(20)
        // Duplicates are dropped and at most 20 keys are read, e.g. ["battery","battery","x"]
        // becomes ["battery","x"] and "x" is noted as unknown.
        for (key in keys) {
            val f = fields.firstOrNull { it.key == key }
            when {
                f == null -> skipped += "$key (unknown)"
                !enabled(c, f) -> skipped += "$key (switched off in the phone app)"
                f.needs != null && !Features.granted(c, f.needs) -> skipped += "$key (needs “${f.needs.title}”)"
            }
            // The when above only records why a field is skipped. This check does the actual
            // stopping, so an unknown or unusable key is never read.
            if (f == null || !usable(c, f)) continue
            // A reader that throws gives null, so a failure is noted as unavailable instead of
            // ending the whole read.
            val value: Any? = runCatching {
                when (key) {
                    "battery" -> PhoneState.battery(c).level
                    "charging" -> PhoneState.battery(c).charging
                    "wifi" -> PhoneState.wifiName(c) ?: ""
                    "bluetooth" -> JSONArray(PhoneState.connectedBluetooth(c))
                    "headphones" -> PhoneState.headphones(c) != null
                    "volume" -> PhoneState.volume(c)
                    "screen" -> if (PhoneState.screen(c) == "off") "off" else "on"
                    "zone" -> PhoneState.zones(c).firstOrNull() ?: ""
                    "clipboard" -> PhoneState.clipboard(c)?.take(1000)
                    "name" -> PhoneState.deviceName(c)
                    else -> null
                }
            }.getOrNull()
            // Null from the clipboard gets its own note because Android blocks that read while the
            // app is in the background.
            if (value != null) out.put(key, value) else skipped += if (key == "clipboard")
                "clipboard (Android only allows it while the app is open)" else "$key (not available)"
        }
        return out to skipped
    }
}
