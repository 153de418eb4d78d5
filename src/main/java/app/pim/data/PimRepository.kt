/*
 * Wraps the Room database for the app: each table is exposed as a Flow for observers, and
 * multi-step writes run inside db.withTransaction so they commit or fail together. Recording an
 * expense validates input, saves it in a transaction, then builds a feedback message and a budget
 * alert from this month's spending in its category. Backups go through snapshot, which reads every
 * table once, and restore, which empties the tables and refills them from a Snapshot in one
 * transaction. The main goal always has id 1, and extra goals take higher ids.
 */
package app.pim.data

import androidx.room.withTransaction
import app.pim.core.Analysis
import app.pim.core.Money
import app.pim.core.PlanMath
import java.math.BigDecimal
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow

/** Coordinates reads and writes on the app database. */
class PimRepository(internal val db: PimDatabase) {
    val profile: Flow<Profile?> = db.profiles().observe()
    val goal: Flow<Goal?> = db.goals().observe()
    val goals: Flow<List<Goal>> = db.goals().observeAll()
    val categories: Flow<List<Category>> = db.categories().observe()
    val expenses: Flow<List<Expense>> = db.expenses().observe()
    val wallets: Flow<List<Wallet>> = db.wallets().observe()
    val waiting: Flow<List<WaitingItem>> = db.waiting().observe()

    suspend fun seedCategories() {
        db.categories().insertAll(Category.defaults)
    }

    /**
     * The result is whatever the wallet upsert returns, or null when no first wallet is given;
     * category seeding runs in the same transaction, so a failure leaves none of the onboarding
     * rows.
     */
    suspend fun completeOnboarding(profile: Profile, goal: Goal, firstWallet: Wallet?): Long? = db.withTransaction {
        seedCategories()
        db.profiles().upsert(profile)
        db.goals().upsert(goal)
        firstWallet?.let { db.wallets().upsert(it) }
    }

    suspend fun updateProfile(profile: Profile) {
        db.profiles().upsert(profile)
    }

    suspend fun updateGoal(goal: Goal) {
        db.goals().upsert(goal)
    }

    /** Soma o valor guardado à meta indicada (por padrão, a principal). Valores não positivos são ignorados. */
    suspend fun saveToGoal(amount: BigDecimal, goalId: Long = 1L) {
        // Zero or negative amounts, and a goalId with no stored goal, both return without any
        // write or error.
        if (amount.signum() <= 0) return
        val current = db.goals().byId(goalId) ?: return
        db.goals().upsert(current.copy(savedAmount = current.savedAmount.add(amount)))
    }

    /** Cria uma meta nova, sem tocar nas existentes, com o id em sequência. */
    suspend fun addGoal(goal: Goal) {
        db.withTransaction {
            // The next id is the highest existing id plus one: ids 1 and 3 give 4, and an empty
            // table gives 1. Reading and writing in one transaction keeps the two steps together.
            val nextId = db.goals().all().maxOfOrNull { it.id }?.plus(1) ?: 1L
            db.goals().upsert(goal.copy(id = nextId))
        }
    }

    /** Apaga uma meta extra. */
    suspend fun deleteGoal(goal: Goal) {
        db.goals().deleteExtra(goal.id)
    }

    suspend fun setBudget(category: Category, amount: BigDecimal?) {
        // A zero or negative budget is stored as null, which makes budgetAlert return null for
        // this category.
        db.categories().upsert(category.copy(monthlyBudget = amount?.takeIf { it.signum() > 0 }))
    }

    /** Validates the input, saves the expense and builds the feedback messages. */
    suspend fun recordExpense(input: ExpenseInput): RecordResult {
        // Both checks run before any write, so an Invalid result leaves the database unchanged.
        if (input.amount.signum() <= 0) return RecordResult.Invalid("O valor precisa ser maior que zero.")
        val profile = db.profiles().get() ?: return RecordResult.Invalid("Termine o cadastro antes de registrar gastos.")

        val expense = db.withTransaction {
            recordExpenseWithLearning(input, profile)
        }

        val hourlyRate = PlanMath.hourlyRate(profile.monthlySalary, profile.hoursPerWeek)
        // Equivalent in the profile currency, only when the expense was in another currency.
        val profileAmount = if (expense.currencyCode != profile.currencyCode) {
            Money.convert(expense.amount, expense.currencyCode, profile.currencyCode)
        } else {
            null
        }
        val message = Money.expenseMessage(expense.merchant, expense.amount, expense.currencyCode, hourlyRate, profileAmount)
        // This runs after the transaction has committed, so the new expense is already counted in
        // the category total.
        val alert = budgetAlert(expense, profile.currencyCode, hourlyRate)
        return RecordResult.Saved(expense, message, alert)
    }

    /**
     * Avalia o orçamento da categoria deste gasto. Reagimos à transição do nível
     * (cruzar o limiar), não a “continuar acima”, então cada alerta dispara uma vez.
     */
    private suspend fun budgetAlert(
        expense: Expense,
        displayCurrency: String,
        hourlyRate: BigDecimal,
    ): Money.Message? {
        // The category is matched by name, not by id.
        val category = db.categories().all().firstOrNull { it.name == expense.categoryName }
        val budget = category?.monthlyBudget ?: return null
        val month = YearMonth.now()
        val zone = ZoneId.systemDefault()
        // Sums this category's expenses dated in the current calendar month in the system time
        // zone, each converted to the display currency.
        val spent = db.expenses().allOnce().asSequence()
            .filter { it.categoryName == category.name }
            .filter { YearMonth.from(Instant.ofEpochMilli(it.date).atZone(zone)) == month }
            .fold(BigDecimal.ZERO) { acc, e ->
                acc + Money.convert(e.amount, e.currencyCode, displayCurrency)
            }
        val thisAmount = Money.convert(expense.amount, expense.currencyCode, displayCurrency)
        // With a budget of 500 and spent of 420 after a new 60 expense, previous is 360 and
        // remaining is 80; crossedLevel receives 360, 420 and 500.
        val previous = spent - thisAmount
        // Becomes negative once spent exceeds the budget; only the WARNING message uses it.
        val remaining = budget - spent
        return when (Analysis.crossedLevel(previous, spent, budget)) {
            Analysis.Level.WARNING -> Money.Message(
                "${category.name}: 80% do orçamento",
                "Faltam ${Money.whole(remaining, displayCurrency)} (${PlanMath.format(PlanMath.hours(remaining, hourlyRate))} de trabalho) até o fim do mês.",
            )
            Analysis.Level.OVER -> Money.Message(
                "${category.name}: passou do orçamento",
                "${Money.whole(spent, displayCurrency)} de ${Money.whole(budget, displayCurrency)} este mês.",
            )
            else -> null
        }
    }

    /**
     * Runs the refund-aware delete in a transaction so its steps commit together.
     */
    suspend fun deleteExpense(expense: Expense) {
        db.withTransaction {
            deleteExpenseWithRefund(expense)
        }
    }

    /**
     * The replacement runs in a transaction, so the old and edited rows are never left
     * half-applied.
     */
    suspend fun updateExpense(old: Expense, edited: Expense) {
        db.withTransaction {
            replaceExpense(old, edited)
        }
    }

    /** True if an expense with the same amount and currency was recorded since [since]. */
    suspend fun hasSimilar(amount: BigDecimal, currency: String, since: Long): Boolean =
        db.expenses().countSimilar(amount.toDouble(), currency, since) > 0

    suspend fun saveCategory(category: Category) {
        db.categories().upsert(category)
    }

    suspend fun deleteCategory(category: Category) {
        db.withTransaction {
            deleteCategoryWithReassignment(category)
        }
    }

    /**
     * The main goal travels in goal, so extraGoals leaves out id 1 to avoid storing it twice.
     */
    suspend fun snapshot() = Snapshot(
        profile = db.profiles().get(),
        goal = db.goals().get(),
        categories = db.categories().all(),
        expenses = db.expenses().allOnce(),
        wallets = db.wallets().all(),
        rules = db.rules().all(),
        waiting = db.waiting().allOnce(),
        extraGoals = db.goals().all().filter { it.id != 1L },
    )

    suspend fun restore(snapshot: Snapshot) {
        db.withTransaction {
            // The current photo path is kept, or an empty string when there is no profile, and it
            // replaces the restored profile's own path.
            val keepPhoto = db.profiles().get()?.photoPath ?: ""
            val database = db.openHelper.writableDatabase
            // Every table is emptied first, so the snapshot's rows replace the current data
            // instead of merging with it.
            listOf("expense", "wallet", "merchant_rule", "waiting_item", "category", "goal", "profile")
                .forEach { database.execSQL("DELETE FROM $it") }
            snapshot.profile?.let { db.profiles().upsert(it.copy(photoPath = keepPhoto)) }
            // The main goal is forced to id 1, the id that saveToGoal uses by default and that
            // snapshot leaves out of extraGoals.
            snapshot.goal?.let { db.goals().upsert(it.copy(id = 1)) }
            snapshot.extraGoals.forEach { db.goals().upsert(it) }
            // An empty category list in the snapshot falls back to the default categories.
            db.categories().insertAll(snapshot.categories.ifEmpty { Category.defaults })
            db.wallets().insertAll(snapshot.wallets)
            db.expenses().insertAll(snapshot.expenses)
            db.rules().insertAll(snapshot.rules)
            db.waiting().insertAll(snapshot.waiting)
        }
    }

    suspend fun waitingItem(id: Long): WaitingItem? = db.waiting().get(id)

    suspend fun answerWorthIt(expenseId: Long, value: Int) {
        db.expenses().setWorthIt(expenseId, value)
    }

    /**
     * The save runs inside a transaction together with the check done by saveWalletWithMainCheck.
     */
    suspend fun saveWallet(wallet: Wallet): Long = db.withTransaction { saveWalletWithMainCheck(wallet) }

    /** Apaga a carteira; as despesas ligadas a ela são desvinculadas antes, não apagadas. */
    suspend fun deleteWallet(wallet: Wallet) {
        db.withTransaction {
            db.wallets().detachExpenses(wallet.id)
            db.wallets().delete(wallet)
        }
    }

    suspend fun addWaiting(item: WaitingItem): Long = db.waiting().insert(item)

    suspend fun decideWaiting(item: WaitingItem, status: WaitingStatus) {
        // The status is saved in one transaction with the expense, and only once it is recorded:
        // if recordExpense returns Invalid, the item stays waiting.
        db.withTransaction {
            // A bought item becomes an expense in the fixed category "Compras online". The
            // transaction that recordExpense opens runs nested inside this one.
            if (status == WaitingStatus.BOUGHT) {
                val result = recordExpense(
                    ExpenseInput(
                        item.amount,
                        item.currencyCode,
                        item.title,
                        "Compras online",
                    ),
                )
                // The labelled return leaves only the transaction block, so decideWaiting ends
                // without writing the status.
                if (result !is RecordResult.Saved) return@withTransaction
            }
            db.waiting().setStatus(item.id, status)
        }
    }
}
