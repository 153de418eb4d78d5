package app.pim.data

import app.pim.core.Money
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Cotações diárias (Frankfurter, sem chave). Este arquivo mantém a cotação
 * "de hoje" (baixada 1×/dia) para totais.
 * Sem API a app funciona pelas cotações fixas de fallback (Money.kt).
 */
object Rates {
    // Endereço configurável (-Dpim.rates.url=http://localhost:PORTA) para apontar ao stand-in.
    private val URL_LATEST: String
        get() = System.getProperty("pim.rates.url", "https://api.frankfurter.app") + "/latest?from=EUR&to=CHF,BRL,USD,GBP"
    private const val DAY_MS = 24L * 60 * 60 * 1000
    private const val TIMEOUT_MS = 10_000

    /** Carrega as cotações salvas (síncrono). */
    fun loadSaved(settings: Settings) {
        decode(settings.ratesText)?.let { Money.ratesFromEur = it }
    }

    /**
     * Baixa as cotações de hoje se passou mais de 1 dia da última vez.
     * Retorna true se as cotações foram atualizadas.
     */
    suspend fun refresh(settings: Settings, force: Boolean = false): Boolean =
        withContext(Dispatchers.IO) {
            if (!force && System.currentTimeMillis() - settings.ratesFetchedAt < DAY_MS) {
                return@withContext false
            }
            val fresh = runCatching { fetch() }.getOrNull() ?: return@withContext false
            settings.ratesText = encode(fresh)
            settings.ratesFetchedAt = System.currentTimeMillis()
            Money.ratesFromEur = fresh
            true
        }

    private fun fetch(): Map<String, Double> {
        val connection = URL(URL_LATEST).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            check(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "HTTP ${connection.responseCode}"
            }
            val body = connection.inputStream.bufferedReader().use { reader -> reader.readText() }
            val rates = JSONObject(body).getJSONObject("rates")
            val fetched =
                rates
                    .keys()
                    .asSequence()
                    .associateWith { key -> rates.getDouble(key) }
                    .filter { (_, value) -> value.isFinite() && value > 0 }
            require(fetched.isNotEmpty()) { "cotação vazia" }
            // mescla por cima do fallback e acrescenta a moeda base com 1.0
            return Money.fallbackRates + fetched + ("" to 1.0)
        } finally {
            connection.disconnect()
        }
    }

    fun encode(rates: Map<String, Double>): String =
        rates.entries.joinToString(";") { (currency, rate) -> "$currency=$rate" }

    fun decode(text: String?): Map<String, Double>? =
        text
            ?.split(';')
            ?.mapNotNull { pair ->
                val parts = pair.split('=')
                if (parts.size != 2) {
                    null
                } else {
                    parts[1].toDoubleOrNull()?.let { parts[0] to it }
                }
            }
            ?.toMap()
            ?.takeIf { it.isNotEmpty() }
}
