/*
 * Copies the stored sendCalendar preference into the given Compose state, overwriting its current
 * value.
 */
package space.bradevex.companion

import androidx.compose.runtime.MutableState

suspend fun MainActivity.syncShareCalendarFromPrefs(shareCalendar: MutableState<Boolean>) {
    shareCalendar.value = prefs.sendCalendar
}
