package app.pim.ui.theme

import androidx.compose.ui.graphics.Color

/** Vivid accents — identical in both modes. */
object PimPalette {
    /**
     * These colors never change with appearance; only the semantic colors in PimColors do.
     */
    val accent = Color(0xFF22C55E)
    val accentSoft = Color(0xFF4ADE80)
    val accentDeep = Color(0xFF15803D)
    /**
     * Dark text on the bright green is kept for contrast on accent fills.
     */
    val onAccent = Color(0xFF052E16) // text on accent fills
    val coral = Color(0xFFF07A5A)
    val amber = Color(0xFFFAC775)
}
