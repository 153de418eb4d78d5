package app.pim.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WalletDao {
    /**
     * Sorted by the user order, then by id, so wallets with equal order keep insertion order.
     */
    @Query("SELECT * FROM wallet ORDER BY `order`, id")
    fun observe(): Flow<List<Wallet>>

    @Query("SELECT * FROM wallet ORDER BY `order`, id")
    suspend fun all(): List<Wallet>

    @Query("SELECT * FROM wallet WHERE id = :id")
    suspend fun get(id: Long): Wallet?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(wallet: Wallet): Long

    /**
     * Rows whose key already exists are skipped, not overwritten, so existing balances survive.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(wallets: List<Wallet>)

    /**
     * Deletes only the wallet row. Call detachExpenses first so expenses don't keep a dangling
     * walletId.
     */
    @Delete
    suspend fun delete(wallet: Wallet)

    /** Os gastos atribuídos à caixinha ficam sem caixinha (NULL). */
    @Query("UPDATE expense SET walletId = NULL WHERE walletId = :id")
    suspend fun detachExpenses(id: Long)
}
