/*
 * Runs a multi-step onboarding wizard in Compose, holding every answer in one OnboardingState
 * value that lives only in this composable. Each step composable gets the current state and an
 * update callback, and returns edits as copies that replace the whole value. The top bar, the
 * system back gesture and the bottom button move between steps through back() and next(). On the
 * last step the button builds a profile, goal and wallet from the state and hands all three to
 * PimViewModel.completeOnboarding. PlanSummary and PimSlider are public and can be used outside
 * the wizard.
 */
package app.pim.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.GoalKind
import app.pim.data.Wallet
import app.pim.ui.PimViewModel
import app.pim.ui.mascot.PimMascot
import app.pim.ui.mascot.PimMood
import app.pim.ui.theme.Avatar
import app.pim.ui.theme.PimChip
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.SectionLabel
import app.pim.ui.theme.pimCard
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimPalette
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun OnboardingScreen(viewModel: PimViewModel) {
    // The state lives in plain remember, not rememberSaveable, so it is held only while this
    // composition lives. Every step edits it by replacing it with a new copy.
    var state by remember { mutableStateOf(OnboardingState()) }
    val colors = Pim.colors

    // Back interception is turned off on the first step, so there the system back gesture falls
    // through to whatever handles it outside this screen. On later steps it does the same as the
    // on-screen arrow.
    BackHandler(enabled = state.step != OnboardingState.Step.PROFILE) {
        state = state.back()
    }

    // The mascot's mood depends on the step. The plan step also reads the plan's feasibility, so
    // dragging the savings slider into the HARD range switches the mascot to SHOCK right away.
    val mood = when (state.step) {
        OnboardingState.Step.PROFILE -> PimMood.WAVE
        OnboardingState.Step.PLAN -> if (state.plan.feasibility == PlanMath.Feasibility.HARD) PimMood.SHOCK else PimMood.HAPPY
        else -> PimMood.THINK
    }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding(),
    ) {
        // Barra superior: voltar e progresso.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box is always 48dp, even on the first step where it is empty, so the progress
            // dots stay centred between it and the matching spacer.
            Box(Modifier.size(48.dp), contentAlignment = Alignment.TopStart) {
                if (state.step != OnboardingState.Step.PROFILE) {
                    IconButton(onClick = { state = state.back() }) {
                        Icon(
                            Icons.AutoMirrored.Rounded.ArrowBack,
                            contentDescription = "Voltar",
                            tint = colors.text,
                        )
                    }
                }
            }
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
            ) {
                // There is one pill per Step entry. The current step is drawn 22dp wide, and every
                // step whose ordinal is at or below the current one is coloured with the accent.
                // This makes the dots a filled progress bar that grows from the left.
                OnboardingState.Step.entries.forEach { s ->
                    Box(
                        Modifier
                            .padding(horizontal = 3.dp)
                            .size(width = if (s == state.step) 22.dp else 8.dp, height = 8.dp)
                            .clip(CircleShape)
                            .background(if (s.ordinal <= state.step.ordinal) PimPalette.accent else colors.line),
                    )
                }
            }
            Spacer(Modifier.width(48.dp)) // equilibra o botão de voltar
        }

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PimMascot(mood, size = 120.dp)
            }
            // The counter is derived from the enum. A step at ordinal 2 out of four entries reads
            // "Passo 3 de 4", so adding an enum entry updates both this text and the dots with no
            // other change.
            Text(
                "Passo ${state.step.ordinal + 1} de ${OnboardingState.Step.entries.size}",
                color = colors.accentText,
                style = PimFonts.body(13, FontWeight.SemiBold),
            )
            Text(state.step.title, color = colors.text, style = PimFonts.display(30))

            // Keying on state.step means a change of step cross-fades the whole step body. Edits
            // inside the same step leave the target unchanged, so they recompose in place and do
            // not animate.
            AnimatedContent(
                targetState = state.step,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "step",
            ) { s ->
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The branch uses the animated target s, not state.step, so during a fade the
                    // outgoing content keeps drawing its own step. All branches still read and
                    // write the one shared state.
                    when (s) {
                        OnboardingState.Step.PROFILE -> ProfileStep(viewModel, state) { state = it }
                        OnboardingState.Step.INCOME -> IncomeStep(state) { state = it }
                        OnboardingState.Step.GOAL -> GoalStep(state) { state = it }
                        OnboardingState.Step.PLAN -> PlanStep(state) { state = it }
                    }
                }
            }

            // Any error message carried by the state is shown below the step content. The field
            // handlers on each step clear it by copying the state with error set to null.
            state.error?.let {
                Text(it, color = colors.coralText, style = PimFonts.body(14, FontWeight.SemiBold))
            }
            Spacer(Modifier.height(8.dp))
        }

        PrimaryButton(
            text = if (state.isLastStep) "Começar com o Pim" else "Continuar",
            modifier = Modifier.padding(20.dp),
        ) {
            // Only the last step commits anything. The three make calls run at tap time on the
            // current state, and the view model receives the built objects rather than the state
            // itself.
            if (state.isLastStep) {
                viewModel.completeOnboarding(state.makeProfile(), state.makeGoal(), state.makeWallet())
            } else {
                state = state.next()
            }
        }
    }
}

@Composable
private fun ProfileStep(
    viewModel: PimViewModel,
    state: OnboardingState,
    update: (OnboardingState) -> Unit,
) {
    val colors = Pim.colors
    val scope = rememberCoroutineScope()
    // photoVersion is passed straight to Avatar, so any change to the view model's counter
    // recomposes the avatar even when photoPath stays the same.
    val photoVersion by viewModel.photoVersion.collectAsStateWithLifecycle()
    // The picker result arrives after an external activity, and the import runs later in a
    // coroutine. By then the captured state can be stale, so importProfilePhoto gets a supplier
    // that reads this always-current snapshot.
    val latest by rememberUpdatedState(state)
    // A null uri means the user closed the picker without choosing, and nothing happens. The
    // coroutine runs in this step's composition scope.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) scope.launch { importProfilePhoto(viewModel, uri, update) { latest } }
    }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Avatar(
            photoPath = state.photoPath,
            name = state.name,
            size = 72.dp,
            modifier = Modifier.clickable {
                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            photoVersion = photoVersion,
        )
        Text(
            if (state.photoPath.isEmpty()) "Toque para escolher uma foto (opcional)" else "Toque para trocar a foto",
            color = colors.muted,
            style = PimFonts.body(14),
        )
    }

    SectionLabel("Como quer ser chamado?")
    // Typing the name also clears any pending error, so a message from an earlier attempt goes
    // away as soon as the user edits.
    PimField(state.name, { update(state.copy(name = it, error = null)) }, "Seu nome")

    SectionLabel("Moeda do salário")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The currency chips come from OnboardingState.currencies. The chip whose code equals
        // currencyCode is shown as selected, and tapping a chip only changes the code.
        for (code in OnboardingState.currencies) {
            PimChip("$code · ${Wallet.currencyName(code)}", state.currencyCode == code) {
                update(state.copy(currencyCode = code))
            }
        }
    }
}

@Composable
private fun IncomeStep(state: OnboardingState, update: (OnboardingState) -> Unit) {
    // The hourly rate is recomputed on every recomposition from the parsed salary and the slider
    // hours, so the card below follows each keystroke.
    val hourly = PlanMath.hourlyRate(state.salary, state.hoursPerWeek)

    SectionLabel("Salário líquido por mês")
    PimField(state.salaryText, { update(state.copy(salaryText = it, error = null)) }, "Ex.: 4.000", suffix = state.currencyCode, decimal = true)

    SectionLabel("Horas de trabalho por semana: ${state.hoursPerWeek.roundToInt()} h")
    // A range of 5 to 80 has 75 intervals, so 74 intermediate steps put a stop at every whole
    // hour. Rounding before storing keeps the stored value whole even if the slider reports a
    // value between stops.
    PimSlider(state.hoursPerWeek.toFloat(), 5f..80f, steps = 74) { update(state.copy(hoursPerWeek = it.roundToInt().toDouble())) }

    SectionLabel("Gastos fixos por mês (aluguel, seguro, contas)")
    PimField(state.fixedText, { update(state.copy(fixedText = it, error = null)) }, "Ex.: 2.000", suffix = state.currencyCode, decimal = true)

    SectionLabel("Saldo disponível hoje (opcional)")
    PimField(
        state.availableText,
        { update(state.copy(availableText = it)) },
        "Vira sua carteira principal",
        suffix = state.currencyCode,
        decimal = true,
    )

    // The rate card appears only for a strictly positive rate. A zero or negative result hides the
    // card rather than showing a zero amount.
    if (hourly.signum() > 0) {
        Text(
            "Sua hora de trabalho vale ${Money.format(hourly, state.currencyCode)}",
            modifier = Modifier.fillMaxWidth().pimCard(true),
            color = Pim.colors.accentText,
            style = PimFonts.title(15),
        )
    }
}

@Composable
private fun GoalStep(state: OnboardingState, update: (OnboardingState) -> Unit) {
    SectionLabel("O que você quer juntar?")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        GoalKind.entries.forEach { kind ->
            PimChip(kind.title, state.goalKind == kind, icon = { GoalKindTile(kind) }) {
                update(state.copy(goalKind = kind, error = null))
            }
        }
    }

    SectionLabel("Quanto precisa")
    PimField(state.targetText, { update(state.copy(targetText = it, error = null)) }, "Ex.: 6.000", suffix = state.currencyCode, decimal = true)

    SectionLabel("Já tem guardado")
    PimField(state.savedText, { update(state.copy(savedText = it, error = null)) }, "0", suffix = state.currencyCode, decimal = true)

    SectionLabel("Em quantos meses: ${state.months}")
    // A range of 1 to 60 with 58 steps gives 59 intervals, which puts a stop at each whole month.
    // roundToInt turns the slider's float into the Int that months holds.
    PimSlider(state.months.toFloat(), 1f..60f, steps = 58) { update(state.copy(months = it.roundToInt())) }
}

@Composable
private fun PlanStep(state: OnboardingState, update: (OnboardingState) -> Unit) {
    SectionLabel("Quanto da sobra você topa guardar: ${(state.savingsShare * 100).roundToInt()}%")
    // A range of 0.05 to 0.60 with 10 steps gives 11 intervals of 0.05. The handler snaps again,
    // so a reported value of 0.249 becomes 4.98, rounds to 5, and is stored as 0.25, which is
    // exactly 25%.
    PimSlider(state.savingsShare.toFloat(), 0.05f..0.60f, steps = 10) {
        // Arredonda em passos de 5%.
        update(state.copy(savingsShare = (it * 20).roundToInt() / 20.0))
    }
    PlanSummary(state.plan, state.currencyCode, state.savingsShare, state.months)
}

/** Resumo do plano: valor por mês e por semana, horas de trabalho e viabilidade. */
@Composable
fun PlanSummary(plan: PlanMath.Plan, currencyCode: String, savingsShare: Double, months: Int) {
    val colors = Pim.colors
    // The when covers all three feasibility values and sets the badge text, its colour and the
    // explanatory note together, so they always match.
    val (label, color, note) = when (plan.feasibility) {
        PlanMath.Feasibility.REALISTIC -> Triple("Realista", colors.accentText, "Cabe no que você topa guardar.")
        PlanMath.Feasibility.TIGHT -> Triple("Apertado", colors.amberText, "Dá, mas pede mais da sua sobra do que você topou.")
        PlanMath.Feasibility.HARD -> Triple("Difícil", colors.coralText, "Pede mais da metade do que sobra por mês.")
    }
    Column(Modifier.fillMaxWidth().pimCard(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Guardar por mês", color = colors.muted, style = PimFonts.body(13), modifier = Modifier.weight(1f))
            Text(
                label,
                color = color,
                style = PimFonts.body(12, FontWeight.Bold),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.14f))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        Text(Money.format(plan.perMonth, currencyCode), color = colors.text, style = PimFonts.display(34))
        Text(
            "${Money.format(plan.perWeek, currencyCode)} por semana · " +
                "${PlanMath.format(plan.hoursPerMonth)} de trabalho por mês",
            color = colors.muted,
            style = PimFonts.body(13),
        )
        Text(note, color = color, style = PimFonts.body(13, FontWeight.SemiBold))
        // A suggested duration is shown only when the plan supplies one, the plan is not
        // REALISTIC, and the suggestion differs from the months the user chose. The sentence
        // quotes the share as a rounded percentage, so 0.25 reads as 25%.
        plan.suggestedMonths
            ?.takeIf { plan.feasibility != PlanMath.Feasibility.REALISTIC && it != months }
            ?.let { suggested ->
                Text(
                    "Guardando ${(savingsShare * 100).roundToInt()}% da sobra, " +
                        "você chega lá em $suggested meses.",
                    color = colors.text,
                    textAlign = TextAlign.Start,
                    style = PimFonts.body(13),
                )
            }
    }
}

/** Controle deslizante no tom do Pim. */
@Composable
fun PimSlider(value: Float, range: ClosedFloatingPointRange<Float>, steps: Int, onChange: (Float) -> Unit) {
    val colors = Pim.colors
    // Both tick colours get alpha 0, so the step stops are invisible, but the slider still snaps
    // to them. Active parts use the fixed accent, and inactive parts use the theme's line colour.
    Slider(
        value = value,
        onValueChange = onChange,
        valueRange = range,
        steps = steps,
        colors = SliderDefaults.colors(
            thumbColor = PimPalette.accent,
            activeTrackColor = PimPalette.accent,
            activeTickColor = PimPalette.accent.copy(alpha = 0f),
            inactiveTrackColor = colors.line,
            inactiveTickColor = colors.line.copy(alpha = 0f),
        ),
    )
}
