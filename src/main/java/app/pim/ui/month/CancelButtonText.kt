/*
 * Renders the cancel label as row content, coloured with the theme's plain text colour.
 */
package app.pim.ui.month

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.pim.ui.theme.PimColors

@Composable
internal fun RowScope.CancelButtonText(c: PimColors) {
    Text("Cancelar", color = c.text)
}
