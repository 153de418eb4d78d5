/*
 * A settings sheet that reads appearance, the hidden-values flag, preferences, Pro status and
 * licence plan from view model flows. It writes each change back through a view model setter, so
 * the only state it keeps itself is the pending restore. Three activity-result launchers handle
 * files: CSV and JSON backup use CreateDocument and hand the chosen URI to an export call, while
 * restore uses OpenDocument and parks the URI in confirmRestore. An AlertDialog drawn after the
 * sheet then asks for confirmation.
 */
package app.pim.ui.sheets

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.pim.core.ProFeature
import app.pim.ui.PimViewModel
import app.pim.ui.home.dayLabel
import app.pim.ui.theme.Appearance
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.PimChip
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.Pim
import app.pim.ui.theme.SectionLabel
import app.pim.ui.wallets.ToggleRow

// Ajustes: aparência, privacidade, lembretes, captura, cotação, arquivos e Pro.
@Composable
fun SettingsSheet(
    viewModel: PimViewModel,
    onCategories: () -> Unit,
    onPro: (ProFeature?) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Pim.colors
    // Used only to start the system screen for notification listener access.
    val context = LocalContext.current
    val appearance by viewModel.appearance.collectAsStateWithLifecycle()
    val hidden by viewModel.hideValues.collectAsStateWithLifecycle()
    val prefs by viewModel.preferences.collectAsStateWithLifecycle()
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    // A null plan hides the button that releases this phone's key.
    val plan by viewModel.licensePlan.collectAsStateWithLifecycle()
    // The backup picked for restore waits here until the dialog confirms or cancels it.
    val confirmRestore = remember { mutableStateOf<Uri?>(null) }
    // A cancelled picker gives a null URI, and then nothing is exported.
    val csv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { viewModel.exportCsv(it) }
    }
    val backup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { viewModel.exportBackup(it) }
    }
    // Picking a file does not restore it yet; the URI only opens the dialog below, and a cancel
    // leaves it null so no dialog appears.
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        confirmRestore.value = uri
    }

    PimSheet(onDismiss = onDismiss) {
        SheetColumn {
            Text("Ajustes", style = PimFonts.display(24), color = c.text)

            SectionLabel("Aparência")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per Appearance entry; the chip matching the collected value is shown as
                // selected.
                Appearance.entries.forEach { a ->
                    PimChip(a.title, appearance == a, onClick = { viewModel.setAppearance(a) })
                }
            }
            // The hide toggle flips through toggleHide without a value, while the lock toggle
            // passes the new value to setLockEnabled.
            ToggleRow("Esconder valores", "Mostra •••• no lugar dos valores", hidden) { viewModel.toggleHide() }
            ToggleRow("Trancar o app", "Pede o desbloqueio do celular ao abrir", prefs.lockEnabled) {
                viewModel.setLockEnabled(it)
            }

            // Level n gives n reminders a day; 0 turns them off.
            SectionLabel("Lembretes")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The list index is the level sent, so reordering these titles would change which
                // level each chip stores.
                listOf("Desligado", "1x ao dia", "2x ao dia", "3x ao dia").forEachIndexed { level, title ->
                    PimChip(title, prefs.reminderLevel == level, onClick = { viewModel.setReminderLevel(level) })
                }
            }

            SectionLabel("Captura automática")
            ToggleRow("Ler notificações de pagamento", "Registra sozinho o que o banco avisa", prefs.autoCapture) {
                viewModel.setAutoCapture(it)
            }
            // Shown only while auto capture is on; its stored value stays when the row is hidden.
            if (prefs.autoCapture) {
                ToggleRow("Qualquer app", "Não só os bancos conhecidos", prefs.anyApp) { viewModel.setAnyApp(it) }
            }
            // Notification access is granted by the user in system settings, so this button only
            // opens that screen.
            GhostButton("Permitir acesso às notificações", onClick = {
                context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            })

            SectionLabel("Cotação do dia")
            // A stored time of zero or less counts as never fetched. Otherwise the day label is
            // followed by "%tR", which formats the millisecond Long as a 24-hour hour:minute time.
            Text(
                if (prefs.ratesFetchedAt <= 0L) "Ainda não buscada"
                else "Última busca: ${dayLabel(prefs.ratesFetchedAt)}, ${"%tR".format(prefs.ratesFetchedAt)}",
                color = c.muted, style = PimFonts.body(13),
            )
            // The text above changes only once the preferences flow emits the new fetch time.
            GhostButton("Atualizar cotação", onClick = { viewModel.refreshRates() })

            SectionLabel("Dados")
            // CSV export is a Pro feature; without it the Pro sheet opens on it.
            GhostButton("Exportar planilha (CSV)", onClick = {
                if (isPro) csv.launch("pim-gastos.csv") else onPro(ProFeature.EXPORT)
            })
            // Backup and restore are not gated by Pro; the file name is only the picker's
            // suggested default.
            GhostButton("Salvar backup", onClick = { backup.launch("pim-backup.json") })
            // Only files with the JSON MIME type are offered for restore.
            GhostButton("Restaurar backup", onClick = { restore.launch(arrayOf("application/json")) })
            GhostButton("Categorias", onClick = onCategories)

            SectionLabel("Pim Pro")
            // Null opens the Pro sheet without pointing at a particular feature.
            GhostButton(if (isPro) "Pim Pro ativo" else "Conhecer o Pim Pro", onClick = { onPro(null) })
            if (plan != null) {
                GhostButton("Liberar a chave deste celular", onClick = { viewModel.deactivateLicense() })
            }
        }
    }

    // The dialog is drawn outside the sheet while a URI is pending. Dismissing it or tapping
    // cancel sets the state back to null, and the confirm button receives the state holder as well
    // as the URI.
    confirmRestore.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { confirmRestore.value = null },
            confirmButton = { RestoreConfirmButton(viewModel, uri, confirmRestore, c) },
            dismissButton = { TextButton(onClick = { confirmRestore.value = null }) { CancelLabel(c) } },
            title = { Text("Restaurar backup?", style = PimFonts.title(18)) },
            text = { Text("Os dados atuais serão substituídos pelos do arquivo.", style = PimFonts.body(14), color = c.muted) },
            containerColor = c.card,
        )
    }
}
