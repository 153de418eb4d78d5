/*
 * Composable row that draws the projection line from the dashboard in the profile's currency. The
 * hidden flag is read during composition, so toggling it redraws the row.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.pim.core.Dashboard
import app.pim.data.Profile

internal class ProjectionItem(
    private val dashboard: Dashboard,
    private val profile: Profile,
    private val hidden: State<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // ProjectionLine
        ProjectionLine(dashboard, profile.currencyCode, hidden.value, )
        }
}
