/*
 * Adds nothing to HomeGlance except passing Kind.CUSTOM to its constructor.
 */
package space.bradevex.companion.home

class CustomHomeWidget : HomeGlance(Kind.CUSTOM)
