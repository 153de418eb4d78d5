/*
 * Robolectric tests that call PimRepository directly on the real database, which is reset before
 * and after each test so every test starts empty. The record helper returns null for any result
 * other than Saved, so the !! at each caller fails the test on a rejection. The tests cover
 * learning merchants, budget alerts, wallet refunds on edit and delete, category removal, backup
 * round trips and a database with an unknown schema.
 */
package app.pim.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PimRepositoryTest {
    private val repo by lazy { PimRepository(PimDatabase.get(ApplicationProvider.getApplicationContext())) }

    @Before fun fresh() = PimDatabase.reset()
    @After fun close() = PimDatabase.reset()

    private suspend fun onboard() = repo.completeOnboarding(
        Profile(name = "Ana", monthlySalary = BigDecimal("5000"), fixedExpenses = BigDecimal("2000")),
        Goal(title = "Japão", targetAmount = BigDecimal("6000")),
        Wallet(currencyCode = "EUR", balance = BigDecimal("1000"), isMain = true),
    )!!

    private suspend fun record(amount: String, merchant: String, category: String = "", currency: String = "EUR") =
        repo.recordExpense(ExpenseInput(BigDecimal(amount), currency, merchant, category)) as? RecordResult.Saved

    private suspend fun wallet(id: Long) = repo.db.wallets().get(id)!!
    private suspend fun expense(id: Long) = repo.db.expenses().allOnce().first { it.id == id }

    @Test
    fun onboardingThenRecordingDebitsLearnsAndAlertsOnce() = runBlocking {
        assertEquals(RecordResult.Invalid("Termine o cadastro antes de registrar gastos."), repo.recordExpense(ExpenseInput(BigDecimal.ONE, "EUR", "Lidl")))
        val main = onboard()
        assertEquals("Ana", repo.db.profiles().get()!!.name)
        assertEquals("Japão", repo.db.goals().get()!!.title)
        assertEquals(RecordResult.Invalid("O valor precisa ser maior que zero."), repo.recordExpense(ExpenseInput(BigDecimal.ZERO, "EUR", "Lidl")))

        // Merchant matching here ignores case, surrounding spaces and the ü accent. The explicit
        // pick on " muller " reclassifies the first expense, leaving the EUR wallet at 1000 − 20 −
        // 30 = 950, and the plain "MULLER" then inherits Mercado.
        val first = record("20", "Müller")!!.expense
        assertEquals(Category.FALLBACK, first.categoryName)
        assertEquals(main, first.walletId)
        record("30", " muller ", "Mercado")
        assertEquals("Mercado", expense(first.id).categoryName)
        assertEquals(BigDecimal("950"), wallet(main).balance)
        assertEquals("Mercado", record("5", "MULLER")!!.expense.categoryName)

        // Mercado already holds 20 + 30 + 5 = 55. Adding 10 gives 65 with no alert, adding 20
        // gives 85 and the 80% alert, and adding 1 more gives 86 with no second alert.
        repo.setBudget(Category.defaults.first { it.name == "Mercado" }, BigDecimal("100"))
        assertNull(record("10", "Lidl", "Mercado")!!.budgetAlert)
        assertEquals("Mercado: 80% do orçamento", record("20", "Lidl", "Mercado")!!.budgetAlert!!.title)
        assertNull(record("1", "Lidl", "Mercado")!!.budgetAlert)
    }

    @Test
    fun editDeleteRefundWalletsAndCategories() = runBlocking {
        val eur = onboard()
        val chf = repo.saveWallet(Wallet(currencyCode = "CHF", balance = BigDecimal("500"), isMain = true))
        val paid = record("100", "Loja")!!.expense
        // The 100 came from the EUR wallet (900). Moving the expense to 50 CHF refunds EUR to 1000
        // and takes CHF from 500 to 450; deleting it refunds CHF back to 500.
        val edited = paid.copy(amount = BigDecimal("50"), currencyCode = "CHF")
        repo.updateExpense(paid, edited)
        assertEquals(BigDecimal("1000"), wallet(eur).balance)
        assertEquals(BigDecimal("450"), wallet(chf).balance)
        repo.deleteExpense(expense(paid.id))
        assertEquals(BigDecimal("500"), wallet(chf).balance)

        val kept = record("10", "Padaria")!!.expense
        // Saving a new main wallet clears the old main flag, and deleting a wallet leaves its
        // expenses with a null walletId.
        val second = repo.saveWallet(Wallet(currencyCode = "EUR", name = "Nova", isMain = true))
        assertEquals(false, wallet(eur).isMain)
        assertEquals(true, wallet(second).isMain)
        repo.deleteWallet(wallet(eur))
        assertNull(expense(kept.id).walletId)

        val pets = Category("Pets", "fluent_paw", "22C55E", isCustom = true)
        repo.saveCategory(pets)
        val vet = record("40", "Vet", "Pets")!!.expense
        // Deleting the custom category moves its expense to FALLBACK and drops its rule. Deleting
        // a default category leaves the category list equal to the defaults.
        repo.deleteCategory(pets)
        repo.deleteCategory(Category.defaults.first())
        assertEquals(Category.FALLBACK, expense(vet.id).categoryName)
        assertEquals(emptyList<MerchantRule>(), repo.db.rules().all())
        assertEquals(Category.defaults.map { it.name }, repo.db.categories().all().map { it.name })
    }

    @Test
    fun backupRoundTripRestoresTheSameRowsAndRefusesOtherFiles() = runBlocking {
        onboard()
        repo.saveWallet(Wallet(currencyCode = "CHF", balance = BigDecimal("300")))
        record("12.50", "Lidl", "Mercado")
        record("8", "Uber", "Transporte", "CHF")
        repo.addWaiting(WaitingItem(title = "Fone", amount = BigDecimal("90"), currencyCode = "EUR", createdAt = 1L, releaseAt = 2L))
        repo.addGoal(Goal(title = "Carro", targetAmount = BigDecimal("9000")))
        val before = repo.snapshot()
        // The two records with explicit categories give two rules, and the goal added after
        // onboarding counts as the one extra goal.
        assertEquals(2, before.rules.size)
        assertEquals(1, before.extraGoals.size)

        val json = Backup.toJson(before)
        repo.deleteWallet(before.wallets.first())
        repo.deleteExpense(before.expenses.first())
        repo.restore(Backup.fromJson(json))
        // Data is changed after the snapshot; restoring the JSON must bring back rows equal to the
        // snapshot.
        assertEquals(before, repo.snapshot())

        val refused = assertThrows(IllegalArgumentException::class.java) { Backup.fromJson("""{"app":"Outro"}""") }
        assertEquals("O arquivo não é um backup do Pim.", refused.message)
    }

    @Test
    fun aDatabaseWithNoMigrationPathOpensAfresh() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Writes pim.db by hand at version 3 with a bare table; the repository must still open an
        // empty database that onboarding can fill.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("pim.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE expense (id INTEGER PRIMARY KEY)")
            it.version = 3
        }
        assertNull(repo.db.profiles().get())
        onboard()
        assertEquals("Ana", repo.db.profiles().get()!!.name)
    }
}
