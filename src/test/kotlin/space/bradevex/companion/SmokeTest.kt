/*
 * Checks that the app's resources load under Robolectric: a string, and a dimension that must
 * equal 16 dp converted to pixels by the screen density.
 */
package space.bradevex.companion

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun loads() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Bradevex", ctx.getString(R.string.home_any_label))
        assertEquals(16f * ctx.resources.displayMetrics.density, ctx.resources.getDimension(R.dimen.home_radius))
    }
}
