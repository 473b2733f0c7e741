package space.bradevex.companion

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: the station stub, this phone signed in to it (what the sign-in screen leaves in
 * Prefs), MainActivity launched, and a picture of the screen saved to target/start/main.png.
 * Not a test (surefire's default patterns skip the name); run it with
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @get:Rule val station = Station()
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        station.signIn(ApplicationProvider.getApplicationContext<Application>())
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        // The build's output dir (target/, by default) holds test-classes/ and, now, start/main.png.
        val out = generateSequence(File(StartApp::class.java.getResource("StartApp.class")!!.toURI())) { it.parentFile }
            .first { it.name == "test-classes" }.parentFile
        val png = File(out, "start/main.png").apply { parentFile.mkdirs() }
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $png")
    }
}
