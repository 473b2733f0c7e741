package space.bradevex.companion.automation

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

/** The question as a dialog over whatever is on screen, opened from its notification. */
class AskActivity : ComponentActivity() {

    private val question = mutableStateOf<Questions.Question?>(null)
    private val error = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!show(intent)) return
        setContent { question.value?.let { AskContent(it, this, error.value) } }
    }

    // singleTop with CLEAR_TOP: a tap on another question's card reuses this dialog.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    /** Finishes when the intent carries no question. */
    private fun show(intent: Intent): Boolean {
        val q = Questions.Question.from(intent)
        if (q == null) {
            finish()
            return false
        }
        error.value = intent.getStringExtra(Questions.EXTRA_ERROR)
        question.value = q
        return true
    }
}
