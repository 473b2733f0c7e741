/*
 * Runs as a WorkManager job that passes an optional key set from its input data to HomeRefresh,
 * reporting success either way.
 */
package space.bradevex.companion.home

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class HomeWorker(context: Context, params: WorkerParameters) :
	CoroutineWorker(context, params) {

	override suspend fun doWork(): Result {
		// Nothing to refresh when no home widget is placed
		if (!HomeWidgets.any(applicationContext)) return Result.success()
		// An absent keys array yields null.
		val keys = inputData.getStringArray("keys")?.toSet()
		HomeRefresh.run(applicationContext, keys)
		return Result.success()
	}
}
