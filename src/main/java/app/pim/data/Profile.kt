package app.pim.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/**
 * The app owner (single row).
 *
 * `savingsShare` is the fraction of pay they want to save each month (0..1).
 */
@Entity(tableName = "profile")
data class Profile(
    @PrimaryKey val id: Long = 1L,
    val name: String = "",
    val photoPath: String = "",
    val currencyCode: String = "EUR", // currency their salary is *quoted* in
    val monthlySalary: BigDecimal = BigDecimal.ZERO,
    val hoursPerWeek: Double = 40.0,
    // Fixed monthly expenses (rent, utilities…).
    val fixedExpenses: BigDecimal = BigDecimal.ZERO,
    val savingsShare: Double = 0.20,
    val status: String = "", // free-form "what I do" line
    val createdAt: Long = System.currentTimeMillis(),
)
