package space.bradevex.companion.home

/** The shared Home glance, for widgets of any [Kind]. */
class BradevexHomeWidget : HomeGlance(Kind.ANY)
