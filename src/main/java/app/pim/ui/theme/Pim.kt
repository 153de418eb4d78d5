/*
 * Exposes the current composition's PimColors through a composable getter.
 */
package app.pim.ui.theme

import androidx.compose.runtime.Composable

/** Access:  Pim.colors.accent  etc. */
object Pim {
    val colors: PimColors
        @Composable get() = LocalPimColors.current
}
