/*
 * A callback adapter that finishes the picker activity, with the same effect as the back adapter.
 */
package space.bradevex.companion.automation

internal class PlacePickerCancel(private val receiver: PlacePickerActivity) :
    Function0<Unit> {
    override fun invoke() = receiver.finish()
}
