/*
 * Restarts the foreground telemetry service after a device boot or after this app's package is
 * replaced. It only does so when the service's needed check on the stored preferences passes. A
 * boot also notifies automations first, if they are enabled.
 */
package space.bradevex.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import space.bradevex.companion.automation.Automations

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // QUICKBOOT_POWERON is matched as a raw action string alongside the standard boot action.
        val boot = action == Intent.ACTION_BOOT_COMPLETED || action == "android.intent.action.QUICKBOOT_POWERON"
        // Riavvia il servizio anche dopo l'aggiornamento del pacchetto.
        val updated = action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!boot && !updated) return
        val prefs = Prefs(context.applicationContext)
        if (!TelemetryService.needed(prefs)) return
        // Solo al boot (non all'aggiornamento) avvisa le automazioni.
        if (!updated && prefs.automations) Automations.onBoot(context)
        ContextCompat.startForegroundService(
            context.applicationContext,
            Intent(context.applicationContext, TelemetryService::class.java)
        )
    }
}
