package space.bradevex.companion.home

/**
 * Per-instance colour scheme treatment — same idea as [Look] for background, but for how the
 * content flips light/dark. `AUTO` follows the system day/night; `DARK`/`LIGHT` override the
 * system per widget.
 */
enum class Theme { AUTO, DARK, LIGHT }
