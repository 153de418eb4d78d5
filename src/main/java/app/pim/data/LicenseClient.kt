package app.pim.data

import android.os.Build
import app.pim.core.License
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Conversa com a API de chaves da loja (Polar, portal do cliente: sem token). Quem julga cada
 * resposta é [License]; aqui só mora a rede e o que se guarda em [Settings].
 * Endereço configurável (-Dpim.license.url=http://localhost:PORTA) para apontar ao stand-in.
 */
class LicenseClient(private val settings: Settings) {

    sealed interface Outcome {
        data class Active(val plan: String) : Outcome
        data class Failed(val message: String) : Outcome
    }

    /** Ativa a chave neste aparelho e guarda a ativação quando a loja confirma. */
    suspend fun activate(key: String): Outcome = withContext(Dispatchers.IO) {
        val trimmed = key.trim()
        val body = request(trimmed).put("label", "Pim · ${Build.MODEL}")
        val (code, text) = runCatching { post("activate", body) }.getOrNull()
            ?: return@withContext Outcome.Failed(OFFLINE)
        when (val decision = judge(License.parseActivation(code, text))) {
            is License.Decision.Active -> {
                val plan = plan(decision.expiresAt)
                settings.saveLicense(trimmed, decision.activationId.orEmpty(), plan, System.currentTimeMillis())
                Outcome.Active(plan)
            }
            is License.Decision.Rejected -> Outcome.Failed(decision.message)
        }
    }

    /** Confirma a licença guardada quando o cache venceu; sem resposta definitiva, vale a tolerância. */
    suspend fun revalidateIfNeeded() = withContext(Dispatchers.IO) {
        val key = settings.licenseKey ?: return@withContext
        val now = System.currentTimeMillis()
        if (!License.needsCheck(settings.licenseValidatedAt, now)) return@withContext
        val instance = settings.licenseInstanceId.orEmpty()
        val answer = runCatching { post("validate", request(key).put("activation_id", instance)) }.getOrNull()
        if (answer == null || !License.isDefinitive(answer.first)) {
            // Sem rede ou loja fora do ar: passado o prazo de tolerância, volta ao Free.
            if (!License.stillValid(settings.licenseActive, settings.licenseValidatedAt, now)) {
                settings.licenseActive = false
            }
            return@withContext
        }
        when (val decision = judge(License.parseValidation(answer.first, answer.second))) {
            is License.Decision.Active -> settings.saveLicense(key, instance, plan(decision.expiresAt), now)
            is License.Decision.Rejected -> settings.clearLicense()
        }
    }

    /** Libera a ativação na loja (melhor esforço) e esquece a chave aqui. */
    suspend fun deactivate() = withContext(Dispatchers.IO) {
        val key = settings.licenseKey
        val instance = settings.licenseInstanceId
        if (key != null && instance != null) {
            runCatching { post("deactivate", request(key).put("activation_id", instance)) }
        }
        settings.clearLicense()
    }

    // A organização e os benefícios esperados são os da ProStore (loja fechada: nada passa).
    private fun judge(response: License.Response) =
        License.decide(response, ProStore.ORGANIZATION_ID, ProStore.BENEFIT_IDS)

    private fun request(key: String) = JSONObject().put("key", key).put("organization_id", ProStore.ORGANIZATION_ID)

    // Chave sem validade é a vitalícia; as demais são assinatura.
    private fun plan(expiresAt: String?) = if (expiresAt == null) "Vitalício" else "Assinatura"

    /** POST em JSON; devolve o código HTTP e o corpo (o de erro também, pra License ler o "detail"). */
    private fun post(path: String, body: JSONObject): Pair<Int, String> {
        val base = System.getProperty("pim.license.url", "https://api.polar.sh/v1/customer-portal/license-keys")
        val connection = URL("$base/$path").openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        try {
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
        const val OFFLINE = "Sem conexão com a loja. Confira a internet e tente de novo."
    }
}
