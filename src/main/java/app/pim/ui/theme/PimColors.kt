package app.pim.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Resolved semantic colors for the current appearance.
 */
data class PimColors(
    val isDark: Boolean,
    val background: Color,
    val card: Color, // card fill
    val cardSoft: Color, // slightly lifted card fill
    val text: Color, // primary text
    val muted: Color, // secondary text
    val line: Color,
    val accentText: Color, // text/icons on the faint accent wash
    val coralText: Color,
    val amberText: Color,
    val glowTop: Color,
    val glowSide: Color,
    val cardStroke: Color, // card hairline
) {
    /** Vivid accents — identical in both modes, sourced from [PimPalette]. */
    val accent: Color
        get() = PimPalette.accent
    /**
     * Getters rather than stored fields keep these accents out of equals, copy and the
     * constructor.
     */
    val accentSoft: Color
        get() = PimPalette.accentSoft
    val onAccent: Color
        get() = PimPalette.onAccent
    /**
     * No vivid amber getter here; only amberText comes through the theme.
     */
    val coral: Color
        get() = PimPalette.coral
}
