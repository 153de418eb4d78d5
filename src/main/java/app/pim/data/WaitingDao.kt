/*
 * Room data access for waiting_item rows, with reads ordered newest first, inserts, and a status
 * update that leaves the other columns unchanged.
 */
package app.pim.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WaitingDao {
    /**
     * Newest first. The Flow emits the full list again after every change to waiting_item.
     */
    @Query("SELECT * FROM waiting_item ORDER BY created_at DESC")
    fun observe(): Flow<List<WaitingItem>>

    /**
     * Same ordering as observe, but a one-time read with no later emissions.
     */
    @Query("SELECT * FROM waiting_item ORDER BY created_at DESC")
    suspend fun allOnce(): List<WaitingItem>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM waiting_item WHERE id = :id")
    suspend fun get(id: Long): WaitingItem?

    @Insert
    suspend fun insert(item: WaitingItem): Long

    /**
     * Uses Room's default ABORT conflict strategy, so a duplicate id makes the insert fail.
     */
    @Insert
    suspend fun insertAll(items: List<WaitingItem>)

    /**
     * If no row has this id, nothing is updated and no error is raised.
     */
    @Query("UPDATE waiting_item SET status = :status WHERE id = :id")
    suspend fun setStatus(id: Long, status: WaitingStatus)
}
