package app.pim.ui.mascot

/** Como o Pim está se sentindo. */
enum class PimMood {
    /** Repouso calmo/neutro. */
    IDLE,
    /** Acenando. */
    WAVE,
    /** Concentrado, pensando. */
    THINK,
    /** Celebrando. */
    HAPPY,
    /** Espantado. */
    SHOCK,
    /** Dormindo. */
    SLEEP,
}
