/*
 * Builds a fully loaded PimState by merging the core snapshot with the current expense, wallet and
 * waiting lists.
 */
package app.pim.ui

import app.pim.data.Expense
import app.pim.data.Wallet
import app.pim.data.WaitingItem

/**
 * Always sets loaded to true.
 */
private suspend fun combineState(
    core: PimViewModel.Core, expenses: List<Expense>, wallets: List<Wallet>, waiting: List<WaitingItem>,
) = PimState(
    loaded = true,
    profile = core.profile,
    goal = core.goal,
    categories = core.categories,
    expenses = expenses,
    wallets = wallets,
    waiting = waiting,
    goals = core.goals,
)
