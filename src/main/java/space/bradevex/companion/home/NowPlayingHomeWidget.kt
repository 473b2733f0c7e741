package space.bradevex.companion.home

/** The now-playing widget. */
class NowPlayingHomeWidget : HomeGlance(Kind.NOWPLAYING)
