package space.bradevex.companion.home

/** The home screen's visual treatment. */
enum class Look {
    /**
     * Declaration order fixes each entry's ordinal and values() order.
     */
    GLASS, SOLID, CLEAR;
}
