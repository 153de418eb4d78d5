/*
 * Three bottom sheets, built on PimSheet and the shared SheetColumn layout, let the user save
 * money into a goal, edit the salary and goal plan, and edit the profile's name, status and photo.
 * Each sheet keeps its edits in remembered local state, seeded from the Profile and Goal it
 * receives. Derived figures, such as the parsed amount, the work hours and the plan summary, are
 * recomputed on every recomposition, so they follow the user's typing. Changes reach PimViewModel
 * only when the primary button is pressed, and then onDismiss is called; closing the sheet any
 * other way discards the draft.
 */
package app.pim.ui.sheets

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.ui.PimViewModel
import app.pim.ui.mascot.PimMascot
import app.pim.ui.mascot.PimMood
import app.pim.ui.onboarding.PlanSummary
import app.pim.ui.onboarding.PimSlider
import app.pim.ui.theme.Avatar
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.SectionLabel
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Shared body for the sheets below. imePadding comes after verticalScroll so the scrollable
 * content shrinks above the keyboard and focused fields stay reachable.
 */
@Composable
internal fun SheetColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
fun SaveToGoalSheet(viewModel: PimViewModel, profile: Profile, goal: Goal, onDismiss: () -> Unit) {
    val c = Pim.colors
    // Holds the raw text. The amount is re-parsed on each recomposition, so the mascot mood, the
    // hours hint and the button's enabled state all change together as the user types.
    var input by remember { mutableStateOf("") }
    val amount = Money.parse(input)
    val rate = PlanMath.hourlyRate(profile.monthlySalary, profile.hoursPerWeek)
    PimSheet(onDismiss = onDismiss) {
        SheetColumn {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The amount's sign decides the mood: only a positive amount gives HAPPY.
                PimMascot(if (amount.signum() > 0) PimMood.HAPPY else PimMood.IDLE, size = 110.dp)
            }
            Text("Guardar para ${goal.title}", color = c.text, style = PimFonts.display(24))
            Text(
                "Já guardado: ${Money.format(goal.savedAmount, profile.currencyCode)} de ${Money.format(goal.targetAmount, profile.currencyCode)}",
                color = c.muted, style = PimFonts.body(14),
            )
            PimField(
                value = input,
                onValueChange = { input = it },
                placeholder = "Quanto vai guardar",
                decimal = true,
                suffix = profile.currencyCode,
            )
            // Shown only for a positive amount. The figure is the amount converted to work hours
            // with the hourly rate that PlanMath derives from monthly salary and weekly hours.
            if (amount.signum() > 0) {
                Text(
                    "São ${PlanMath.format(PlanMath.hours(amount, rate))} de trabalho guardadas.",
                    color = c.accentText,
                    style = PimFonts.body(14, FontWeight.SemiBold),
                )
            }
            // Saving passes the parsed amount and the goal id to the view model and then closes
            // the sheet. The button is disabled unless the amount is positive.
            PrimaryButton("Guardar", enabled = amount.signum() > 0, onClick = {
                viewModel.saveToGoal(amount, goal.id)
                onDismiss()
            })
        }
    }
}

@Composable
fun PlanEditorSheet(viewModel: PimViewModel, profile: Profile, goal: Goal, onDismiss: () -> Unit) {
    val c = Pim.colors
    // For BigDecimal, stripTrailingZeros then toPlainString turns 3000.00 into "3000" rather than
    // "3E+3", so the field shows a plain number the user can edit.
    var salary by remember { mutableStateOf(profile.monthlySalary.stripTrailingZeros().toPlainString()) }
    var hours by remember { mutableDoubleStateOf(profile.hoursPerWeek) }
    var fixed by remember { mutableStateOf(profile.fixedExpenses.stripTrailingZeros().toPlainString()) }
    var share by remember { mutableDoubleStateOf(profile.savingsShare) }
    var target by remember { mutableStateOf(goal.targetAmount.stripTrailingZeros().toPlainString()) }
    var months by remember { mutableIntStateOf(goal.months) }
    var error by remember { mutableStateOf<String?>(null) }
    val cur = profile.currencyCode

    // Built from the draft values rather than the stored ones, so the hourly rate and PlanSummary
    // preview unsaved edits. The saved amount always comes from the goal, because this sheet does
    // not edit it.
    val plan = PlanMath.plan(
        monthlySalary = Money.parse(salary), hoursPerWeek = hours,
        fixedExpenses = Money.parse(fixed), savingsShare = share,
        target = Money.parse(target), saved = goal.savedAmount, months = months,
    )

    PimSheet(onDismiss = onDismiss) {
        SheetColumn {
            Text("Meu plano", color = c.text, style = PimFonts.display(24))
            Text("Sua hora vale ${Money.format(plan.hourlyRate, cur)}", color = c.accentText, style = PimFonts.title(15))

            SectionLabel("Salário líquido por mês")
            // Editing any text field clears a previous validation error.
            PimField(salary, { salary = it; error = null }, "Salário", decimal = true, suffix = cur)
            SectionLabel("Horas por semana: ${hours.roundToInt()} h")
            // The slider value is rounded, so hours are always a whole number between 5 and 80.
            PimSlider(hours.toFloat(), 5f..80f, 74) { hours = it.roundToInt().toDouble() }
            SectionLabel("Gastos fixos por mês")
            PimField(fixed, { fixed = it; error = null }, "Fixos", decimal = true, suffix = cur)

            SectionLabel("Objetivo: ${goal.title}")
            PimField(target, { target = it; error = null }, "Quanto precisa", decimal = true, suffix = cur)
            SectionLabel("Em quantos meses: $months")
            // Months are rounded to an integer between 1 and 60.
            PimSlider(months.toFloat(), 1f..60f, 58) { months = it.roundToInt() }
            SectionLabel("Quanto da sobra você topa guardar: ${(share * 100).roundToInt()}%")
            // Snaps the share to multiples of 0.05. For example, 0.23 times 20 is 4.6, which
            // rounds to 5, and 5 divided by 20.0 gives 0.25, shown as 25%.
            PimSlider(share.toFloat(), 0.05f..0.6f, 10) { share = ((it * 20).roundToInt()) / 20.0 }

            PlanSummary(plan, cur, share, months)

            error?.let { Text(it, color = c.coralText, style = PimFonts.body(14, FontWeight.SemiBold)) }
            PrimaryButton("Salvar plano", onClick = {
                val sal = Money.parse(salary); val fix = Money.parse(fixed); val tgt = Money.parse(target)
                error = when {
                    sal.signum() <= 0 -> "Informe seu salário"
                    fix >= sal -> "Os fixos precisam ser menores que o salário"
                    tgt.signum() <= 0 -> "Informe quanto precisa"
                    else -> null
                }
                if (error == null) {
                    // The profile and the goal are written by separate calls. copy keeps every
                    // field that this sheet does not edit.
                    viewModel.updateProfile(profile.copy(monthlySalary = sal, hoursPerWeek = hours, fixedExpenses = fix, savingsShare = share))
                    viewModel.updateGoal(goal.copy(targetAmount = tgt, months = months))
                    onDismiss()
                }
            })
        }
    }
}

@Composable
fun ProfileEditorSheet(viewModel: PimViewModel, profile: Profile, onDismiss: () -> Unit) {
    val c = Pim.colors
    val scope = rememberCoroutineScope()
    // Collected with lifecycle awareness and passed to Avatar together with the draft path.
    val photoVersion by viewModel.photoVersion.collectAsStateWithLifecycle()
    var name by remember { mutableStateOf(profile.name) }
    var status by remember { mutableStateOf(profile.status) }
    var photoPath by remember { mutableStateOf(profile.photoPath) }
    // A null uri, as when the picker is cancelled, does nothing. Otherwise the import runs in the
    // sheet's coroutine scope, and only a non-null result replaces the draft photo path. The
    // profile keeps the new path only when Salvar is pressed.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { viewModel.importPhoto(uri)?.let { photoPath = it } }
    }
    PimSheet(onDismiss = onDismiss) {
        SheetColumn {
            Text("Editar perfil", color = c.text, style = PimFonts.display(24))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Avatar(
                    photoPath, name, size = 96.dp,
                    modifier = Modifier.clickable {
                        // Requests images only, with no videos.
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    photoVersion = photoVersion,
                )
            }
            Text("Toque na foto para trocar", color = c.muted, style = PimFonts.body(12), modifier = Modifier.fillMaxWidth())
            SectionLabel("Nome")
            PimField(name, { name = it }, "Seu nome")
            SectionLabel("Status")
            // Input beyond 60 characters is cut off as the user types.
            PimField(status, { status = it.take(60) }, "Ex.: Juntando para o Japão")
            // Saving requires a name that is not blank. The name and status are trimmed before
            // they are stored.
            PrimaryButton("Salvar", enabled = name.isNotBlank(), onClick = {
                viewModel.updateProfile(profile.copy(name = name.trim(), status = status.trim(), photoPath = photoPath))
                onDismiss()
            })
        }
    }
}
