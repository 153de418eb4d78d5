package app.pim.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import app.pim.ui.theme.PimColors

// Rótulo do botão que cancela a restauração.
@Composable
internal fun RowScope.CancelLabel(c: PimColors) {
    // Only labels the button. Its click handling lives in the caller.
    Text("Cancelar", color = c.text)
}
