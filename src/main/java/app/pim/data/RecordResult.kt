package app.pim.data

import app.pim.core.Money

/** Resultado tipado do registro. */
sealed interface RecordResult {
    /** Gravado — com a mensagem de confirmação ao usuário. */
    data class Saved(
        val expense: Expense,
        val message: Money.Message,
        /** Aviso de orçamento, se houver. */
        val budgetAlert: Money.Message? = null,
    ) : RecordResult

    /** Não gravado, com a explicação pronta pro usuário. */
    data class Invalid(val reason: String) : RecordResult
}
