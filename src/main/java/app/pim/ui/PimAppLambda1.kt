package app.pim.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import app.pim.ui.onboarding.OnboardingScreen

@Composable
private fun PimApp(viewModel: PimViewModel, state: State<PimState>, locked: State<Boolean>, onUnlock: () -> Unit) {
  ScreenBackground {
    val s = state.value
    val profile = s.profile
    val goal = s.goal
    when {
      // The order of checks matters: the lock is checked before onboarding, so a locked app never
      // shows profile setup.
      !s.loaded -> {}   // avoid a flash of onboarding
      locked.value -> LockScreen(onUnlock)
      profile == null || goal == null -> OnboardingScreen(viewModel)
      else -> Shell(viewModel, s, profile, goal)
    }
  }
}
