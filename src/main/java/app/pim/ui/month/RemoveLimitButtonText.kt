/*
 * Renders the remove-limit label as row content, coloured with the theme's coral text colour.
 */
package app.pim.ui.month

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.pim.ui.theme.PimColors

@Composable
internal fun RowScope.RemoveLimitButtonText(c: PimColors) {
    Text("Tirar limite", color = c.coralText)
}
