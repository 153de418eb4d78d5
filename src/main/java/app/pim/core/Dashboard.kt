package app.pim.core

import app.pim.data.Expense
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.data.Wallet

import java.math.BigDecimal
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Derived, per-goal dashboard numbers. Pure and testable.
 *
 * It reads the single active [goal] against the salary (fixed expenses + savings share), the spend,
 * and the *spendable* (non-emergency) wallets — never the emergency wallet. The emergency fund
 * never contributes to [available].
 */
data class Dashboard(
    val plan: PlanMath.Plan,
    /** What you actually hold right now (non-emergency wallets). */
    val available: BigDecimal,
    /** Number of non-emergency wallets contributing to [available]. */
    val spendingWallets: Int,
    /** Spending this calendar month. */
    val spentThisMonth: BigDecimal,
    /** Spending so far this week (per the user's chosen first day of the week). */
    val spentThisWeek: BigDecimal,
    /** Weekly budget derived from the plan's monthly leftover and [savingPerMonth]. */
    val weeklyBudget: BigDecimal,
    /** Discretionary money left to spend today, based on this month's spending and the days left in the month. */
    val freeToday: BigDecimal,
    /** Days left in the current week. */
    val daysLeftInWeek: Int,
    /** 0..1 */
    val goalProgress: Double,
    /** Monthly savings committed to all goals. */
    val savingPerMonth: BigDecimal = plan.perMonth,
) {
    val hourlyRate: BigDecimal get() = plan.hourlyRate

    /** Spent this week relative to the weekly budget; above 1 means over budget, 0 when there is no budget. */
    val weekRatio: Double
        get() = if (weeklyBudget.signum() > 0) (spentThisWeek / weeklyBudget).toDouble() else 0.0

    companion object {
        /** The monthly plan for one goal under the profile's salary. */
        fun plan(profile: Profile, goal: Goal): PlanMath.Plan = PlanMath.plan(
            monthlySalary = profile.monthlySalary,
            hoursPerWeek = profile.hoursPerWeek,
            fixedExpenses = profile.fixedExpenses,
            savingsShare = profile.savingsShare,
            target = goal.targetAmount,
            saved = goal.savedAmount,
            months = goal.months,
        )

        /** Total savings per month toward every goal in [goals]. */
        fun savingPerMonth(profile: Profile, goals: List<Goal>): BigDecimal =
            goals.fold(BigDecimal.ZERO) { acc, g -> acc.add(plan(profile, g).perMonth) }

        fun build(
            profile: Profile,
            goal: Goal,
            expenses: List<Expense>,
            wallets: List<Wallet>,
            otherGoals: List<Goal> = emptyList(),
            today: LocalDate = LocalDate.now(),
            zone: ZoneId = ZoneId.systemDefault(),
            firstDay: DayOfWeek = ImpulseMath.firstDayOfWeek(),
        ): Dashboard {
            val plan = plan(profile, goal)
            // The active goal is counted once even if it also appears among the other goals.
            val others = otherGoals.filterNot { it.id == goal.id }
            // The total covers every goal, so the weekly budget and free-today figures shrink as
            // goals are added, even though [plan] reflects the active goal alone.
            val savingPerMonth = savingPerMonth(profile, listOf(goal) + others)
            val code = profile.currencyCode
            // The week start depends on [firstDay]. For example, with a Monday start, Thursday the
            // 14th gives Monday the 11th.
            val weekStart = ImpulseMath.startOfWeek(today, firstDay)

            val spentMonth = expenses
                .filter { dayOf(zone, it).let { d -> d.year == today.year && d.month == today.month } }
                .fold(BigDecimal.ZERO) { acc, e -> acc.add(inSalary(code, e.amount, e.currencyCode)) }

            val spentWeek = expenses
                .filter { dayOf(zone, it).let { d -> !d.isBefore(weekStart) && d.isBefore(weekStart.plusDays(7)) } }
                .fold(BigDecimal.ZERO) { acc, e -> acc.add(inSalary(code, e.amount, e.currencyCode)) }

            // Spendable money = non-emergency wallets only.
            val spending = wallets.filter { !it.isEmergency }
            // Every balance and expense amount is converted into the profile's currency before
            // summing, so totals mixing several currencies stay in one unit.
            val available = spending.fold(BigDecimal.ZERO) { acc, w ->
                acc.add(inSalary(code, w.balance, w.currencyCode))
            }

            val progress = if (goal.targetAmount.signum() > 0)
                // Progress is clamped to 0..1, so an over-saved goal shows 1 and a negative saved
                // amount shows 0. A zero or negative target gives 0, which also avoids dividing by
                // zero.
                (goal.savedAmount / goal.targetAmount).toDouble().coerceIn(0.0, 1.0) else 0.0

            return Dashboard(
                plan = plan,
                available = available,
                spendingWallets = spending.size,
                spentThisMonth = spentMonth,
                spentThisWeek = spentWeek,
                weeklyBudget = ImpulseMath.weeklyBudget(plan.monthlyLeftover, savingPerMonth),
                freeToday = ImpulseMath.freeToSpendToday(
                    plan.monthlyLeftover, savingPerMonth, spentMonth,
                    ImpulseMath.daysLeftInMonth(today),
                ),
                daysLeftInWeek = ImpulseMath.daysLeftInWeek(today, firstDay),
                goalProgress = progress,
                savingPerMonth = savingPerMonth,
            )
        }

        private fun inSalary(target: String, amount: BigDecimal, from: String): BigDecimal =
            Money.convert(amount, from, target)

        private fun dayOf(zone: ZoneId, e: Expense): LocalDate =
            Instant.ofEpochMilli(e.date).atZone(zone).toLocalDate()

        /**
         * The purchases to reflect on: everything logged on an earlier day that has no rating yet
         * ([Expense.worthIt] == null). Today is excluded. Newest first.
         */
        fun toReflect(
            expenses: List<Expense>,
            today: LocalDate = LocalDate.now(),
            zone: ZoneId = ZoneId.systemDefault(),
        ): List<Expense> {
            // The cutoff is midnight at the start of today in [zone], so an expense stamped any
            // time today, or in the future, is left out until tomorrow.
            val todayStartMs = today.atStartOfDay(zone).toInstant().toEpochMilli()
            return expenses
                .filter { it.worthIt == null && it.date < todayStartMs }
                .sortedByDescending { it.date }
        }
    }
}
