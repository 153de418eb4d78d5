package app.pim.ui

import app.pim.widget.PimWidget
import kotlinx.coroutines.flow.FlowCollector

/** Reflete mudanças no widget da home a cada emissão do estado. */
private class WidgetRefresher(private val vm: PimViewModel) : FlowCollector<PimState> {
    /**
     * Ignores the emitted state and refreshes the widget on every emission, including unchanged
     * ones.
     */
    override suspend fun emit(value: PimState) {
        PimWidget.refresh(vm.getApplication())
    }
}
