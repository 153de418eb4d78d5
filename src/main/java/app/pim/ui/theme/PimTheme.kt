/*
 * Resolves the appearance setting to light or dark, then gives the content both the matching
 * PimColors through LocalPimColors and a Material 3 scheme. Only four scheme roles are set, and
 * the rest keep library defaults.
 */
package app.pim.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

@Composable
fun PimTheme(appearance: Appearance, content: @Composable () -> Unit) {
    val dark = when (appearance) {
        Appearance.DARK -> true
        Appearance.LIGHT -> false
        // SYSTEM follows the device's dark-theme setting.
        Appearance.SYSTEM -> isSystemInDarkTheme()
    }
    val colors = if (dark) DarkPimColors else LightPimColors
    val scheme =
        if (dark) {
            darkColorScheme(
                primary = PimPalette.accent,
                onPrimary = PimPalette.onAccent,
                background = colors.background,
                surface = colors.card,
            )
        } else {
            // Light mode uses the deeper green as primary with white on it, since dark mode's
            // brighter accent pairs with dark onAccent text.
            lightColorScheme(
                primary = PimPalette.accentDeep,
                onPrimary = Color.White,
                background = colors.background,
                surface = colors.card,
            )
        }
    CompositionLocalProvider(LocalPimColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
