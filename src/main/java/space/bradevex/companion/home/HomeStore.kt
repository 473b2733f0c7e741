package space.bradevex.companion.home

import android.content.Context

import org.json.JSONObject

/**
 * Configuration and last stored data of every home widget, kept in one
 * preferences file.
 */
object HomeStore {
    /**
     * One file holds all keys: "cfg:" and "data:" prefixes plus "account" and "last_run".
     * clearData depends on these names.
     */
    private fun sp(context: Context) =
        context.getSharedPreferences("home_widgets", Context.MODE_PRIVATE)

    /** One widget's configuration. */
    fun config(context: Context, appWidgetId: Int): HomeConfig? = HomeConfig.of(
        sp(context).getString("cfg:$appWidgetId", null),
    )

    fun save(context: Context, appWidgetId: Int, config: HomeConfig) =
        sp(context).edit().putString("cfg:$appWidgetId", config.json().toString()).apply()

    /** Drop the configuration of the given widgets. */
    fun forget(context: Context, appWidgetIds: IntArray) {
        val editor = sp(context).edit()
        // All removals go into one editor and are applied together.
        for (id in appWidgetIds) editor.remove("cfg:$id")
        editor.apply()
    }

    /** The stored data for a key, with its save time and any problem; null when absent or unreadable. */
    fun entry(context: Context, key: String): Entry? {
        val text = sp(context).getString("data:$key", null) ?: return null
        // Stored text that is not valid JSON is treated as absent.
        val stored = runCatching { JSONObject(text) }.getOrNull() ?: return null
        return Entry(
            data = stored.optJSONObject("data"),
            at = stored.optLong("at"),
            problem = stored.optString("problem").ifBlank { null },
        )
    }

    /** Store fresh data for a key, clearing any earlier problem. */
    fun saveData(context: Context, key: String, data: JSONObject) {
        // Leaving out "problem" is what clears an earlier problem.
        val stored = JSONObject().put("data", data).put("at", System.currentTimeMillis())
        sp(context).edit().putString("data:$key", stored.toString()).apply()
    }

    /** Record a problem for a key, keeping its earlier data unless the problem is "removed". */
    fun saveProblem(context: Context, key: String, problem: String) {
        val previous = entry(context, key)
        val stored = JSONObject()
            .put("data", if (problem == "removed") null else previous?.data)
            .put("at", previous?.at ?: 0L)
            .put("problem", problem)
        sp(context).edit().putString("data:$key", stored.toString()).apply()
    }

    /** The stored account id; empty when none stored. */
    fun account(context: Context): String =
        sp(context).getString("account", "")!!

    /** Store the account id. */
    fun setAccount(context: Context, id: String) =
        sp(context).edit().putString("account", id).apply()

    /** Time of the last recorded run in millis, 0 when none. */
    fun lastRun(context: Context): Long = sp(context).getLong("last_run", 0L)

    /** Record a run at the current time. */
    fun markRun(context: Context) =
        sp(context).edit().putLong("last_run", System.currentTimeMillis()).apply()

    /** Drop stored data, account and last run time; widget configurations stay. */
    fun clearData(context: Context) {
        // Keys are matched on a snapshot of current entries; "cfg:" keys are never removed.
        sp(context).edit().also { editor ->
            sp(context).all.keys
                .filter { it.startsWith("data:") || it == "account" || it == "last_run" }
                .forEach(editor::remove)
        }.apply()
    }
}
