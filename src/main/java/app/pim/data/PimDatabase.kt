package app.pim.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.IOException

@Database(
    entities = [Wallet::class, Category::class, Expense::class, WaitingItem::class, MerchantRule::class, Profile::class, Goal::class],
    version = 8,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class PimDatabase : RoomDatabase() {
    abstract fun wallets(): WalletDao
    abstract fun categories(): CategoryDao
    abstract fun expenses(): ExpenseDao
    abstract fun waiting(): WaitingDao
    abstract fun rules(): MerchantRuleDao
    abstract fun profiles(): ProfileDao
    abstract fun goals(): GoalDao

    companion object {
        /**
         * Volatile so a thread reading outside the lock sees an instance published by another
         * thread.
         */
        @Volatile private var instance: PimDatabase? = null

        // Migrations che preservano i dati tra lo schema V1 e V2/V3.
        // Senza queste, get() sul nuovo schema produce una SQLiteException
        // all'apertura di un DB creato con uno schema precedente.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adding a NOT NULL column to existing rows needs a DEFAULT; old expenses become
                // 'MANUAL'.
                db.execSQL("ALTER TABLE expense ADD COLUMN source TEXT NOT NULL DEFAULT 'MANUAL'")
                // Existing categories are marked as not custom (0).
                db.execSQL("ALTER TABLE category ADD COLUMN isCustom INTEGER NOT NULL DEFAULT 0")
            }
        }
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable with no default, so existing categories get a null budget.
                db.execSQL("ALTER TABLE category ADD COLUMN monthlyBudget TEXT")
            }
        }

        fun get(context: Context): PimDatabase =
            instance ?: synchronized(this) {
                // Checked again inside the lock so two threads racing past the first check still
                // build only one database; the application context keeps no activity alive. A
                // schema with no migration path to the current version is recreated, not crashed on.
                instance ?: Room.databaseBuilder(
                    context.applicationContext, PimDatabase::class.java, "pim.db"
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3).fallbackToDestructiveMigration()
                    .build().also { instance = it }
            }

        // Chiude l'istanza Room (che tiene il file aperto) e la azzera,
        // così la prossima get() ne apre una nuova.
        @Throws(IOException::class)
        fun reset() {
            // Same lock as get(), so no caller receives an instance while it is being closed.
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }
}
