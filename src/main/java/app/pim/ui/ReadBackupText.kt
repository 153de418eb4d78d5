package app.pim.ui

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lê o conteúdo de texto de um Uri escolhido no seletor. */
private suspend fun readBackupText(context: Application, uri: Uri): String = withContext(
    Dispatchers.IO,
) {
    // Reads the whole file into memory; a null stream becomes an exception, and use closes the
    // reader.
    context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        ?: throw IllegalStateException("Não consegui abrir o arquivo.")
}
