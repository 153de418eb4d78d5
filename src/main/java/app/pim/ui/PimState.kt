/*
 * UI state snapshot: load flag, profile, main goal and data lists, plus helpers for secondary
 * goals and category lookup.
 */
package app.pim.ui

import app.pim.data.Category
import app.pim.data.Expense
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.data.Wallet
import app.pim.data.WaitingItem

// ---------- estado ----------

data class PimState(
    val loaded: Boolean = false,
    val profile: Profile? = null,
    val goal: Goal? = null,
    val categories: List<Category> = emptyList(),
    val expenses: List<Expense> = emptyList(),
    val wallets: List<Wallet> = emptyList(),
    val waiting: List<WaitingItem> = emptyList(),
    /** Todas as metas do usuário. */
    val goals: List<Goal> = emptyList(),
) {
    /**
     * Goals other than the main one; with no main goal, only goals whose id is null are excluded.
     */
    val extraGoals: List<Goal> get() = goals.filter { it.id != goal?.id }
    /**
     * User categories win over defaults; an unknown name falls back to the last default.
     */
    fun category(name: String): Category =
        categories.firstOrNull { it.name == name }
            ?: Category.defaults.firstOrNull { it.name == name }
            ?: Category.defaults.last()
}
