/*
 * Enumerates four kinds: ANY alongside three specific ones.
 */
package space.bradevex.companion.home

enum class Kind { ANY, NOWPLAYING, DISCORD, CUSTOM }
