package app.pim.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MerchantRuleDao {
    @Query("SELECT * FROM merchant_rule")
    suspend fun all(): List<MerchantRule>

    /** REPLACE keys on merchantKey, so a new choice for the same merchant overwrites the old one. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(rule: MerchantRule)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rules: List<MerchantRule>)

    @Query("DELETE FROM merchant_rule WHERE categoryName = :category")
    suspend fun deleteForCategory(category: String)
}
