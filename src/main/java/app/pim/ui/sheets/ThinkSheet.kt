/*
 * Shows a bottom sheet where the user types an item and a price, and converts that price into
 * hours of work using the hourly rate from Dashboard.plan for the given profile and goal. Those
 * hours drive the values derived on each recomposition: the mascot mood, the reaction text and a
 * waiting period from ImpulseMath.waitHours. When a waiting period is offered, confirming it hands
 * a WaitingItem to the view model and then dismisses the sheet.
 */
package app.pim.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.pim.core.Dashboard
import app.pim.core.ImpulseMath
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.data.WaitingItem
import app.pim.ui.PimViewModel
import app.pim.ui.mascot.PimMascot
import app.pim.ui.mascot.PimMood
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.pimCard
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * "Pensar antes": converte o preço em horas de trabalho, mostra a reação do
 * mascote e permite adiar a compra por um prazo de espera.
 */
@Composable
fun ThinkSheet(
    viewModel: PimViewModel,
    profile: Profile,
    goal: Goal,
    onDismiss: () -> Unit,
) {
    val colors = Pim.colors
    // Both fields live only in this composition, so every keystroke recomputes amount, hours, mood
    // and the percentage below.
    var title by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }
    val amount = Money.parse(amountText)

    val plan = Dashboard.plan(profile, goal)
    val hours = PlanMath.hours(amount, plan.hourlyRate)
    val waitH = ImpulseMath.waitHours(hours)
    // Branches are checked top down. A non-positive amount is THINK whatever the hours. Otherwise
    // 20 h or more is SHOCK (for example 25 h), 4 h up to under 20 h is THINK, and under 4 h is
    // IDLE.
    val mood = when {
        amount.signum() <= 0 -> PimMood.THINK
        hours >= 20 -> PimMood.SHOCK
        hours >= 4 -> PimMood.THINK
        else -> PimMood.IDLE
    }
    // Percentual do que se guarda por mês para a meta que esta compra representa.
    val pctOfMonthlyGoal: BigDecimal? = if (plan.perMonth.signum() > 0) {
        // Rounds to a whole percent: a price of 50 against 400 per month gives 5000 / 400 = 12.5,
        // which HALF_UP turns into 13. The null branch keeps the division from running when the
        // monthly amount is zero or negative.
        amount.multiply(BigDecimal(100)).divide(plan.perMonth, 0, RoundingMode.HALF_UP)
    } else null

    PimSheet(onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PimMascot(mood, 120.dp)
            }
            Text("Pensar antes", color = colors.text, style = PimFonts.display(24))

            PimField(title, { title = it }, "O que quer comprar?")
            PimField(amountText, { amountText = it }, "Preço", decimal = true, suffix = profile.currencyCode)

            // The result card and both buttons appear only once the parsed price is positive.
            if (amount.signum() > 0) {
                Column(Modifier.fillMaxWidth().pimCard(true), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(PlanMath.format(hours), color = colors.accentText, style = PimFonts.display(40))
                    Text("de trabalho", color = colors.muted, style = PimFonts.body(13))
                    Text(
                        ImpulseMath.pimReaction(hours, title.trim()),
                        color = colors.text,
                        style = PimFonts.body(15, FontWeight.SemiBold),
                    )
                    // The sentence is hidden when the plan has no positive monthly amount, since
                    // the percentage is then null.
                    if (pctOfMonthlyGoal != null) {
                        Text(
                            "Equivale a ${pctOfMonthlyGoal}% do que você guarda por mês para ${goal.title}.",
                            color = colors.muted, style = PimFonts.body(13),
                        )
                    }
                }

                // Adia a compra: registra o item com prazo de espera em horas.
                if (waitH > 0) {
                    // Hours convert to milliseconds at 3,600,000 per hour, so a 24 h wait sets
                    // releaseAt 86,400,000 ms after createdAt. A blank or whitespace-only title is
                    // stored as "Compra", and the sheet closes only after the item has been passed
                    // to addWaiting.
                    PrimaryButton("Esperar $waitH h e decidir depois", onClick = {
                        val now = System.currentTimeMillis()
                        viewModel.addWaiting(
                            WaitingItem(
                                title = title.trim().ifEmpty { "Compra" },
                                amount = amount,
                                currencyCode = profile.currencyCode,
                                createdAt = now,
                                releaseAt = now + waitH * 3_600_000L,
                            ),
                        )
                        onDismiss()
                    })
                }
                // This button sits inside the positive-amount block, so it is shown only when a
                // price has been entered; otherwise closing relies on the onDismiss passed to
                // PimSheet.
                GhostButton("Fechar", onClick = onDismiss)
            }
        }
    }
}
