/*
 * Returns the activity's calendar accounts by delegating entirely to Calendars.accounts(this).
 */
package space.bradevex.companion

suspend fun MainActivity.loadCalendarAccounts(): List<CalendarAccount> = Calendars.accounts(this)
