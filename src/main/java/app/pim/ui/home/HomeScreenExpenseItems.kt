/*
 * Draws one expense row of a lazy list for a given index. It looks up the expense's category in
 * the shared state and picks an hourly rate. Clicks go to onEdit through ExpenseEditAction, and
 * long presses go to ExpenseDeleteAction along with the shared deleting state.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.pim.core.Dashboard
import app.pim.data.Expense
import app.pim.data.Profile
import app.pim.ui.PimState
import java.math.BigDecimal

class HomeScreenExpenseItems(
    private val items: List<Expense>,
    private val state: PimState,
    private val profile: Profile,
    private val dashboard: Dashboard,
    private val onEdit: (Expense) -> Unit,
    private val hidden: State<Boolean>,
    private val deleting: MutableState<Expense?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val expense = items[index]
        val category = state.category(expense.categoryName)
        // The dashboard hourly rate applies only when the expense uses the profile's currency. Any
        // other currency gets zero.
        val rate = if (expense.currencyCode == profile.currencyCode) dashboard.hourlyRate else BigDecimal.ZERO

        // Both actions are remembered for each expense, so a recomposition reuses them until the
        // expense or onEdit changes.
        ExpenseRow(
            expense = expense,
            category = category,
            hourlyRate = rate,
            hidden = isHomeScreenHidden(hidden),
            onClick = remember(onEdit, expense) { ExpenseEditAction(onEdit, expense) },
            onLongPress = remember(expense) { ExpenseDeleteAction(expense, deleting) }
        )
    }
}
