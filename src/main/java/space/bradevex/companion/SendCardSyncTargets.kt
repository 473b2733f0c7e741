/*
 * Hands the devices from an Ok result to ShareTargets.sync, so the caller must pass an Ok result.
 */
package space.bradevex.companion

internal class SendCardSyncTargets(
    private val activity: MainActivity,
    private val r: SendApi.Result<List<SendApi.Device>>,
) {
    suspend fun sync() {
        ShareTargets.sync(activity, (r as SendApi.Result.Ok).value)
    }
}
