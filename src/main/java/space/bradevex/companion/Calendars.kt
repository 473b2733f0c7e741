/*
 * Queries the calendar provider to list accounts that own visible calendars and to map selected
 * account names to calendar row IDs. Each query catches a missing-permission error and returns
 * what it has instead of throwing.
 */
package space.bradevex.companion

import android.content.Context
import android.provider.CalendarContract

/** Account/calendari disponibili sul telefono (CalendarContract.Calendars). */
object Calendars {
    /** Account con almeno un calendario visibile, ordinati per nome. */
    fun accounts(context: Context): List<CalendarAccount> {
        // Counts visible calendars per account name. For example, three visible rows for one
        // account give a count of 3.
        val counts = LinkedHashMap<String, Int>()
        try {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars.ACCOUNT_NAME),
                "${CalendarContract.Calendars.VISIBLE} = 1", null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows with a null account name are skipped, not counted.
                    val name = c.getString(0) ?: continue
                    counts[name] = (counts[name] ?: 0) + 1
                }
            }
        } catch (e: SecurityException) {
            return emptyList()   // senza READ_CALENDAR
        }
        // The case-insensitive sort replaces the map's insertion order.
        return counts.map { (n, cnt) -> CalendarAccount(n, cnt) }
            .sortedBy { it.name.lowercase() }
    }

    /** _ID dei calendari appartenenti agli account selezionati. */
    fun idsFor(context: Context, accounts: Set<String>): List<Long> {
        // An empty selection returns at once without querying.
        if (accounts.isEmpty()) return emptyList()
        val ids = mutableListOf<Long>()
        try {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME),
                null, null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    // This query has no visibility filter, so hidden calendars of a selected
                    // account are included too.
                    if (c.getString(1) in accounts) ids += c.getLong(0)
                }
            }
        } catch (e: SecurityException) {
            // senza READ_CALENDAR: ritorna quanto raccolto finora
        }
        return ids
    }
}
