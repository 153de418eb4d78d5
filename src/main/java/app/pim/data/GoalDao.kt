/*
 * Room DAO for the Goal table, where the row with id 1 is the current goal. observe and get read
 * only that row, while upsert replaces any row with the same id. The list queries return every row
 * newest first, and deleteExtra never removes row 1.
 */
package app.pim.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GoalDao {
    @Query("SELECT * FROM Goal WHERE id = 1") fun observe(): Flow<Goal?>
    @Query("SELECT * FROM Goal WHERE id = 1") suspend fun get(): Goal?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsert(goal: Goal)

    /**
     * observeAll emits again whenever the Goal table changes, while all reads once.
     */
    @Query("SELECT * FROM Goal ORDER BY createdAt DESC") fun observeAll(): Flow<List<Goal>>
    @Query("SELECT * FROM Goal ORDER BY createdAt DESC") suspend fun all(): List<Goal>
    @Query("SELECT * FROM Goal WHERE id = :id") suspend fun byId(id: Long): Goal?
    @Query("DELETE FROM Goal WHERE id = :id AND id <> 1") suspend fun deleteExtra(id: Long)
}
