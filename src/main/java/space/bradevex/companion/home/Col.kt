package space.bradevex.companion.home

import androidx.compose.ui.graphics.Color

/** A colour paired for the dark and the light theme. */
data class Col(val dark: Color, val light: Color)
