package space.bradevex.companion.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// AskDialog is the question as a dialog: an AlertDialog, so a tap outside — or back — dismisses it.
@Composable
internal fun AskDialog(q: Questions.Question, activity: AskActivity, firstError: String?) {
    // Keyed by the question's id so a replaced (superseded) ask starts with a clean slate.
    val attempt = remember(q.id) { mutableStateOf("") }
    // Seeded from firstError only when this question id is first remembered; any edit to the field
    // clears it.
    val error = remember(q.id) { mutableStateOf(firstError) }

    // Read on every composition; when the id is in Questions.closed, the effect below finishes the
    // activity instead of leaving a stale dialog.
    val closed = q.id in Questions.closed

    // A one-shot effect, keyed on closed: once the question is closed the activity finishes.
    LaunchedEffect(closed) {
        if (closed) activity.finish()
    }

    AlertDialog(
        onDismissRequest = activity::finish,
        title = { Text(q.title) },
        confirmButton = { AskConfirm(q, activity, attempt, error) },
        dismissButton = { AskDismissButton(activity) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                q.message?.let { Text(it) }
                q.automation?.let { name ->
                    Text(
                        "Asked by your automation “$name”",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Only the "ask" kind shows choice buttons; every other kind, including
                // unrecognised ones, gets a free-text field.
                if (q.kind != "ask") {
                    OutlinedTextField(
                        value = attempt.value,
                        onValueChange = { attempt.value = it; error.value = null },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(
                                when (q.kind) {
                                    "ask_number" -> "Type a number"
                                    else -> "Type your answer"
                                }
                            )
                        },
                        supportingText = error.value?.let { msg -> { Text(msg) } },
                        isError = error.value != null,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (q.kind == "ask_number") {
                                // The keyboard type is only an input hint; the raw typed text is
                                // still sent for Questions.answer to accept or reject.
                                KeyboardType.Decimal
                            } else {
                                KeyboardType.Text
                            },
                            imeAction = ImeAction.Send,
                        ),
                        keyboardActions = KeyboardActions(onSend = {
                            sendAnswer(activity, q, attempt, error, null, null)
                        }),
                        singleLine = q.kind == "ask_number",
                    )
                } else {
                    // One full-width button per choice.
                    q.choices.forEachIndexed { i, choice ->
                        Button(
                            onClick = { sendAnswer(activity, q, attempt, error, choice, i) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { AskChoiceLabel(choice) }
                    }
                }
            }
        },
    )
}

// sendAnswer submits the typed/chosen answer: an accepted answer finishes the activity, a
// rejection shows the returned reason and keeps the dialog open to retry.
private fun sendAnswer(
    activity: AskActivity,
    q: Questions.Question,
    attempt: MutableState<String>,
    error: MutableState<String?>,
    choice: String?,
    index: Int?,
) {
    // Choice answers send the choice and its index with null text; typed answers send the text
    // with a null choice and index.
    val reason = Questions.answer(
        activity,
        q,
        choice,
        index,
        if (q.kind == "ask") null else attempt.value,
    )
    // A null reason means the answer was accepted; anything else stays on screen until the next
    // edit or attempt.
    if (reason != null) error.value = reason else activity.finish()
}

// AskConfirm sends a typed answer; multiple choice is answered by its buttons, so it has none.
@Composable
internal fun AskConfirm(
    q: Questions.Question,
    activity: AskActivity,
    attempt: MutableState<String>,
    error: MutableState<String?>,
) {
    if (q.kind != "ask") {
        TextButton(onClick = { sendAnswer(activity, q, attempt, error, null, null) }) { Text("Send") }
    }
}

// Closing the dialog leaves the question waiting in the shade.
@Composable
internal fun AskDismissButton(activity: AskActivity) {
    TextButton(onClick = activity::finish) { Text("Later") }
}

@Composable
internal fun AskChoiceLabel(choice: String) {
    Text(choice)
}
