/*
 * Room data access for expenses: a newest-first live Flow, one-shot reads, single-row writes, and
 * bulk category rewrites keyed by category name.
 */
package app.pim.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ExpenseDao {
    /**
     * Ties on date fall back to id, so entries with the same timestamp keep a stable order.
     */
    @Query("SELECT * FROM expense ORDER BY date DESC, id DESC")
    fun observe(): Flow<List<Expense>>

    @Query("SELECT * FROM expense")
    suspend fun allOnce(): List<Expense>

    /**
     * The amount is stored as text, and SQLite turns it into a number for the subtraction, so
     * 10.00 matches 10.005 but not 10.02.
     */
    @Query("SELECT COUNT(*) FROM expense WHERE ABS(amount - :amount) < 0.01 AND currencyCode = :currency AND date > :since")
    suspend fun countSimilar(amount: Double, currency: String, since: Long): Int

    /**
     * REPLACE overwrites any row with the same id and returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(expense: Expense): Long

    @Insert
    suspend fun insertAll(expenses: List<Expense>)

    @Delete
    suspend fun delete(expense: Expense)

    @Update
    suspend fun update(expense: Expense)

    @Query("UPDATE expense SET worthIt = :value WHERE id = :id")
    suspend fun setWorthIt(id: Long, value: Int)

    /**
     * Move todas as despesas da categoria [from] pra [to].
     */
    @Query("UPDATE expense SET categoryName = :to WHERE categoryName = :from")
    suspend fun moveCategory(from: String, to: String)

    /**
     * Muda em lote o `categoryName` das despesas em [ids] que ainda estão em [fallback].
     */
    @Query("UPDATE expense SET categoryName = :category WHERE id IN (:ids) AND categoryName = :fallback")
    suspend fun recategorize(ids: List<Long>, category: String, fallback: String = Category.FALLBACK)
}
