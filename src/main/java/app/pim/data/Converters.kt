package app.pim.data

import androidx.room.TypeConverter
import java.math.BigDecimal

/**
 * Conversores Room pra campos de precisão decimal. Armazena `BigDecimal` como `String`
 * no SQLite pra manter exatidão (Float/Double têm erros binários — ruim pra dinheiro).
 */
class Converters {
    /**
     * toPlainString avoids exponent form, so 1E+3 is stored as "1000".
     */
    @TypeConverter
    fun fromDecimal(value: BigDecimal?): String? = value?.toPlainString()

    /**
     * A stored value that doesn't parse becomes null rather than throwing.
     */
    @TypeConverter
    fun toDecimal(value: String?): BigDecimal? = value?.toBigDecimalOrNull()
}
