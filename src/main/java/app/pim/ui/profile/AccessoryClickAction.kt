package app.pim.ui.profile

import app.pim.ui.mascot.PimAccessory

// Guarda os valores capturados e os repassa à ação da tela de perfil.
class AccessoryClickAction(
    val enabled: Boolean,
    val onClick: () -> Unit,
    val selected: Boolean,
    val onSelect: (PimAccessory?) -> Unit,
    val visible: Boolean,
    val accessory: PimAccessory?,
) : () -> Any? {
    /**
     * Passes the captured values through unchanged, so their order must match the onAccessoryClick
     * parameters.
     */
    override fun invoke(): Any? = onAccessoryClick(enabled, onClick, selected, onSelect, visible, accessory)
}
