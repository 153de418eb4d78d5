/*
 * Composable row that draws the quick blocks from the dashboard in the profile's currency and
 * passes along the current hidden flag and the onThink callback.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.pim.core.Dashboard
import app.pim.data.Profile

internal class QuickBlocksItem(
    private val dashboard: Dashboard,
    private val profile: Profile,
    private val onThink: () -> Unit,
    private val hidden: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // QuickBlocks
        QuickBlocks(dashboard, profile.currencyCode, hidden.value, onThink, )
        }
}
