/*
 * Defines the dark and light color sets and the composition local that supplies them, which
 * defaults to dark.
 */
package app.pim.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The arguments are positional, so their order must match the PimColors constructor.
 */
val DarkPimColors = PimColors(
    true,
    Color(0xFF0A0D0B),
    Color(0xFF141A16),
    Color(0xFF143D26),
    Color(0xFFF2F7F3),
    Color(0xFF9CA89F),
    Color(0xFF2A332D),
    PimPalette.accent,
    PimPalette.coral,
    PimPalette.amber,
    PimPalette.accent.copy(alpha = 0.24f),
    PimPalette.accentDeep.copy(alpha = 0.20f),
    Color.White.copy(alpha = 0.06f),
)

val LightPimColors = PimColors(
    false,
    Color(0xFFF3F5F2),
    Color.White,
    Color(0xFFDCFCE7),
    Color(0xFF101512),
    Color(0xFF65716A),
    Color(0xFFE2E8E3),
    // Acento mais escuro no tema claro.
    PimPalette.accentDeep,
    Color(0xFFC2410C),
    Color(0xFFB45309),
    PimPalette.accent.copy(alpha = 0.16f),
    PimPalette.accentDeep.copy(alpha = 0.08f),
    Color.Black.copy(alpha = 0.04f),
)

/**
 * When it is read without a provider, it yields the dark palette.
 */
val LocalPimColors = staticCompositionLocalOf { DarkPimColors }

fun colorFromHex(hex: String): Color {
    val value = hex.removePrefix("#").toLongOrNull(16)
    // The OR forces full alpha, so "#22C55E" becomes 0xFF22C55E, and unparsable text gets a fixed
    // fallback color.
    return Color(if (value != null) value or 0xFF000000 else 0xFF64748B)
}
