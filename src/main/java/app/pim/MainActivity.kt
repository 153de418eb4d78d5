package app.pim

import android.app.KeyguardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pim.ui.PimApp
import app.pim.ui.PimViewModel
import app.pim.ui.theme.PimTheme
import app.pim.widget.MainActivityAction

/**
 * Entrada do app: tema, raiz e os atalhos do widget e das notificações (ADD, RECAP).
 * Com a fechadura ligada, abre travado e destrava pela senha/biometria do próprio aparelho.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: PimViewModel by viewModels()

    private val credential = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) viewModel.unlock()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start locks; a recreation (e.g. rotation) keeps the state the view model holds.
        if (savedInstanceState == null && viewModel.settings.lockEnabled) viewModel.lock()
        handle(intent)
        setContent {
            val appearance by viewModel.appearance.collectAsStateWithLifecycle()
            PimTheme(appearance) { PimApp(viewModel, ::unlock) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        when (intent?.action) {
            MainActivityAction.ADD -> viewModel.requestAdd()
            MainActivityAction.RECAP -> viewModel.requestRecap()
        }
    }

    /** Pede a senha do aparelho; sem uma configurada, destrava na hora. */
    private fun unlock() {
        val keyguard = getSystemService(KeyguardManager::class.java)!!
        val check = if (keyguard.isDeviceSecure) {
            keyguard.createConfirmDeviceCredentialIntent("Pim", "Desbloqueie para ver seus gastos")
        } else {
            null
        }
        if (check == null) viewModel.unlock() else credential.launch(check)
    }
}
