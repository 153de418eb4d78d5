package app.pim.core

import org.json.JSONObject

/**
 * Decisão pura da ativação do Pim Pro. Rede, relógio e armazenamento ficam
 * fora daqui; só moram as regras, pra poder ser testado sem Android nem servidor.
 */
object License {
    /**
     * Tempo desde a última validação bem-sucedida depois do qual o app
     * exige uma nova consulta.
     */
    const val REVALIDATE_AFTER_MS = 3L * 24 * 60 * 60 * 1000

    /**
     * Quanto o app tolera não conseguir confirmar a licença. Passado esse
     * tanto, volta ao Free.
     */
    const val OFFLINE_GRACE_MS = 30L * 24 * 60 * 60 * 1000

    /** O resultado que a loja (rede, já lida) entrega pra esta função julgar. */
    data class Response(
        val ok: Boolean,
        val status: String?,
        val error: String?,
        val activationId: String?,
        val organizationId: String?,
        val benefitId: String?,
        val expiresAt: String?,
    )

    /**
     * Só estes códigos são uma resposta definitiva da loja; os demais não
     * contam como "não".
     */
    fun isDefinitive(httpCode: Int): Boolean = httpCode in 200..299 || httpCode == 404 || httpCode == 403

    /**
     * Only two outcomes: every failure, mismatch or unknown status becomes Rejected with a message
     * ready to show.
     */
    sealed interface Decision {
        data class Active(val activationId: String?, val expiresAt: String?) : Decision
        data class Rejected(val message: String) : Decision
    }

    // --- respostas da loja → Response ------------------------------------

    fun parseActivation(httpCode: Int, body: String): Response {
        // Unreadable bodies are checked first, so even a 2xx with broken JSON becomes a rejection
        // instead of an exception.
        val root = json(body) ?: return FAILED.copy(error = "Resposta inválida da loja.")
        // Non-2xx codes with a readable body still go through error(), which reads the "detail"
        // field for the limit message.
        if (httpCode !in 200..299) return FAILED.copy(error = error(httpCode, root))
        // A 2xx without the license_key object is treated as invalid, not as a half-filled
        // success.
        val key = root.optJSONObject("license_key") ?: return FAILED.copy(error = "Resposta inválida da loja.")
        return Response(
            ok = true,
            status = key.text("status"),
            error = null,
            activationId = root.text("id"), // o id da ativação vem na raiz do corpo
            organizationId = key.text("organization_id"),
            benefitId = key.text("benefit_id"),
            expiresAt = key.text("expires_at"),
        )
    }

    // A validação traz os campos da chave na raiz e a ativação aninhada.
    fun parseValidation(httpCode: Int, body: String): Response {
        val root = json(body) ?: return FAILED.copy(error = "Resposta inválida da loja.")
        if (httpCode !in 200..299) return FAILED.copy(error = error(httpCode, root))
        return Response(
            ok = true,
            status = root.text("status"),
            error = null,
            activationId = root.optJSONObject("activation")?.text("id"),
            organizationId = root.text("organization_id"),
            benefitId = root.text("benefit_id"),
            expiresAt = root.text("expires_at"),
        )
    }

    // --- decisão ---------------------------------------------------------

    fun decide(response: Response, organizationId: String, benefitIds: Set<String>): Decision {
        // Rejection from parsing keeps its specific message; the generic text covers a failed
        // response with no error set.
        if (!response.ok) return Decision.Rejected(response.error ?: "Não consegui ativar essa chave.")
        // Organização ESPERADA vem de quem chama.
        // Mesma amarra pro produto: benefício de outro produto da mesma org seria
        // válido por status+org, mas não é Pro.
        if (response.organizationId != organizationId ||
            (benefitIds.isNotEmpty() && response.benefitId !in benefitIds)
        ) {
            // Ownership is checked before status, so a granted key from another organization or
            // benefit is still rejected.
            return Decision.Rejected("Essa chave não é do Pim Pro.")
        }
        // Any status other than the three listed, including null, is rejected with the generic
        // message.
        return when (response.status) {
            "granted" -> Decision.Active(response.activationId, response.expiresAt)
            "revoked" -> Decision.Rejected("A assinatura terminou. Renove para voltar ao Pro.")
            "disabled" -> Decision.Rejected("Essa chave foi desativada.")
            else -> Decision.Rejected("Não consegui ativar essa chave.")
        }
    }

    /** Quando a licença em cache precisa ser confirmada com a loja. */
    fun needsCheck(validatedAt: Long, now: Long): Boolean =
        now - validatedAt >= REVALIDATE_AFTER_MS

    /**
     * Se ainda dá pra confiar na licença em cache. `false` = hora de cair pro Free.
     */
    fun stillValid(active: Boolean, validatedAt: Long, now: Long): Boolean =
        active && now - validatedAt <= OFFLINE_GRACE_MS

    /**
     * Order matters: 404 wins over any detail text, and a "limit" detail wins over 403 and 422.
     */
    private fun error(httpCode: Int, root: JSONObject): String {
        val detail = root.optString("detail")
        return when {
            // The 404 text is independent of the body's detail.
            httpCode == 404 -> "Chave não encontrada. Confira se colou inteira."
            detail.contains("limit", ignoreCase = true) ->
                "Essa chave já está em uso no limite de aparelhos. Libere em outro celular."
            httpCode == 403 -> "Essa chave não pode ser usada aqui."
            httpCode == 422 -> "Chave em formato inválido. Confira se colou inteira."
            else -> "A loja não respondeu direito. Tente de novo em instantes."
        }
    }

    /**
     * Shared template; callers only copy it with an error, never change it.
     */
    private val FAILED = Response(false, null, null, null, null, null, null)

    /** `null` em corpo que não é JSON, sem espalhar `JSONException` por aí. Testável na JVM. */
    private fun json(body: String): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

    /** `null` no JSON significa ausente, não a palavra "null". */
    private fun JSONObject.text(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }
}
