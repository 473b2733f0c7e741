/*
 * Loads the device list by passing the activity to SendApi.devices.
 */
package space.bradevex.companion

internal class SendCardDevices(private val activity: MainActivity) {
    suspend fun load(): SendApi.Result<List<SendApi.Device>> = SendApi.devices(activity)
}
