/*
 * Draws one waiting-item row for a lazy-list index. It passes the item, an hourly rate and a
 * status action built from the view model and the item.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.pim.core.Dashboard
import app.pim.data.Profile
import app.pim.data.WaitingItem
import app.pim.ui.PimViewModel
import java.math.BigDecimal

class HomeScreenWaitingItems(
    private val items: List<WaitingItem>,
    private val profile: Profile,
    private val dashboard: Dashboard,
    private val viewModel: PimViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The rate is zero unless the item shares the profile's currency.
        val rate = if (item.currencyCode == profile.currencyCode) dashboard.hourlyRate else BigDecimal.ZERO

        // The action is rebuilt only when viewModel or item changes.
        WaitingRow(item, rate, remember(viewModel, item) { WaitingStatusAction(viewModel, item) })
    }
}
