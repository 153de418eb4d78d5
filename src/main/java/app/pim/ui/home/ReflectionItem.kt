/*
 * Composable row that shows the stack of expenses awaiting reflection and sends each answer, an
 * expense with an integer, to the view model's answerWorthIt.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.pim.data.Expense
import app.pim.ui.PimState
import app.pim.ui.PimViewModel

internal class ReflectionItem(
    private val toReflect: List<Expense>,
    private val state: PimState,
    private val viewModel: PimViewModel,
    private val hidden: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // ReflectionStack
        val isHidden = hidden.value
        // Remembered per view model, so ReflectionStack gets the same answer callback on every
        // recomposition.
        val onAnswer = remember(viewModel) {
            (fun (exp: Expense, ans: Int) {
                viewModel.answerWorthIt(exp, ans)
            })

        }
        ReflectionStack(toReflect, state, isHidden, onAnswer, )
        }
}
