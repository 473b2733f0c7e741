package space.bradevex.companion

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Full screen, also over the lock screen, while [Ringer] rings: who rings, and Stop. */
class RingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        setContent {
            MaterialTheme(colorScheme = appDark) {
                val ringing = Ringer.ringing
                // Closes itself once the ring ends, by Stop here or anywhere else.
                LaunchedEffect(ringing) { if (!ringing) finish() }
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("Your phone is ringing", style = MaterialTheme.typography.headlineSmall)
                        Ringer.from?.let { Text("Rung from $it") }
                        Spacer(Modifier.height(32.dp))
                        Button(onClick = { Ringer.stop(this@RingActivity) }) { Text("Stop") }
                    }
                }
            }
        }
    }
}
