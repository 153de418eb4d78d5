/*
 * Shows one month of spending, chosen by arrows that go back freely but forward only up to the
 * current month. Every figure comes from the same steps: expenses from state are placed in a month
 * using the device time zone, converted to the profile currency, and then summed into a total, a
 * comparison with the previous month, weekly progress rows, category bars and a merchant ranking.
 * Pro status decides what is unlocked: past months that ProGate rejects show only a lock card, and
 * projection, budgets, subscriptions and insights appear only for the current month. The private
 * Bar draws the category bars.
 */
package app.pim.ui.month

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.pim.core.Analysis
import app.pim.core.Dashboard
import app.pim.core.ImpulseMath
import app.pim.core.MONEY_MATH
import app.pim.core.Money
import app.pim.core.MonthMath
import app.pim.core.PlanMath
import app.pim.core.ProFeature
import app.pim.core.ProGate
import app.pim.data.Expense
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.ui.PimState
import app.pim.ui.PimViewModel
import app.pim.ui.sheets.ProLockCard
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.ProgressBar
import app.pim.ui.theme.bottomBarSpace
import app.pim.ui.theme.colorFromHex
import app.pim.ui.theme.pimCard

import java.math.BigDecimal
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Indexed by month.monthValue - 1, so January (monthValue 1) reads entry 0.
 */
private val monthNames = listOf(
    "Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
    "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro",
)

@Composable
fun MonthScreen(
    viewModel: PimViewModel,
    state: PimState,
    profile: Profile,
    goal: Goal,
    onOpenPro: (ProFeature) -> Unit,
    onRecap: () -> Unit,
) {
    // Theme colors are read once per composition and shared by every child below.
    val c = Pim.colors
    val hideValues by viewModel.hideValues.collectAsStateWithLifecycle()
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    // Starts at the current month and lives only in remembered composition state, so the arrows
    // change it without touching the view model.
    var month by remember { mutableStateOf(YearMonth.now()) }
    val zone = ZoneId.systemDefault()
    val currency = profile.currencyCode

    // Expense dates are epoch milliseconds, so the same expense can fall in a different month if
    // the device time zone changes.
    fun monthOf(expense: Expense): YearMonth = YearMonth.from(Instant.ofEpochMilli(expense.date).atZone(zone))
    // Every sum on this screen goes through this conversion, so amounts in different currencies
    // are added up in the profile currency.
    fun inSalary(expense: Expense): BigDecimal = Money.convert(expense.amount, expense.currencyCode, currency)
    // When hideValues is on, formatted amounts are passed to Money.discreet instead of being shown
    // directly.
    fun mask(text: String): String = Money.discreet(text, hideValues)

    // Keyed on profile and goal, so the plan is rebuilt only when one of them changes and not on
    // every month switch.
    val plan = remember(profile, goal) { Dashboard.plan(profile, goal) }
    // Filtered again on each recomposition, so new expenses in state show up at once.
    val inMonth = state.expenses.filter { monthOf(it) == month }
    val total = inMonth.sumOf { inSalary(it) }
    // The month before the selected one is computed with minusMonths(1), which handles the year
    // boundary: January 2024 compares against December 2023.
    val prevTotal = state.expenses.filter { monthOf(it) == month.minusMonths(1) }.sumOf { inSalary(it) }
    // The result is nullable; when it is null the comparison line below is left out.
    val change = MonthMath.change(total, prevTotal)
    // When the user has no goals list, the single goal passed in stands in for it.
    val saving = Dashboard.savingPerMonth(profile, state.goals.ifEmpty { listOf(goal) })
    // The weekly target is derived from the plan's monthly leftover and the saving amount, and
    // each week row below is measured against it.
    val weeklyTarget = ImpulseMath.weeklyBudget(
        plan.monthlyLeftover,
        saving,
    )

    // Projeção, orçamentos e assinaturas fazem parte do pacote Pro
    val isCurrent = month == YearMonth.now()

    // The bottom padding from bottomBarSpace keeps the last card clear of the bottom bar while the
    // column scrolls.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = bottomBarSpace()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${monthNames[month.monthValue - 1]} ${month.year}",
                style = PimFonts.display(24),
                color = c.text,
                modifier = Modifier.weight(1f),
            )
            // Going back has no lower limit; access to old months is decided by the ProGate check
            // below.
            IconButton(onClick = { month = month.minusMonths(1) }) {
                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowLeft, "Mês anterior", tint = c.accentText)
            }
            // Forward navigation is enabled only while the selected month is before the current
            // one, and the tint below greys the arrow to match.
            IconButton(
                onClick = { month = month.plusMonths(1) },
                enabled = month < YearMonth.now(),
            ) {
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    "Próximo mês",
                    tint = if (month < YearMonth.now()) c.accentText else c.line,
                )
            }
        }

        // When this check fails, the lock card replaces everything below the header, including
        // totals and weeks.
        if (!ProGate.canViewMonth(month, isPro)) {
            // Mês fora do alcance sem Pro: mostra o cadeado
            ProLockCard(ProFeature.HISTORY, onOpenPro)
        } else {
            Column(Modifier.fillMaxWidth().pimCard(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("Gasto no mês", style = PimFonts.body(13), color = c.muted)
                Text(
                    mask(Money.whole(total, currency)),
                    style = PimFonts.display(40),
                    color = c.accentText,
                )
                // Hours of work would reveal the amount, so this line is left out entirely in
                // hidden mode. The count uses the singular word only when there is exactly one
                // expense.
                if (!hideValues) Text(
                    "${PlanMath.format(PlanMath.hours(total, plan.hourlyRate))} de trabalho · ${inMonth.size} ${if (inMonth.size == 1) "gasto" else "gastos"}",
                    style = PimFonts.body(13, FontWeight.SemiBold),
                    color = c.text,
                )
                change?.let {
                    // The fraction becomes a whole percentage, and rises are shown in coral.
                    // Example: 0.254 becomes "+25%" in coral; -0.1 becomes "−10%" in the accent
                    // color.
                    val pct = (abs(it) * 100).roundToInt()
                    val up = it > 0
                    Text(
                        "${if (up) "+" else "−"}$pct% que no mês anterior",
                        style = PimFonts.body(12, FontWeight.SemiBold),
                        color = if (up) c.coralText else c.accentText,
                    )
                }
            }

            // Projection, budgets, subscriptions and insights are shown only for the current
            // month; past months skip them, whether or not the user is Pro.
            if (isCurrent) {
                if (isPro) {
                    SectionTitle("Projeção")
                    ProjectionCard(Analysis.projection(plan.monthlyLeftover, saving, total), currency, plan.hourlyRate, hideValues)
                    SectionTitle("Orçamentos")
                    // Budgets are checked against this month's expenses only, converted with the
                    // same inSalary.
                    val report = Analysis.budgets(state.categories, inMonth) { inSalary(it) }
                    // Changing a cap goes to the view model, so the new budget comes back through
                    // state on a later recomposition.
                    BudgetsCard(report, state.categories, currency, hideValues) { category, cap -> viewModel.setBudget(category, cap) }
                    SectionTitle("Assinaturas")
                    // Subscriptions and insights read all expenses, not just this month, and are
                    // recomputed only when their inputs change.
                    val subs = remember(state.expenses) { Analysis.subscriptions(state.expenses) }
                    SubscriptionsCard(subs, currency, plan.hourlyRate, hideValues)
                    SectionTitle("Descobertas")
                    val insights = remember(state.expenses, currency, plan.hourlyRate) {
                        // Keyed on the currency and hourly rate too, so the lambda captured here
                        // never keeps an old conversion.
                        Analysis.insights(state.expenses, { inSalary(it) }, currency, plan.hourlyRate)
                    }
                    InsightsCard(insights)
                } else {
                    // Free users see one lock card per feature, each opening the Pro flow with its
                    // own ProFeature.
                    ProLockCard(ProFeature.PROJECTION, onOpenPro)
                    ProLockCard(ProFeature.BUDGETS, onOpenPro)
                    ProLockCard(ProFeature.SUBSCRIPTIONS, onOpenPro)
                    ProLockCard(ProFeature.INSIGHTS, onOpenPro)
                }
            }

            if (isPro) {
                // The recap is offered for any month the user can view, not only the current one.
                GhostButton("Ver retrospectiva do mês", onClick = { onRecap() })
            } else {
                ProLockCard(ProFeature.RECAP, onOpenPro)
            }

            Text("Semanas", style = PimFonts.title(15), color = c.text)
            Column(Modifier.fillMaxWidth().pimCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each week uses a start-inclusive, end-exclusive date range on the expense's
                // local date, so an expense on week.end is counted in the next week and never
                // twice.
                MonthMath.weeks(month).forEach { week ->
                    val weekSpent = inMonth
                        .filter { val d = Instant.ofEpochMilli(it.date).atZone(zone).toLocalDate(); !d.isBefore(week.start) && d.isBefore(week.end) }
                        .sumOf { inSalary(it) }
                    // MonthMath.budget derives this week's share of weeklyTarget for the week
                    // passed in.
                    val budget = MonthMath.budget(week, weeklyTarget)
                    // A zero or negative budget gives ratio 0.0 instead of dividing. Example: 150
                    // spent of 100 gives 1.5, which marks the week as over and turns it coral.
                    val ratio = if (budget.signum() > 0) weekSpent.divide(budget, MONEY_MATH).toDouble() else 0.0
                    val over = ratio > 1.0
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(MonthMath.label(week), style = PimFonts.body(13, FontWeight.SemiBold), color = c.text, modifier = Modifier.weight(1f))
                            Text(
                                mask("${Money.whole(weekSpent, currency)} de ${Money.whole(budget, currency)}"),
                                style = PimFonts.body(12),
                                color = if (over) c.coralText else c.muted,
                            )
                        }
                        // Any ratio above 1.0 switches both the amount text and the bar to coral.
                        ProgressBar(ratio, color = if (over) c.coral else c.accent)
                    }
                }
            }

            // Por categoria (barras relativas à maior)
            val byCategory = inMonth.groupBy { it.categoryName }
                .map { (name, list) -> name to list.sumOf { inSalary(it) } }
                .sortedByDescending { it.second }
            // With no expenses in the month, the whole Categories card is left out.
            if (byCategory.isNotEmpty()) {
                Text("Categorias", style = PimFonts.title(15), color = c.text)
                Column(Modifier.fillMaxWidth().pimCard(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The list is sorted in descending order, so its first entry is the largest
                    // total, and each bar is scaled against it. Example: totals 300 and 120 give
                    // bars of 1.0 and 0.4.
                    val max = byCategory.first().second
                    // The category's icon and color are looked up by the expense's category name
                    // through state.category.
                    byCategory.forEach { (name, amount) ->
                        val cat = state.category(name)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CategoryTile(cat.icon, cat.colorHex, size = 36.dp)
                            Column(Modifier.weight(1f).padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(name, style = PimFonts.body(13, FontWeight.SemiBold), color = c.text)
                                // If the largest total is not positive, every bar falls back to 0,
                                // which Bar still draws as a minimal sliver.
                                Bar(
                                    if (max.signum() > 0) amount.divide(max, MONEY_MATH).toFloat() else 0f,
                                    color = colorFromHex(cat.colorHex),
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(mask(Money.whole(amount, currency)), style = PimFonts.number(14), color = c.text)
                                // As in the summary card, the hours line is left out in hidden
                                // mode so the amount cannot be worked out from it.
                                if (!hideValues) Text(
                                    PlanMath.format(PlanMath.hours(amount, plan.hourlyRate)),
                                    style = PimFonts.body(11),
                                    color = c.muted,
                                )
                            }
                        }
                    }
                }
            }

            // Onde mais gastou: os estabelecimentos do mês
            val stores = MonthMath.topStores(inMonth.map { it.merchant to inSalary(it) })
            // The merchant ranking is built from merchant and converted-amount pairs, and the card
            // is left out when MonthMath.topStores returns nothing.
            if (stores.isNotEmpty()) {
                Text("Onde mais gastou", style = PimFonts.title(15), color = c.text)
                Column(Modifier.fillMaxWidth().pimCard(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The rank shown is the list position plus one, so the first row reads "1".
                    stores.forEachIndexed { i, row ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "${i + 1}",
                                style = PimFonts.number(14),
                                color = c.accentText,
                                modifier = Modifier.width(24.dp),
                            )
                            Text(
                                row.name,
                                style = PimFonts.body(14, FontWeight.SemiBold),
                                color = c.text,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // The visit count stays visible in hidden mode; only the amount is
                            // masked.
                            Text(
                                "${row.count}× · ${mask(Money.whole(row.amount, currency))}",
                                style = PimFonts.body(13),
                                color = c.muted,
                            )
                        }
                    }
                }
            }

            // This message is added below the other sections; the week rows are still drawn, with
            // zero spending.
            if (inMonth.isEmpty()) {
                Text(
                    "Nenhum gasto neste mês.",
                    style = PimFonts.body(14),
                    color = c.muted,
                )
            }
        }
    }
}

/** Progresso simples sem depender de animação. */
@Composable
private fun Bar(fraction: Float, color: Color) {
    // The track uses the theme line color, so an empty bar still shows its full width.
    val c = Pim.colors
    // The outer box is the fixed 6 dp track, and the inner box fills part of it.
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(c.line),
    ) {
        // The fraction is clamped to between 0.02 and 1, so a tiny amount still shows a sliver and
        // an out-of-range value never spills past the track.
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0.02f, 1f))
                .fillMaxHeight()
                .clip(RoundedCornerShape(3.dp))
                .background(color),
        )
    }
}
