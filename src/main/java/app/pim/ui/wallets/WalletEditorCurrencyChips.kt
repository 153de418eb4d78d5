/*
 * Draws a chip for each supported wallet currency in a flow row, marking the one held in the
 * shared currency state. Each tap asks the pro gate first: allowed codes replace the state, and
 * others open the pro offer for currencies.
 */
package app.pim.ui.wallets

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.pim.core.ProFeature
import app.pim.core.ProGate
import app.pim.data.Wallet
import app.pim.ui.theme.PimChip

internal class WalletEditorCurrencyChips(
    private val salaryCurrency: String,
    private val isPro: Boolean,
    private val onOpenPro: (ProFeature) -> Unit,
    private val currencyState: MutableState<String>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        with(flowRowScope) {
            // Selection is an exact string match, so a state value not in the list leaves every
            // chip unselected.
            Wallet.supportedCurrencies.forEach { currencyCode ->
                PimChip(
                    title = currencyCode,
                    selected = currencyState.value == currencyCode,
                    onClick = {
                        if (ProGate.canUseCurrency(
                                currencyCode,
                                salaryCurrency,
                                isPro,
                            )
                        ) {
                            // Writing the state recomposes the chips with the new selection.
                            currencyState.value = currencyCode
                        } else {
                            onOpenPro(ProFeature.CURRENCIES)
                        }
                    },
                )
            }
        }
    }
}
