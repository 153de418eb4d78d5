/*
 * Room data access for categories, read as a live Flow or once, both sorted by order then name.
 */
package app.pim.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    @Query("SELECT * FROM category ORDER BY `order`, name")
    fun observe(): Flow<List<Category>>

    @Query("SELECT * FROM category ORDER BY `order`, name")
    suspend fun all(): List<Category>

    /**
     * Rows whose name already exists are skipped, unlike upsert, which replaces the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(categories: List<Category>)

    @Delete
    suspend fun delete(category: Category)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(category: Category)

}
