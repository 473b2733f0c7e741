package space.bradevex.companion

/** Where a send or ring stands, as [Sender] reports it and [SendStatus] draws it. */
sealed interface SendPhase {
    data object Idle : SendPhase
    data class Sending(val label: String, val progress: Float?) : SendPhase
    data class Done(val label: String) : SendPhase
    data class Failed(val message: String) : SendPhase
}
