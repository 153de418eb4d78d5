/*
 * Composable row that draws one goal strip with the dashboard's goal progress, the save callback,
 * the number of extra goals in state and the callback for opening goals.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.pim.core.Dashboard
import app.pim.data.Goal
import app.pim.ui.PimState

internal class GoalItem(
    private val goal: Goal,
    private val dashboard: Dashboard,
    private val onSave: () -> Unit,
    private val state: PimState,
    private val onGoals: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // GoalStrip
        GoalStrip(goal, dashboard.goalProgress, onSave, state.extraGoals.size, onGoals, )
        }
}
