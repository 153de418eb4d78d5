/*
 * Holds every value the home screen's lazy list needs. When invoked with a LazyListScope, it
 * forwards all of them to homeScreenContent, which declares the list's items. All fields are vals
 * fixed at construction, so changed inputs need a new instance.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.pim.core.Dashboard
import app.pim.data.Expense
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.data.WaitingItem
import app.pim.ui.PimState
import app.pim.ui.PimViewModel

class HomeScreenLazyListLambda(
    val toReflect: List<Expense>,
    val waitingItems: List<WaitingItem>,
    val state: PimState,
    val profile: Profile,
    val onOpenProfile: () -> Unit,
    val photoVersion: State<Long>,
    val dashboard: Dashboard,
    val viewModel: PimViewModel,
    val onOpenWallets: () -> Unit,
    val hidden: State<Boolean>,
    val goal: Goal,
    val onSave: () -> Unit,
    val onGoals: () -> Unit,
    val onThink: () -> Unit,
    val hiddenProjection: State<Boolean>,
    val onEdit: (Expense) -> Unit,
    val deleting: MutableState<Expense?>
) : Function1<LazyListScope, Unit> {
    /**
     * Arguments are positional, so their order must match homeScreenContent's parameters, with
     * scope last.
     */
    override fun invoke(scope: LazyListScope) {
        homeScreenContent(toReflect, waitingItems, state, profile, onOpenProfile, photoVersion, dashboard, viewModel, onOpenWallets, hidden, goal, onSave, onGoals, onThink, hiddenProjection, onEdit, deleting, scope)
    }
}
