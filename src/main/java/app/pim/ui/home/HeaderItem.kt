/*
 * Composable row that draws the profile header; photoVersion is read during composition, so a new
 * version redraws the header.
 */
package app.pim.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.pim.data.Profile

internal class HeaderItem(
    private val profile: Profile,
    private val onOpenProfile: () -> Unit,
    private val photoVersion: State<Long>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Profile
        Header(profile, photoVersion.value, onOpenProfile, )
        }
}
