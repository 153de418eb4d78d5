/*
 * Click callback that passes its fixed expense to the edit handler each time it is invoked.
 */
package app.pim.ui.home

import app.pim.data.Expense

internal class ExpenseEditAction(
    private val onEdit: (Expense) -> Unit,
    private val expense: Expense
) : () -> Unit {
    override fun invoke() {
        onEdit(expense)
    }
}
