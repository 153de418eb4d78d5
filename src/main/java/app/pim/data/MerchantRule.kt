package app.pim.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Regra aprendida: o lojista (chave normalizada) vai sempre para esta categoria. */
@Entity(tableName = "merchant_rule")
data class MerchantRule(
    @PrimaryKey val merchantKey: String,
    val categoryName: String,
)
