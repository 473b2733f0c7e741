package space.bradevex.companion

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/** Brand palette and the app's dark color scheme. */
val brand = Color(0xFF8B6DFF)
val BrandDeep = Color(0xFF5B3DF0)
val mint = Color(0xFF4ADE80)
/**
 * Only the roles listed here are overridden; every other role keeps darkColorScheme's default.
 * Secondary and tertiary share mint.
 */
val appDark: ColorScheme = darkColorScheme(
    primary = brand, onPrimary = Color.White,
    primaryContainer = Color(0xFF2A2145), onPrimaryContainer = Color(0xFFD9CCFF),
    secondary = mint,
    tertiary = mint,
    background = Color(0xFF0F0D16), onBackground = Color(0xFFF3F1F8),
    surface = Color(0xFF17141F), onSurface = Color(0xFFF3F1F8),
    surfaceVariant = Color(0xFF221D31), onSurfaceVariant = Color(0xFFA49CB6),
)
