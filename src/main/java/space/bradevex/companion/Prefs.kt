/*
 * Keeps the companion app's settings, sign-in tokens, poll cursors and automation cache in one
 * private SharedPreferences file, with each value exposed as a typed property. Every getter reads
 * the stored value or a fixed default. Every setter writes one key with apply(), so the in-memory
 * value changes at once and the disk write happens later. Opaque data such as subscriptions,
 * places and the log is kept as plain strings that callers parse themselves. Two clear methods
 * remove groups of keys, so the next read of each falls back to its default.
 */
package space.bradevex.companion

import android.content.Context

/** Settings and sign-in tokens for the companion app. */
class Prefs(context: Context) {
    /**
     * MODE_PRIVATE keeps the file readable only by this app, which matters because it holds the
     * access and refresh tokens.
     */
    private val sp = context.getSharedPreferences("bradevex", Context.MODE_PRIVATE)

    /**
     * Defaults to false, so the feature stays off until it is set once.
     */
    var enabled: Boolean
        get() = sp.getBoolean("enabled", false)
        set(v) { sp.edit().putBoolean("enabled", v).apply() }

    // Temperature is reported by default.
    var sendTemperature: Boolean
        get() = sp.getBoolean("send_temperature", true)
        set(v) { sp.edit().putBoolean("send_temperature", v).apply() }

    // Battery saver is reported by default too.
    var sendBatterySaver: Boolean
        get() = sp.getBoolean("send_battery_saver", true)
        set(v) { sp.edit().putBoolean("send_battery_saver", v).apply() }

    // Calendar is off by default and opted into separately.
    var sendCalendar: Boolean
        get() = sp.getBoolean("send_calendar", false)
        set(v) { sp.edit().putBoolean("send_calendar", v).apply() }

    // Version-check cadence + dedupe
    var lastUpdateCheck: Long
        get() = sp.getLong("last_update_check", 0L)
        set(v) { sp.edit().putLong("last_update_check", v).apply() }
    /**
     * Defaults to 0 until a value is stored.
     */
    var notifiedUpdate: Int
        get() = sp.getInt("notified_update", 0)
        set(v) { sp.edit().putInt("notified_update", v).apply() }

    // Calendar ids excluded from reporting.
    var calendarExcluded: Set<String>
        get() = sp.getStringSet("calendar_excluded", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("calendar_excluded", v.toSet()).apply() }

    /**
     * The default is the empty string, so the !! cannot fail for a missing key, and a signed-out
     * state reads as "" rather than null.
     */
    var accessToken: String
        get() = sp.getString("access_token", "")!!
        set(v) { sp.edit().putString("access_token", v).apply() }

    /**
     * Removed along with the access token in clearTokens.
     */
    var refreshToken: String
        get() = sp.getString("refresh_token", "")!!
        set(v) { sp.edit().putString("refresh_token", v).apply() }

    /**
     * Only the access token is checked, so a blank or whitespace-only token also counts as signed
     * out.
     */
    val signedIn: Boolean get() = accessToken.isNotBlank()

    /**
     * Signing out also drops both poll cursors, so the next poll starts with an empty cursor. All
     * other settings are kept.
     */
    fun clearTokens() {
        sp.edit().remove("access_token").remove("refresh_token")
            .remove("notify_cursor").remove("state_cursor").apply()
    }

    // Receiving messages: on by default.
    var receiveNotifications: Boolean
        get() = sp.getBoolean("receive_notifications", true)
        set(v) { sp.edit().putBoolean("receive_notifications", v).apply() }

    // Poll cursors + display preferences
    var notifyCursor: String
        get() = sp.getString("notify_cursor", "")!!
        set(v) { sp.edit().putString("notify_cursor", v).apply() }
    /**
     * Like notifyCursor, this reads "" after clearTokens.
     */
    var stateCursor: String
        get() = sp.getString("state_cursor", "")!!
        set(v) { sp.edit().putString("state_cursor", v).apply() }
    /**
     * Defaults to false.
     */
    var openLinks: Boolean
        get() = sp.getBoolean("open_links", false)
        set(v) { sp.edit().putBoolean("open_links", v).apply() }
    /**
     * Defaults to "" until a target is stored.
     */
    var lastTarget: String
        get() = sp.getString("last_target", "")!!
        set(v) { sp.edit().putString("last_target", v).apply() }
    // Last sync time of the share-sheet targets
    var shareTargetsSynced: Long
        get() = sp.getLong("share_targets_synced", 0L)
        set(v) { sp.edit().putLong("share_targets_synced", v).apply() }

    /**
     * DEFAULT_API is a plain val, not a const, and is used only as the fallback when api_url has
     * never been written.
     */
    companion object {
        val DEFAULT_API = "https://companion-service.example/api"
    }
    /**
     * Once a value is written it always wins over DEFAULT_API, and removing the key brings the
     * default back.
     */
    var apiUrl: String
        get() = sp.getString("api_url", DEFAULT_API)!!
        set(v) { sp.edit().putString("api_url", v).apply() }

    // Bases of the third-party services (forecast, listens, place search); a run or test may
    // point them at the stand-ins of stubs/station.py.
    var weatherUrl: String
        get() = sp.getString("weather_url", "https://api.open-meteo.com")!!
        set(v) { sp.edit().putString("weather_url", v).apply() }
    var listensUrl: String
        get() = sp.getString("listens_url", "https://api.listenbrainz.org")!!
        set(v) { sp.edit().putString("listens_url", v).apply() }
    var searchUrl: String
        get() = sp.getString("search_url", "https://nominatim.openstreetmap.org")!!
        set(v) { sp.edit().putString("search_url", v).apply() }

    // Automations master switch; defaults to the receive-notifications setting.
    var automations: Boolean
        get() = sp.getBoolean("automations", sp.getBoolean("receive_notifications", true))
        set(v) { sp.edit().putBoolean("automations", v).apply() }
    // Entries that have been turned off.
    var automationsOff: Set<String>
        get() = sp.getStringSet("automations_off", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("automations_off", v.toSet()).apply() }
    // Entries whose values have been turned on.
    var valuesOn: Set<String>
        get() = sp.getStringSet("values_on", emptySet()) ?: emptySet()
        set(v) { sp.edit().putStringSet("values_on", v.toSet()).apply() }

    // The automation subscriptions, stored as a string.
    var automationSubscriptions: String
        get() = sp.getString("automation_subscriptions", "")!!
        set(v) { sp.edit().putString("automation_subscriptions", v).apply() }

    // The automation capabilities, stored as a string.
    var automationCapabilities: String
        get() = sp.getString("automation_capabilities", "")!!
        set(v) { sp.edit().putString("automation_capabilities", v).apply() }

    // Saved places, stored as a string.
    var places: String
        get() = sp.getString("places", "")!!
        set(v) { sp.edit().putString("places", v).apply() }

    // Automation run log and outbox, stored as strings.
    var automationLog: String
        get() = sp.getString("automation_log", "")!!
        set(v) { sp.edit().putString("automation_log", v).apply() }
    /**
     * Cleared by clearAutomations along with the log.
     */
    var automationOutbox: String
        get() = sp.getString("automation_outbox", "")!!
        set(v) { sp.edit().putString("automation_outbox", v).apply() }
    // Per-rule last-ran state, stored as a string.
    var automationRan: String
        get() = sp.getString("automation_ran", "")!!
        set(v) { sp.edit().putString("automation_ran", v).apply() }

    // Clears the automation cache (subscriptions, capabilities, log, outbox, ran-at). The master switch
    // and the per-entry sets are kept.
    fun clearAutomations() {
        // places, automations, automations_off and values_on are not removed here, so user choices
        // survive while the cached data resets to "".
        sp.edit().remove("automation_subscriptions").remove("automation_capabilities")
            .remove("automation_log").remove("automation_outbox").remove("automation_ran").apply()
    }
}
