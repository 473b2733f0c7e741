/*
 * A callback adapter that forwards each invocation to the activity's fitCircle method.
 */
package space.bradevex.companion.automation

internal class PlacePickerFitCircle(private val receiver: PlacePickerActivity) :
    Function0<Unit> {
    override fun invoke() = receiver.fitCircle()
}
