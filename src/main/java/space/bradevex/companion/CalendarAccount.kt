/*
 * Pairs an account name with its number of calendars.
 */
package space.bradevex.companion

data class CalendarAccount(val name: String, val calendars: Int)
