package app.pim.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.pim.core.ProFeature
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.ui.home.HomeScreen
import app.pim.ui.month.MonthScreen
import app.pim.ui.profile.ProfileScreen
import app.pim.ui.wallets.WalletsScreen

@Composable
private fun Shell(
  viewModel: PimViewModel,
  state: PimState,
  profile: Profile,
  goal: Goal,
) {
  // Tab and sheet live in remember, so they reset whenever Shell leaves composition, e.g. on lock.
  var tab by remember { mutableStateOf(AppTab.HOME) }
  var sheet by remember { mutableStateOf<Sheet>(Sheet.Closed) }
  // A feature the basic plan can't unlock opens the paywall.
  val openPro: (ProFeature) -> Unit = {
    sheet = Sheet.Paywall
  }
  BottomNav(tab, { tab = it }) {
    Pane(label = "tela principal atual", value = tab) {
      when (it) {
        // The two positional lambdas switch to the profile and wallets tabs; opening a sheet
        // leaves the current tab unchanged.
        AppTab.HOME -> HomeScreen(viewModel, state, profile, goal, { tab = AppTab.PROFILE }, { tab = AppTab.WALLETS },
          openThink = { sheet = Sheet.Think },
          openSave = { sheet = Sheet.Save },
          openEdit = { sheet = Sheet.Edit(it) },
          openGoals = { sheet = Sheet.Goals },
        )
        AppTab.MONTH -> MonthScreen(viewModel, state, profile, goal, openUpgrade = openPro) { sheet = Sheet.Recap }
        AppTab.WALLETS -> WalletsScreen(viewModel, state, profile, openUpgrade = openPro)
        AppTab.PROFILE -> ProfileScreen(viewModel, state, profile, goal, { sheet = Sheet.EditProfile }, { sheet = Sheet.Plan }, { sheet = Sheet.Save }, { sheet = Sheet.Settings }, openUpgrade = openPro) { sheet = Sheet.Goals }
      }
    }
  }
}
