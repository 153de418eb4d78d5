/*
 * Defines the app's tabs, each pairing a Portuguese display title with a rounded Material icon.
 */
package app.pim.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order gives each tab's ordinal and the iteration order of entries.
 */
enum class AppTab(val title: String, val icon: ImageVector) {
    HOME("Início", Icons.Rounded.Home),
    MONTH("Mês", Icons.Rounded.CalendarMonth),
    WALLETS("Carteiras", Icons.Rounded.AccountBalanceWallet),
    PROFILE("Perfil", Icons.Rounded.Person),
}
