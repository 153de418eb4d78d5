/*
 * Renders the month screen's insight cards in Compose: a projection of the month-end balance,
 * per-category budget progress with an edit dialog, detected subscriptions with their yearly cost,
 * and a list of pattern insights. Each card receives precomputed Analysis results. Cards that show
 * amounts also take a currency code and a discreet flag, which routes values through
 * Money.discreet or hides them. BudgetsCard holds the only local state, the category being edited,
 * and shows BudgetDialog while that state is non-null. Work-time figures come from PlanMath.hours
 * and the caller's hourly rate.
 */
package app.pim.ui.month

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.pim.core.Analysis
import app.pim.core.Money
import app.pim.core.MonthMath
import app.pim.core.PlanMath
import app.pim.data.Category
import app.pim.ui.sheets.ProBadge
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimChip
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.ProgressBar
import app.pim.ui.theme.pimCard

import java.math.BigDecimal

/**
 * Every section title is drawn with a ProBadge beside it, spaced 6dp apart.
 */
@Composable
fun SectionTitle(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text, style = PimFonts.title(15), color = Pim.colors.text)
        ProBadge()
    }
}

@Composable
internal fun ProjectionCard(projection: Analysis.Projection, code: String, hourlyRate: BigDecimal, discreet: Boolean) {
    val c = Pim.colors
    // The headline shows leftover.abs(), so the sign is never displayed. Whether the amount is a
    // surplus or a shortfall is conveyed only by onTrack, which picks the caption, the colour and
    // the soft card style.
    val leftover = projection.projectedLeftover
    val color = if (projection.onTrack) c.accentText else c.coralText
    Column(Modifier.fillMaxWidth().pimCard(soft = projection.onTrack),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            if (projection.onTrack) "No ritmo de hoje, sobra no fim do m\u00eas"
            else "No ritmo de hoje, falta no fim do m\u00eas",
            style = PimFonts.body(13), color = c.muted,
        )
        Text(
            Money.discreet(Money.whole(leftover.abs(), code), discreet),
            style = PimFonts.display(32), color = color,
        )
        // In discreet mode this whole detail line is omitted rather than masked, so neither the
        // projected spend nor the hours appear.
        if (!discreet) {
            // Work hours are computed from the absolute leftover, not from projectedSpend, using
            // PlanMath.hours with the given hourly rate.
            Text(
                "Gasto previsto: ${Money.whole(projection.projectedSpend, code)} \u00b7 ${PlanMath.format(PlanMath.hours(leftover.abs(), hourlyRate))} de trabalho",
                style = PimFonts.body(12), color = c.muted,
            )
        }
        Text(
            if (projection.onTrack) "O objetivo continua no prazo." else "Segure um pouco para n\u00e3o atrasar o objetivo.",
            style = PimFonts.body(13, FontWeight.SemiBold), color = color,
        )
    }
}

@Composable
internal fun BudgetsCard(
    statuses: List<Analysis.BudgetStatus>,
    categories: List<Category>,
    code: String,
    discreet: Boolean,
    onSetBudget: (Category, BigDecimal?) -> Unit,
) {
    val c = Pim.colors
    // Holds the category whose dialog is open, and null means no dialog. Both budget rows and the
    // add-limit chips write to it. It is kept with remember, so it survives recomposition but not
    // a configuration change.
    var editing by remember { mutableStateOf<Category?>(null) }
    Column(Modifier.fillMaxWidth().pimCard(),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (statuses.isEmpty()) {
            Text("Defina um limite por m\u00eas para as categorias que mais escapam.",
                style = PimFonts.body(13), color = c.muted)
        }
        // Each status row is clickable and opens the dialog for its category. The level picks one
        // accent for both the bar and the amount text, except that OK keeps the amount text muted.
        statuses.forEach { status ->
            val accent = when (status.level) {
                Analysis.Level.OVER -> c.coral
                Analysis.Level.WARNING -> c.amberText
                Analysis.Level.OK -> c.accent
            }
            Column(
                Modifier.clickable { editing = status.category },
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CategoryTile(status.category.icon, status.category.colorHex, size = 30.dp)
                    Text(status.category.name, Modifier.weight(1f).padding(start = 8.dp),
                        style = PimFonts.body(13, FontWeight.SemiBold), color = c.text)
                    Text(
                        Money.discreet(
                            "${Money.whole(status.spent, code)} de ${Money.whole(status.budget, code)}",
                            discreet,
                        ),
                        style = PimFonts.body(12),
                        color = if (status.level == Analysis.Level.OK) c.muted else accent,
                    )
                }
                ProgressBar(status.ratio, color = accent)
            }
        }
        // Categories without a budget, excluding the "Outros" catch-all.
        val unbudgeted = categories.filter { it.monthlyBudget == null && it.name != Category.FALLBACK }
        // The label and chip row disappear once every category other than the fallback has a
        // monthly budget.
        if (unbudgeted.isNotEmpty()) {
            Text("Adicionar limite:", style = PimFonts.body(12, FontWeight.SemiBold), color = c.muted)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                unbudgeted.forEach { cat ->
                    PimChip(cat.name, selected = false, onClick = { editing = cat },
                        icon = { CategoryTile(cat.icon, cat.colorHex, size = 22.dp) })
                }
            }
        }
    }
    // The dialog is emitted after the card Column. Save and remove both call onSetBudget and then
    // clear editing, which closes the dialog. Dismissing clears editing without calling
    // onSetBudget.
    editing?.let { cat ->
        BudgetDialog(
            category = cat, code = code,
            onDismiss = { editing = null },
            onSave = { value -> onSetBudget(cat, value); editing = null },
        )
    }
}

@Composable
private fun BudgetDialog(
    category: Category, code: String,
    onDismiss: () -> Unit, onSave: (BigDecimal?) -> Unit,
) {
    val c = Pim.colors
    // Prefills the field with the existing budget in plain notation without trailing zeros, e.g.
    // 150.00 becomes "150" rather than "1.5E+2". When there is no budget, the field starts empty.
    var text by remember { mutableStateOf(category.monthlyBudget?.stripTrailingZeros()?.toPlainString() ?: "") }
    // The confirm action treats any parsed value that is not strictly positive as "no limit". For
    // example, typing "0" saves null, the same result as Remover.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val parsed = Money.parse(text)
                onSave(if (parsed.signum() > 0) parsed else null)
            }) {
                Text("Salvar", style = PimFonts.body(14, FontWeight.SemiBold), color = c.accentText)
            }
        },
        dismissButton = {
            if (category.monthlyBudget != null) {
                // The dismiss slot changes role. With an existing budget it becomes Remover, which
                // saves null. Without one it is a plain Cancelar that only dismisses.
                TextButton(onClick = { onSave(null) }) {
                    Text("Remover", style = PimFonts.body(14, FontWeight.SemiBold), color = c.coralText)
                }
            } else {
                TextButton(onClick = onDismiss) {
                    Text("Cancelar", style = PimFonts.body(14, FontWeight.SemiBold), color = c.muted)
                }
            }
        },
        title = { Text("Limite de ${category.name}", style = PimFonts.title(18)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Por m\u00eas. Aviso aos 80% e ao passar.", style = PimFonts.body(13), color = c.muted)
                PimField(text, { text = it }, "Ex.: 150", decimal = true, suffix = code)
            }
        },
        containerColor = c.card,
    )
}

@Composable
internal fun SubscriptionsCard(
    subs: List<Analysis.Subscription>, code: String, hourlyRate: BigDecimal, discreet: Boolean,
) {
    val c = Pim.colors
    Column(Modifier.fillMaxWidth().pimCard(),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The empty message replaces the whole body, so no yearly total is computed for an empty
        // list.
        if (subs.isEmpty()) {
            Text(
                "Nenhuma assinatura achada ainda. O Pim reconhece depois de duas cobran\u00e7as mensais da mesma loja.",
                style = PimFonts.body(13), color = c.muted,
            )
        } else {
            // Each subscription is converted from its own currency into code through the lambda
            // before Analysis.yearlyCost combines them. This lets a mixed-currency list produce a
            // single total.
            val yearly = Analysis.yearlyCost(subs) { amount, from -> Money.convert(amount, from, code) }
            // Discreet mode swaps the money and hours line for a count, e.g. three subscriptions
            // show "3 assinaturas".
            Text(
                if (discreet) "${subs.size} assinaturas"
                else "${Money.whole(yearly, code)} por ano \u00b7 ${PlanMath.format(PlanMath.hours(yearly, hourlyRate))} de trabalho",
                style = PimFonts.body(13, FontWeight.SemiBold), color = c.accentText,
            )
            subs.forEach { sub ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(sub.merchant, style = PimFonts.body(14, FontWeight.SemiBold),
                            color = c.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The next charge is shown as the day of month followed by an abbreviation
                        // taken from the month number, e.g. the 5th of March appears as 5 plus
                        // MonthMath's abbreviation for month 3.
                        Text("pr\u00f3xima: ${sub.nextDate.dayOfMonth} ${MonthMath.monthAbbreviation(sub.nextDate.monthValue)}",
                            style = PimFonts.body(12), color = c.muted)
                    }
                    // Each row keeps the subscription's own currency code, unlike the converted
                    // yearly total above it.
                    Text(Money.discreet(Money.format(sub.amount, sub.currencyCode), discreet),
                        style = PimFonts.number(14), color = c.text)
                }
            }
        }
    }
}

@Composable
internal fun InsightsCard(insights: List<Analysis.Insight>) {
    val c = Pim.colors
    Column(Modifier.fillMaxWidth().pimCard(),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // When the list is empty only this hint renders, because the loop below then draws
        // nothing.
        if (insights.isEmpty()) {
            Text("Com mais alguns gastos, o Pim come\u00e7a a achar padr\u00f5es para voc\u00ea.",
                style = PimFonts.body(13), color = c.muted)
        }
        insights.forEach { insight ->
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every insight tile uses the same fixed colour hex, and only the icon varies per
                // insight.
                CategoryTile(insight.icon, "22C55E", size = 36.dp)
                Column(Modifier.weight(1f)) {
                    Text(insight.title, style = PimFonts.body(14, FontWeight.SemiBold), color = c.text)
                    Text(insight.detail, style = PimFonts.body(12), color = c.muted)
                }
            }
        }
    }
}
