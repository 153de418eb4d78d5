/*
 * Shows the confirm action of the restore dialog for one chosen backup uri.
 */
package app.pim.ui.sheets

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.pim.ui.PimViewModel
import app.pim.ui.theme.PimColors

// Confirma a restauração: restaura o backup escolhido e fecha o diálogo.
@Composable
internal fun RestoreConfirmButton(
    viewModel: PimViewModel,
    uri: Uri,
    confirmRestore: MutableState<Uri?>,
    c: PimColors,
) {
    // Starts the restore first, then clears the pending uri held in confirmRestore.
    TextButton(onClick = {
        viewModel.restoreBackup(uri)
        confirmRestore.value = null
    }) {
        // The label uses the theme's coral text color.
        Text("Restaurar", color = c.coralText)
    }
}
