/*
 * Writes text to a picker-chosen Uri on the IO dispatcher, throwing IllegalStateException when no
 * output stream opens.
 */
package app.pim.ui

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Grava [text] em um Uri escolhido no seletor. */
private suspend fun writeBackupText(context: Application, uri: Uri, text: String) {
    withContext(Dispatchers.IO) {
        // Mode "wt" truncates existing content, so a shorter backup leaves no trailing bytes.
        context.contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(text.toByteArray())
        } ?: throw IllegalStateException("Não consegui salvar o arquivo.")
    }
}
