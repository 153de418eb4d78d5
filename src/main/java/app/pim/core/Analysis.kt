package app.pim.core

import app.pim.data.Category
import app.pim.data.Expense
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Analysis over the local expense data, next to PlanMath. Everything here is PURE: plain
 * functions, no Android types, no I/O, fully unit-testable. Subscription detection works on
 * gaps, amounts, merchants and dates only.
 */
object Analysis {

    // How far back insights look, in days.
    private const val INSIGHT_WINDOW_DAYS = 90L

    // ── Subscription / recurring-payment detection ────────────────────────────

    data class Subscription(
        val merchant: String,
        val amount: BigDecimal,        // the most recent charge
        val currencyCode: String,      // amounts are compared/cost within ONE currency group
        val lastDate: LocalDate,       // most recent charge
        val nextDate: LocalDate,       // lastDate + the average gap between charges
        val count: Int                 // charges observed, inside the 4 most recent
    )

    private const val MIN_GAP = 25L      // days — shortest gap between charges that counts as monthly
    private const val MAX_GAP = 35L      // days — longest gap between charges that counts as monthly
    private const val AMOUNT_TOLERANCE = 0.15 // ±15% of the most recent charge
    private const val STALE_AFTER_DAYS = 45L

    /**
     * `date` is epoch milliseconds. The calendar day depends on `zone`, so the same expense can
     * fall on different days, weeks or months for different zones.
     */
    private fun Expense.day(zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(date).atZone(zone).toLocalDate()

    /**
     * Groups expenses by the normalized merchant key the anchor memory uses
     * (MerchantMemory.key), within the same currency group, and looks at the
     * **4 most recent** charges: >= 2 charges exist, every gap between consecutive charges is
     * 25-35 days (inclusive), every amount is within +-15% of the MOST RECENT charge, and the
     * last charge is <= 45 days old. Sorted by nextDate ascending.
     * Never consults `worth_it`.
     */
    fun subscriptions(
        expenses: List<Expense>,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Subscription> {
        // The key pairs the normalized merchant with the currency code, so one merchant charged in
        // two currencies forms two separate groups, and amounts are only compared within one
        // currency.
        val groups = expenses.groupBy { MerchantMemory.key(it.merchant) to it.currencyCode }
        val subs = groups.mapNotNull { (key, all) ->
            val four = all.sortedBy { it.date }.takeLast(4)
            // With at least 2 charges there is always at least one gap, so the gap check below
            // never runs on an empty list and passes by default.
            if (four.size < 2) return@mapNotNull null // 1 charge is not a subscription
            val days = four.map { it.day(zone) }
            // Gaps are counted in local calendar days in `zone`, not raw milliseconds. A charge at
            // 23:30 and the next at 00:10 are a day apart. Example: Jan 5 to Feb 4 is 30, which
            // falls inside 25-35.
            val gaps = days.zipWithNext { a, b -> ChronoUnit.DAYS.between(a, b) }
            if (!gaps.all { it in MIN_GAP..MAX_GAP }) return@mapNotNull null
            val lastAmount = four.last().amount.toDouble()
            // The band is relative to the most recent charge only. Example: last charge 50.00
            // gives a band of 42.50 to 57.50, so an older 58.00 rejects the whole group, even if
            // it was the price before a cut.
            if (four.any { abs(it.amount.toDouble() - lastAmount) > AMOUNT_TOLERANCE * lastAmount })
                return@mapNotNull null
            val last = days.last()
            // A last charge dated after `today` gives a negative difference, so it is not treated
            // as stale.
            if (ChronoUnit.DAYS.between(last, today) > STALE_AFTER_DAYS) return@mapNotNull null
            // nextDate adds the rounded mean gap. Example: gaps 30, 31, 28 average 29.67, which
            // rounds to 30, so nextDate is lastDate + 30.
            Subscription(
                merchant = four.last().merchant, // most recent form (casing) of the key
                amount = four.last().amount, // this subscription's most recent charge
                currencyCode = key.second,
                lastDate = last,
                nextDate = last.plusDays(gaps.average().roundToInt().toLong()),
                count = four.size,
            )
        }
        // Soonest expected charge first.
        return subs.sortedBy { it.nextDate }
    }

    /**
     * Yearly cost of the detected subscriptions: Σ (most recent amount * 12), each converted
     * first, NEVER the raw amount summed across currencies. `convert` maps
     * (amount, currencyCode) into the salary currency.
     */
    fun yearlyCost(
        subscriptions: List<Subscription>,
        convert: (BigDecimal, String) -> BigDecimal,
    ): BigDecimal =
        subscriptions.fold(BigDecimal.ZERO) { acc, s -> acc + convert(s.amount, s.currencyCode) * BigDecimal(12) }

    // ── Linear-trend projection ───────────────────────────────────────────────

    data class Projection(
        val spentSoFar: BigDecimal,
        val projectedSpend: BigDecimal,
        val projectedLeftover: BigDecimal,
        val onTrack: Boolean,
    )

    /**
     * At right-now's pace, where this month ends: spentSoFar/dayOfMonth * daysInMonth.
     * Projected leftover = leftover - saving_per_month - projectedSpend. A linear
     * extrapolation of the CURRENT FACT (spentSoFar): on track iff projectedLeftover >= 0.
     */
    fun projection(
        leftover: BigDecimal,
        savingPerMonth: BigDecimal,
        spentThisMonth: BigDecimal,
        today: LocalDate = LocalDate.now(),
    ): Projection {
        /**
         * dayOfMonth is always 1 or more, so the divisor below is never zero. On day 1 the pace is
         * a single day's spend times the whole month.
         */
        val dayOfMonth = today.dayOfMonth
        val daysInMonth = today.lengthOfMonth()
        // Plain pace extrapolation, no special casing for the first or last days.
        val projectedSpend = spentThisMonth.div(BigDecimal(dayOfMonth)) * BigDecimal(daysInMonth)
        /**
         * Example: 600 spent by day 10 of a 30-day month projects 1800. With leftover 3000 and
         * saving 500, projectedLeftover is 700, which is on track.
         */
        val projectedLeftover = leftover - savingPerMonth - projectedSpend
        return Projection(
            spentSoFar = spentThisMonth,
            projectedSpend = projectedSpend,
            projectedLeftover = projectedLeftover,
            onTrack = projectedLeftover.signum() >= 0,
        )
    }

    // ── Budgets against actual spend ──────────────────────────────────────────

    // Spent/budget ratio from which a budget is shown as WARNING.
    const val WARNING_RATIO = 0.8

    enum class Level { OK, WARNING, OVER }

    data class BudgetStatus(
        val category: Category,
        val budget: BigDecimal,
        val spent: BigDecimal,         // this calendar month, in salary currency
    ) {
        /**
         * A zero or negative budget yields ratio 0.0, so such a status always reads as OK rather
         * than dividing by zero.
         */
        val ratio: Double
            get() = if (budget.signum() > 0) spent.div(budget).toDouble() else 0.0

        val level: Level
            get() = when {
                // Strictly greater than 1.0. Spending exactly the budget is WARNING, not OVER.
                ratio > 1.0 -> Level.OVER
                // Example: 80 spent of a 100 budget is 0.8, which is WARNING. 79.99 is OK.
                ratio >= WARNING_RATIO -> Level.WARNING
                else -> Level.OK
            }
    }

    /** [monthExpenses] must already be filtered to the target calendar month. Converts each
     *  expense to salary currency; categories with a null or non-positive budget are
     *  excluded; sorted by ratio desc. */
    fun budgets(
        categories: List<Category>,
        monthExpenses: List<Expense>,
        toSalary: ToSalary,
    ): List<BudgetStatus> =
        categories
            .filter { (it.monthlyBudget?.signum() ?: 0) > 0 }
            .map { category ->
                val spent =
                    monthExpenses
                        .filter { it.categoryName == category.name }
                        .fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) }
                // The filter above only keeps categories whose monthlyBudget is non-null and
                // positive, so the assertion holds here.
                BudgetStatus(category, category.monthlyBudget!!, spent)
            }
            .sortedByDescending { it.ratio }

    /**
     * The level a category's spend moves into when it goes from [before] to [after]
     * (salary currency) — or null when there is nothing to report: no budget set, the
     * level stayed the same, or it went back to OK.
     */
    fun crossedLevel(
        before: BigDecimal,
        after: BigDecimal,
        budget: BigDecimal,
    ): Level? {
        if (budget.signum() <= 0) return null
        // The category is a placeholder because level depends only on budget and spent.
        val prev = BudgetStatus(Category("", "", ""), budget, before).level
        val now = BudgetStatus(Category("", "", ""), budget, after).level
        // A move down that stops above OK is still reported. Example with budget 100: 110 to 90
        // returns WARNING; 70 to 85 returns WARNING; 85 to 90 and 110 to 70 return null.
        if (now == prev || now == Level.OK) return null // calming down (refund) = not news
        return now
    }

    // ── Deterministic insights ────────────────────────────────────────────────

    data class Insight(val title: String, val detail: String, val icon: String)

    /**
     * Weekday names used in the Portuguese insight titles. Every DayOfWeek has an entry.
     */
    private val weekdays = mapOf(
        DayOfWeek.MONDAY to "segunda",
        DayOfWeek.TUESDAY to "terça",
        DayOfWeek.WEDNESDAY to "quarta",
        DayOfWeek.THURSDAY to "quinta",
        DayOfWeek.FRIDAY to "sexta",
        DayOfWeek.SATURDAY to "sábado",
        DayOfWeek.SUNDAY to "domingo",
    )

    private const val MIN_EXPENSES_FOR_PATTERNS = 5

    private fun hoursText(
        hourlyRate: BigDecimal,
        amount: BigDecimal,
    ): String = PlanMath.format(PlanMath.hours(amount, hourlyRate))

    /**
     * Plain-language patterns with a detail line carrying the hours translation. At most 4.
     * Below 5 expenses inside the window, no patterns — say nothing rather than say nonsense.
     */
    fun insights(
        expenses: List<Expense>,
        toSalary: ToSalary,
        code: String,
        hourlyRate: BigDecimal,
        today: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Insight> {
        val window = expenses.filter {
            val ago = ChronoUnit.DAYS.between(it.day(zone), today)
            // Day 0 (today) through day 89 count. Expenses dated after `today` give a negative
            // difference and are dropped, as is day 90.
            ago in 0 until INSIGHT_WINDOW_DAYS
        }
        // The count is taken inside the window, not over all expenses.
        if (window.size < MIN_EXPENSES_FOR_PATTERNS) return emptyList()

        val out = mutableListOf<Insight>()

        // 1. Most expensive weekday: >=20% above the average of the other weekdays.
        val byDay = window.groupBy { it.day(zone).dayOfWeek }
            .mapValues { (_, es) -> es.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) } }
        // On a tie, maxByOrNull keeps the first entry the map yields.
        byDay.maxByOrNull { it.value }?.let { (dow, total) ->
            val others = byDay.filterKeys { it != dow }.values
            // When every window expense falls on one weekday there are no others, the average
            // stays zero, pct becomes 0 and no weekday insight is added.
            val avgOthers = if (others.isEmpty()) BigDecimal.ZERO
            else others.fold(BigDecimal.ZERO, BigDecimal::add).div(BigDecimal(others.size))
            val pct = if (avgOthers.signum() > 0)
                ((total.div(avgOthers).toDouble() - 1) * 100).roundToInt() else 0
            if (pct >= 20) out += Insight(
                title = "Seu dia mais caro é ${weekdays[dow]}",
                detail = "${Money.whole(total, code)} em $INSIGHT_WINDOW_DAYS dias, $pct% acima dos outros dias.",
                icon = "fluent_party",
            )
        }

        // 2. Biggest month-over-month merchant rise: >=30%, grouped by the memory key.
        val thisMonth = YearMonth.from(today)
        val lastMonth = thisMonth.minusMonths(1)
        // Month totals use all expenses, not the 90-day window, so a rise can be found even for
        // data outside it.
        fun monthTotals(ym: YearMonth) = expenses
            .filter { YearMonth.from(it.day(zone)) == ym }
            .groupBy { MerchantMemory.key(it.merchant) }
            // shown under the merchant name of the group's first expense
            .mapValues { (_, es) ->
                es.first().merchant to
                    es.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) }
            }
        val cur = monthTotals(thisMonth)
        val prev = monthTotals(lastMonth)
        val rises = cur.mapNotNull { (key, current) ->
            val pastTotal = prev[key]?.second ?: return@mapNotNull null
            // A zero or negative past total is skipped to avoid dividing by it.
            if (pastTotal.signum() <= 0) return@mapNotNull null
            val ratio = current.second.div(pastTotal).toDouble()
            // Example: 100 last month and 130 this month gives a ratio of exactly 1.3, which
            // qualifies.
            if (ratio < 1.3) return@mapNotNull null
            Triple(current.first, current.second - pastTotal, ratio)
        }
        // The winner is the largest absolute increase in salary currency, not the largest
        // percentage.
        rises.maxByOrNull { it.second }?.let { (merchant, delta, ratio) ->
            out += Insight(
                title = "$merchant subiu ${((ratio - 1) * 100).roundToInt()}%",
                detail = "${Money.whole(delta, code)} a mais que no mês passado (${hoursText(hourlyRate, delta)} de trabalho).",
                icon = "fluent_chart",
            )
        }

        // 3. "Not worth it" hours: >=1 expense marked worth_it==0 in the window.
        val notWorth = window.filter { it.worthIt == 0 }
        // Only expenses explicitly marked 0 count. Other worthIt values are left out.
        if (notWorth.isNotEmpty()) {
            val total = notWorth.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) }
            out += Insight(
                title = "${hoursText(hourlyRate, total)} em compras que não valeram",
                detail = "${notWorth.size} ${if (notWorth.size == 1) "compra marcada" else "compras marcadas"} como \"não valeu\" nos últimos $INSIGHT_WINDOW_DAYS dias.",
                icon = "fluent_heart",
            )
        }

        // 4. Biggest category share of the window's total.
        val windowTotal = window.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) }
        val byCategory = window.groupBy { it.categoryName }
            .mapValues { (_, es) -> es.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) } }
        // The largest category is chosen even if the total is not positive, but the insight is
        // only added when windowTotal is positive.
        byCategory.maxByOrNull { it.value }?.let { (category, total) ->
            if (windowTotal.signum() > 0) {
                // Whole-percent share, rounded half up. Example: 333 of 1000 gives 33, and 335 of
                // 1000 gives 34.
                val share = total.multiply(BigDecimal(100))
                    .divide(windowTotal, 0, RoundingMode.HALF_UP)
                out += Insight(
                    title = "$category leva $share% dos seus gastos",
                    detail = "${Money.whole(total, code)} em $INSIGHT_WINDOW_DAYS dias, ${hoursText(hourlyRate, total)} de trabalho.",
                    icon = "fluent_cart",
                )
            }
        }

        // The order is fixed: weekday, merchant rise, not worth it, category. Each adds at most
        // one entry.
        return out.toList() // 0-4, each already within its threshold
    }

    // ── Monthly recap for the Insights feed ───────────────────────────────────

    data class Recap(
        val month: YearMonth,
        val total: BigDecimal,         // salary currency
        val hours: Double,             // vs hourly rate
        val count: Int,
        val topCategory: String?,      // null = no expenses that month
        val topCategoryAmount: BigDecimal,
        val change: Double?,           // vs the month before; null = no base
        val notWorthCount: Int,        // count of worth_it==0 this month
        val biggest: Expense?,         // the month's single biggest expense
    )

    /**
     * The month is taken from the expense's local day in `zone`.
     */
    private fun expensesIn(expenses: List<Expense>, zone: ZoneId, ym: YearMonth): List<Expense> =
        expenses.filter { YearMonth.from(it.day(zone)) == ym }

    /** Summary of [month], compared with the month before. [month] with no expenses gives
     *  total 0 and a null top category. */
    fun recap(
        expenses: List<Expense>,
        month: YearMonth,
        toSalary: ToSalary,
        hourlyRate: BigDecimal,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Recap {
        val monthExpenses = expensesIn(expenses, zone, month)
        val total = monthExpenses.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) }
        // minusMonths crosses years, so January compares against December of the previous year.
        val previous = expensesIn(expenses, zone, month.minusMonths(1))
        val prevTotal = previous.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) }
        // On a tie between categories, the first entry the map yields wins. An empty month gives
        // null here.
        val byCategory = monthExpenses.groupBy { it.categoryName }
            .mapValues { (_, es) -> es.fold(BigDecimal.ZERO) { acc, e -> acc + toSalary.convert(e) } }
            .maxByOrNull { it.value }
        // hours and change reflect only the converted total. The previous month's expenses feed
        // nothing but `change`.
        return Recap(
            month = month,
            total = total,
            hours = PlanMath.hours(total, hourlyRate),
            count = monthExpenses.size,
            topCategory = byCategory?.key,
            topCategoryAmount = byCategory?.value ?: BigDecimal.ZERO,
            change = MonthMath.change(total, prevTotal),
            notWorthCount = monthExpenses.count { it.worthIt == 0 },
            // Max by the same converted measure (salary currency) the total uses.
            biggest = monthExpenses.maxByOrNull { toSalary.convert(it) },
        )
    }

    /**
     * Declared as a fun interface, so callers can pass a lambda that converts one expense into the
     * salary currency.
     */
    fun interface ToSalary {
        fun convert(expense: Expense): BigDecimal
    }
}
