package space.bradevex.companion.home

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

/**
 * Arms (or disarms) the Home calls. Periodic: a 15-minute [PeriodicWorkRequest], online-gated,
 * [ExistingPeriodicWorkPolicy.KEEP] so re-enqueuing on every app start doesn't reset the clock. On-demand
 * ([soon]): a one-time request.
 */
object HomeWork {

    /**
     * Separate unique names keep the periodic and one-shot chains apart, so cancel() leaves
     * one-shot runs alone.
     */
    private const val PERIODIC = "home-widgets"
    private const val SOON = "home-widgets-now"
    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun schedule(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<HomeWorker>(15, TimeUnit.MINUTES).setConstraints(online).build(),
        )
    }

    /** Kick a one-shot refresh now, pulling just [keys] when given, or everything when null. Appended
     *  to any pending run of the same name rather than replacing it. */
    fun soon(context: Context, keys: Set<String>? = null) {
        val request = OneTimeWorkRequestBuilder<HomeWorker>()
            .setConstraints(online)
            .apply { if (keys != null) setInputData(workDataOf("keys" to keys.toTypedArray())) }
            .build()
        // This appends after pending work. If the existing chain failed or was cancelled, the new
        // request replaces it.
        WorkManager.getInstance(context).enqueueUniqueWork(SOON, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    /** Disarm the Home periodic call. */
    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
    }
}
