package space.bradevex.companion.automation

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class PlacePickerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Screen sits inside MaterialTheme, so the colours and text styles it reads come from this
        // theme.
        setContent {
            MaterialTheme {
                Screen()
            }
        }
    }

}
