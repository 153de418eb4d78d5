/*
 * Shows the user's goals in a sheet, each with its progress and monthly plan, and shows a form to
 * create a new goal when the gate allows one. `state.goals` and `profile` feed `Dashboard.plan`
 * and `Dashboard.savingPerMonth`, which give every amount shown. The form keeps its inputs in
 * remembered local state and rebuilds a draft `Goal` on each recomposition. That draft is
 * previewed through `Dashboard.plan` and handed to `viewModel.addGoal`. Deleting a goal goes to
 * the view model, while the "Guardar" chip only passes the goal to the caller's `onSave`.
 */
package app.pim.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.pim.core.Dashboard
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.core.ProFeature
import app.pim.core.ProGate
import app.pim.data.Goal
import app.pim.data.GoalKind
import app.pim.data.Profile
import app.pim.ui.PimState
import app.pim.ui.PimViewModel
import app.pim.ui.onboarding.PimSlider
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimChip
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.ProgressRing
import app.pim.ui.theme.SectionLabel
import app.pim.ui.theme.pimCard

import kotlin.math.roundToInt

@Composable
fun GoalsSheet(
    viewModel: PimViewModel,
    state: PimState,
    profile: Profile,
    onSave: (Goal) -> Unit,
    onOpenPro: (ProFeature) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Pim.colors
    // Collected with lifecycle awareness, so a change in Pro status recomposes the sheet and
    // `canAdd` is evaluated again.
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    val code = profile.currencyCode
    // Null means no chip is picked yet. The create button stays disabled until a kind is chosen,
    // even though the draft falls back to OTHER.
    var kind by remember { mutableStateOf<GoalKind?>(null) }
    // Target and saved are kept as raw text and go through `Money.parse` on every recomposition,
    // so partial input is parsed as it is typed.
    var target by remember { mutableStateOf("") }
    var saved by remember { mutableStateOf("") }
    // Defaults to 12 and is set back to 12 after a goal is created.
    var months by remember { mutableIntStateOf(12) }

    // Depends on the current number of goals, so deleting a goal can bring the creation form back
    // in place of the lock card.
    val canAdd = ProGate.canAddGoal(state.goals.size, isPro)
    // Sums the plan across all goals. The header text below shows this total.
    val savingForAllGoals = Dashboard.savingPerMonth(profile, state.goals)

    PimSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Objetivos", color = c.text, style = PimFonts.display(24))
            Text(
                "Guardar por mês somando todos: ${Money.whole(savingForAllGoals, code)}. O Livre hoje já desconta isso.",
                color = c.muted,
                style = PimFonts.body(13),
            )

            // Existing goals with their progress.
            state.goals.forEach { goal ->
                val plan = Dashboard.plan(profile, goal)
                // A target of zero or below would divide by zero, so progress is 0 in that case.
                // For example, 750 saved of 3000 gives 0.25, which is shown as 25%.
                val progress = if (goal.targetAmount.signum() > 0) {
                    goal.savedAmount.toDouble() / goal.targetAmount.toDouble()
                } else 0.0
                Row(
                    modifier = Modifier.fillMaxWidth().pimCard(inset = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The ring and the tile are stacked in the same 56dp box, so the icon sits
                    // centred inside the progress ring.
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(56.dp)) {
                        ProgressRing(fraction = progress, modifier = Modifier.fillMaxSize(), strokeWidth = 4.dp)
                        CategoryTile(icon = goal.kind.icon, colorHex = "22C55E", size = 34.dp)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(goal.title, color = c.text, style = PimFonts.title(14))
                        Text(
                            "${Money.whole(goal.savedAmount, code)} de ${Money.whole(goal.targetAmount, code)} · ${(progress * 100).roundToInt()}%",
                            color = c.muted,
                            style = PimFonts.body(12),
                        )
                        Text(
                            "${Money.whole(plan.perMonth, code)}/mês · ${goal.months} meses",
                            color = c.accentText,
                            style = PimFonts.body(12, FontWeight.SemiBold),
                        )
                    }
                    // Does not change state here; the caller decides what saving toward this goal
                    // means.
                    PimChip(title = "Guardar", selected = false, onClick = { onSave(goal) })
                    if (goal.id != 1L) { // the goal with id 1 cannot be deleted
                        // Deletes immediately through the view model, with no confirmation step in
                        // this sheet.
                        IconButton(onClick = { viewModel.deleteGoal(goal) }) {
                            Icon(Icons.Rounded.Close, "Apagar ${goal.title}", tint = c.muted)
                        }
                    }
                }
            }

            // When locked, the Fechar button below is not shown either, so the sheet can only be
            // closed through `PimSheet`'s own dismissal.
            if (!canAdd) {
                ProLockCard(feature = ProFeature.GOALS, onOpenPro = onOpenPro)
            } else {
                Text("Novo objetivo", color = c.text, style = PimFonts.title(16))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One chip per GoalKind entry, with selection shown by comparing to `kind`.
                    // Tapping a chip again keeps it selected rather than clearing it.
                    GoalKind.entries.forEach { k ->
                        PimChip(
                            title = k.title,
                            selected = kind == k,
                            icon = { CategoryTile(icon = k.icon, colorHex = "22C55E", size = 26.dp) },
                            onClick = { kind = k },
                        )
                    }
                }

                SectionLabel("Quanto precisa")
                PimField(value = target, onValueChange = { target = it }, placeholder = "Ex.: 3.000", decimal = true, suffix = code)
                SectionLabel("Já tem guardado")
                PimField(value = saved, onValueChange = { saved = it }, placeholder = "0", decimal = true, suffix = code)
                SectionLabel("Em quantos meses: $months")
                // The slider reports a float, and it is rounded so `months` always holds a whole
                // number of months.
                PimSlider(months.toFloat(), 1f..60f, 58) { months = it.roundToInt() }

                // Rebuilt from the current inputs on every recomposition. The title is the kind's
                // title, and unparseable or empty text becomes whatever `Money.parse` returns.
                val draft = Goal(
                    kind = kind ?: GoalKind.OTHER,
                    title = kind?.title ?: GoalKind.OTHER.title,
                    targetAmount = Money.parse(target),
                    savedAmount = Money.parse(saved),
                    months = months,
                )
                // The preview is only computed for a positive target, so an empty or zero target
                // shows no plan line.
                if (draft.targetAmount.signum() > 0) {
                    val plan = Dashboard.plan(profile, draft)
                    Text(
                        "${Money.whole(plan.perMonth, code)} por mês · ${PlanMath.format(plan.hoursPerMonth)} de trabalho",
                        color = c.accentText,
                        style = PimFonts.body(13, FontWeight.SemiBold),
                    )
                }

                // Needs a chosen kind and a target strictly above what is already saved. For
                // example, 3000 target with 3000 saved keeps the button disabled.
                PrimaryButton(
                    text = "Criar objetivo",
                    enabled = kind != null && draft.targetAmount > draft.savedAmount,
                    onClick = {
                        viewModel.addGoal(draft)
                        kind = null; target = ""; saved = ""; months = 12
                    },
                )
                // Closes the sheet without creating anything; unsaved input is lost because the
                // state is only remembered inside this composable.
                GhostButton("Fechar", onClick = onDismiss)
            }
        }
    }
}
