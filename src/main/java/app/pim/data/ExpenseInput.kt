package app.pim.data

import java.math.BigDecimal

/** Novo gasto a ser salvo. `source` diz de onde veio o registro (manual vs automático). */
data class ExpenseInput(
    val amount: BigDecimal,
    val currencyCode: String,
    val merchant: String,
    val categoryName: String = "",
    val paymentMethod: String = "",
    val note: String = "",
    val date: Long = System.currentTimeMillis(),
    val source: ExpenseSource = ExpenseSource.MANUAL
)
