/*
 * Room entity for a purchase held back until a release time in epoch milliseconds; new rows start
 * as WAITING.
 */
package app.pim.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.math.BigDecimal

/** Item em espera: considerado liberado a partir de `releaseAt`. */
@Entity(tableName = "waiting_item")
data class WaitingItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val amount: BigDecimal,
    @ColumnInfo(name = "currency_code") val currencyCode: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "release_at") val releaseAt: Long,
    val status: WaitingStatus = WaitingStatus.WAITING
) {
    /**
     * The check is inclusive, so releaseAt 1000 counts as released when now is 1000. Status is
     * ignored, so bought or skipped items also return true.
     */
    fun isReleased(now: Long = System.currentTimeMillis()) = now >= releaseAt
}
