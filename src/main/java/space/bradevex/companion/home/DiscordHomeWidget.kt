/*
 * Adds nothing to HomeGlance except passing Kind.DISCORD to its constructor.
 */
package space.bradevex.companion.home

class DiscordHomeWidget : HomeGlance(Kind.DISCORD)
