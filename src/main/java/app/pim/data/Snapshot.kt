/*
 * Groups the profile, goal and lists of records into one immutable value; extraGoals is empty
 * unless passed.
 */
package app.pim.data

data class Snapshot(
    val profile: Profile?,
    val goal: Goal?,
    val categories: List<Category>,
    val expenses: List<Expense>,
    val wallets: List<Wallet>,
    val rules: List<MerchantRule>,
    val waiting: List<WaitingItem>,
    val extraGoals: List<Goal> = emptyList()
)
