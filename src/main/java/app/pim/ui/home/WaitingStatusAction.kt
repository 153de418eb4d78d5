/*
 * Callback for one waiting item that passes the chosen status, together with that item, to the
 * view model's decideWaiting.
 */
package app.pim.ui.home

import app.pim.data.WaitingItem
import app.pim.data.WaitingStatus
import app.pim.ui.PimViewModel

internal class WaitingStatusAction(
    private val viewModel: PimViewModel,
    private val item: WaitingItem
) : Function1<WaitingStatus, Unit> {
    override fun invoke(status: WaitingStatus) {
        viewModel.decideWaiting(item, status)
    }
}
