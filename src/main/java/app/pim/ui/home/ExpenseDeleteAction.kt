/*
 * Click callback that marks its one expense as pending deletion by writing it into shared state.
 */
package app.pim.ui.home

import androidx.compose.runtime.MutableState
import app.pim.data.Expense

internal class ExpenseDeleteAction(private val expense: Expense, private val deleting: MutableState<Expense?>) : () -> Unit {
    override fun invoke() {
        deleting.value = expense
    }
}
