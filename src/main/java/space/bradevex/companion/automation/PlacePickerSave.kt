/*
 * A callback adapter that forwards each invocation to the activity's save method.
 */
package space.bradevex.companion.automation

internal class PlacePickerSave(private val receiver: PlacePickerActivity) :
    Function0<Unit> {
    override fun invoke() = receiver.save()
}
