package app.pim.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

// Caixinhas: cada uma guarda uma quantidade em UMA moeda.
@Entity(tableName = "wallet")
data class Wallet(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "currency_code") val currencyCode: String,
    val balance: BigDecimal = BigDecimal.ZERO,
    @ColumnInfo(name = "is_emergency", defaultValue = "0") val isEmergency: Boolean = false,
    @ColumnInfo(defaultValue = "0") val order: Int = 0,
    @ColumnInfo(defaultValue = "") val name: String = "",
    @ColumnInfo(name = "is_main", defaultValue = "0") val isMain: Boolean = false
) {
    /** Nome exibido: o personalizado, ou o padrão da moeda se não houver um. */
    val displayName: String get() = name.ifBlank { currencyName(currencyCode) }

    companion object {
        /**
         * Fixed list of offered currencies. Wallets store any code string.
         */
        val supportedCurrencies = listOf("EUR", "CHF", "BRL", "USD")

        /**
         * Unknown codes fall back to the code itself, so "JPY" displays as "JPY" rather than
         * blank.
         */
        fun currencyName(code: String) = when (code) {
            "EUR" -> "Euro"
            "CHF" -> "Franco suíço"
            "BRL" -> "Real"
            "USD" -> "Dólar"
            else -> code
        }
    }
}
