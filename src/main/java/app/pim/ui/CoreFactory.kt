/*
 * Wraps PimViewModel.Core construction in an object called like a function, passing all four
 * arguments through unchanged.
 */
package app.pim.ui

import app.pim.data.Category
import app.pim.data.Goal
import app.pim.data.Profile

// ---------- estado ----------

private object CoreFactory {
    operator fun invoke(
        profile: Profile?, goal: Goal?, categories: List<Category>, goals: List<Goal>,
    ) = PimViewModel.Core(profile, goal, categories, goals)
}
