package app.pim.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * Registro de gasto.
 */
@Entity(tableName = "expense")
data class Expense(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amount: BigDecimal,
    val currencyCode: String,
    val merchant: String,
    val categoryName: String = Category.FALLBACK,
    val walletId: Long? = null,
    val paymentMethod: String = "",
    val note: String = "",
    val date: Long = System.currentTimeMillis(), // data do evento
    val worthIt: Int? = null,
    val source: ExpenseSource = ExpenseSource.MANUAL
)
