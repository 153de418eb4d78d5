/*
 * Composable row that shows the dashboard balance in the profile's currency and passes Balance a
 * hide toggle and a callback for opening wallets.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.pim.core.Dashboard
import app.pim.data.Profile
import app.pim.ui.PimViewModel

internal class BalanceItem(
    private val dashboard: Dashboard,
    private val profile: Profile,
    private val viewModel: PimViewModel,
    private val onOpenWallets: () -> Unit,
    private val hidden: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Balance
        // Read inside composition so that flipping hidden redraws this row.
        val isHidden = hidden.value
        // Keyed on viewModel, so Balance gets the same bound reference on every recomposition
        // until the view model changes.
        val toggle = remember(viewModel) {
            viewModel::toggleHide
        }
        Balance(dashboard, profile.currencyCode, isHidden, toggle, onOpenWallets, )
        }
}
