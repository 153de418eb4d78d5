package app.pim.ui

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.pim.core.ProFeature
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.notify.ExpenseNotifier
import app.pim.ui.home.HomeScreen
import app.pim.ui.mascot.LocalPimAccessory
import app.pim.ui.mascot.PimAccessory
import app.pim.ui.mascot.PimMascot
import app.pim.ui.mascot.PimMood
import app.pim.ui.month.MonthScreen
import app.pim.ui.onboarding.OnboardingScreen
import app.pim.ui.profile.ProfileScreen
import app.pim.ui.sheets.AddExpenseSheet
import app.pim.ui.sheets.CategoriesSheet
import app.pim.ui.sheets.EditExpenseSheet
import app.pim.ui.sheets.GoalsSheet
import app.pim.ui.sheets.ProSheet
import app.pim.ui.sheets.RecapSheet
import app.pim.ui.sheets.SettingsSheet
import app.pim.ui.sheets.SaveToGoalSheet
import app.pim.ui.sheets.PlanEditorSheet
import app.pim.ui.sheets.ProfileEditorSheet
import app.pim.ui.sheets.ThinkSheet
import app.pim.ui.theme.Avatar
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimPalette
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.ScreenBackground
import app.pim.ui.wallets.WalletsScreen

/*
 * Forma do app: a raiz, a casca com abas e folhas, a barra de abas e a tela de cadeado.
 *
 * [Shell] guarda o estado de UI (qual aba, qual folha aberta) e mantém montada só a
 * folha aberta — uma folha por vez.
 *
 * A barra de abas é a pílula flutuante com o botão central "+" acima dela, sobre um
 * *scrim* que some o conteúdo junto do rodapé. A aba "Eu" mostra a foto do usuário
 * quando há uma.
 */

/**
 * Raiz: exibe os avisos (toast) do view model e injeta o acessório do pim na árvore.
 * O acessório só vale no Pro: sem ele, a escolha salva é ignorada e o pim volta ao
 * base.
 */
@Composable
fun PimApp(viewModel: PimViewModel, onUnlock: () -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val toast by viewModel.toast.collectAsStateWithLifecycle()
    val locked by viewModel.locked.collectAsStateWithLifecycle()
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    val accessoryName by viewModel.accessory.collectAsStateWithLifecycle()
    // Accessories only apply on Pro. `find` also yields null when the saved name matches no entry,
    // so an unknown or absent name falls back to the base pim.
    val accessory = if (isPro) {
        PimAccessory.entries.find { it.name == accessoryName }
    } else {
        null
    }

    val context = LocalContext.current
    // The effect is keyed on the message itself. `clearToast` sets it back to null after showing,
    // so the same text posted again counts as a change and is shown a second time.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    CompositionLocalProvider(LocalPimAccessory provides accessory) {
        ScreenBackground {
            val s = state
            val profile = s.profile
            val goal = s.goal
            when {
                // The order of checks matters: the lock is checked before onboarding, so a locked app never
                // shows profile setup.
                !s.loaded -> {}   // avoid a flash of onboarding
                locked -> LockScreen(onUnlock)
                profile == null || goal == null -> OnboardingScreen(viewModel)
                else -> Shell(viewModel, s, profile, goal)
            }
        }
    }
}

/**
 * Casca por aba, com a barra de abas e uma folha por vez.
 * Consome `addRequested` e `recapRequested` do view model, abrindo a folha
 * correspondente.
 */
@Composable
private fun Shell(viewModel: PimViewModel, state: PimState, profile: Profile, goal: Goal) {
    // The tab survives recreation because it is saveable. The open sheet is only remembered, so
    // after recreation no sheet is open.
    var tab by rememberSaveable { mutableStateOf(AppTab.HOME) }
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    // A feature the basic plan can't unlock opens the paywall.
    val openPro: (ProFeature) -> Unit = {
        sheet = Sheet.Pro(it)
    }

    val addRequested by viewModel.addRequested.collectAsStateWithLifecycle()
    // The request is consumed right after opening the sheet. That resets the flag, so the next
    // request is seen as a change and the sheet is not reopened on its own.
    LaunchedEffect(addRequested) {
        if (addRequested) {
            sheet = Sheet.Add
            viewModel.consumeAddRequest()
        }
    }
    // Tocar a notificação do mês abre o resumo mensal (Pro).
    val recapRequested by viewModel.recapRequested.collectAsStateWithLifecycle()
    // Same consume pattern as the add request. The Recap branch below decides between the recap
    // and the Pro sheet.
    LaunchedEffect(recapRequested) {
        if (recapRequested) {
            sheet = Sheet.Recap
            viewModel.consumeRecapRequest()
        }
    }

    val haptic = LocalHapticFeedback.current
    // Aviso "gasto registrado": pede a permissão de notificações no Android 13+
    // quando ela ainda não foi concedida.
    val context = LocalContext.current
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // With a Unit key this runs each time Shell enters composition, including after leaving the
    // lock screen. The result callback is empty, so a refusal is simply not acted on here.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !ExpenseNotifier.canNotify(context)
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // Voltar (gesto ou botão) sai da aba atual pra Início em vez de fechar o app.
    BackHandler(enabled = tab != AppTab.HOME) { tab = AppTab.HOME }

    Box(Modifier.fillMaxSize()) {
        Crossfade(
            targetState = tab,
            animationSpec = tween(
                durationMillis = 180,
            ),
            label = "tab",
        ) { target ->
            when (target) {
                // Every tab gets the same state, profile and goal.
                // The two positional lambdas switch to the profile and wallets tabs; opening a sheet
                // leaves the current tab unchanged.
                AppTab.HOME -> HomeScreen(viewModel, state, profile, goal, { tab = AppTab.PROFILE }, { tab = AppTab.WALLETS },
                  openThink = { sheet = Sheet.Think },
                  openSave = { sheet = Sheet.Save },
                  openEdit = { sheet = Sheet.Edit(it) },
                  openGoals = { sheet = Sheet.Goals },
                )
                AppTab.MONTH -> MonthScreen(viewModel, state, profile, goal, onOpenPro = openPro) { sheet = Sheet.Recap }
                AppTab.WALLETS -> WalletsScreen(viewModel, state, profile, onOpenPro = openPro)
                AppTab.PROFILE -> ProfileScreen(
                    viewModel = viewModel,
                    state = state,
                    profile = profile,
                    goal = goal,
                    onEdit = { sheet = Sheet.EditProfile },
                    onPlan = { sheet = Sheet.Plan },
                    onSave = { sheet = Sheet.Save },
                    onSettings = { sheet = Sheet.Settings },
                    onCategories = { sheet = Sheet.Categories },
                    openUpgrade = openPro,
                    onGoals = { sheet = Sheet.Goals },
                )
            }
        }

        // Scrim que some o conteúdo junto do rodapé e dá base à pílula da barra,
        // ancorado ao fundo (altura da pílula + inset do sistema).
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(
                    110.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                )
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Pim.colors.background.copy(alpha = 0.92f),
                            Pim.colors.background,
                        ),
                    ),
                ),
        )

        // `photoVersion` is passed through to the avatar together with the path.
        val photoVersion by viewModel.photoVersion.collectAsStateWithLifecycle()
        TabBar(
            tab = tab,
            profile = profile,
            photoVersion = photoVersion,
            onSelect = {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                tab = it
            },
            onAdd = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                sheet = Sheet.Add
            },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    // Mostra só a folha ativa; cada uma fecha via dismiss.
    when (val active = sheet) {
        Sheet.Add -> AddExpenseSheet(viewModel, state, profile, onPro = { sheet = Sheet.Pro(it) }) { sheet = null }
        Sheet.Think -> ThinkSheet(viewModel, profile, goal, onDismiss = { sheet = null })
        Sheet.Save -> SaveToGoalSheet(viewModel, profile, goal, onDismiss = { sheet = null })
        Sheet.Plan -> PlanEditorSheet(viewModel, profile, goal, onDismiss = { sheet = null })
        Sheet.EditProfile -> ProfileEditorSheet(viewModel, profile, onDismiss = { sheet = null })
        Sheet.Settings -> SettingsSheet(
            viewModel,
            onCategories = { sheet = Sheet.Categories },
            onPro = { sheet = Sheet.Pro(it) },
        ) { sheet = null }
        Sheet.Categories -> CategoriesSheet(viewModel, state, onDismiss = { sheet = null })
        is Sheet.Edit -> EditExpenseSheet(viewModel, state, profile, active.expense) { sheet = null }
        is Sheet.Pro -> ProSheet(viewModel, active.feature) { sheet = null }
        // `onSave` swaps the goals sheet for SaveTo with the chosen goal. This differs from
        // Sheet.Save, which always uses the current `goal`.
        Sheet.Goals -> GoalsSheet(
            viewModel,
            state,
            profile,
            onSave = { g -> sheet = Sheet.SaveTo(g) },
            onOpenPro = { sheet = Sheet.Pro(it) },
        ) { sheet = null }
        is Sheet.SaveTo -> SaveToGoalSheet(viewModel, profile, active.goal, onDismiss = { sheet = null })
        // Pro status is read from the flow's current value when this branch composes. It is
        // checked again only when the branch recomposes, not while the sheet stays open.
        Sheet.Recap -> if (isProNow(viewModel)) {
            RecapSheet(state, profile) { sheet = null }
        } else {
            ProSheet(viewModel, ProFeature.RECAP) { sheet = null }
        }
        null -> Unit
    }
}

/** Uma aba da barra: ícone, rótulo, cor e — na aba "Eu" — a imagem do usuário. */
@Composable
private fun RowScope.TabButton(
    tab: AppTab,
    selected: AppTab,
    profile: Profile,
    photoVersion: Long,
    onSelect: (AppTab) -> Unit,
) {
    // The same color drives both the icon tint and the label. Selection is shown by comparing this
    // button's tab with the selected one.
    val color = if (tab == selected) Pim.colors.accentText else Pim.colors.muted
    Column(
        Modifier
            .weight(1f)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onSelect(tab) },
            ),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The avatar replaces the icon only on the profile tab and only when a photo path is set.
        // With an empty path, the normal icon is shown.
        if (tab == AppTab.PROFILE && profile.photoPath.isNotEmpty()) {
            Avatar(
                photoPath = profile.photoPath,
                name = profile.name,
                size = 22.dp,
                modifier = Modifier
                    .border(
                        2.dp,
                        if (tab == selected) Pim.colors.accent else Color.Transparent,
                        CircleShape,
                    ),
                photoVersion = photoVersion,
            )
        } else {
            Icon(tab.icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        }
        Text(tab.title, color = color, style = PimFonts.body(10, FontWeight.SemiBold))
    }
}

/**
 * Barra de abas: a pílula flutuante, com sombra e borda, rótulos abaixo dos ícones e
 * o botão central "+" acima dela. [onSelect] troca a aba; [onAdd] abre o novo gasto.
 */
@Composable
private fun TabBar(
    tab: AppTab,
    profile: Profile,
    photoVersion: Long,
    onSelect: (AppTab) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 18.dp, end = 18.dp, bottom = 10.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // A pílula. O padding-top afasta a pílula para baixo, abrindo espaço para o
        // botão central flutuar acima dela.
        Row(
            Modifier
                .padding(top = 27.dp)
                .fillMaxWidth()
                .height(64.dp)
                .shadow(24.dp, CircleShape, clip = false, ambientColor = Color.Black, spotColor = Color.Black)
                .clip(CircleShape)
                .background(Pim.colors.card.copy(alpha = 0.96f))
                .border(1.dp, Pim.colors.line.copy(alpha = 0.6f), CircleShape)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TabButton(AppTab.HOME, tab, profile, photoVersion, onSelect)
            TabButton(AppTab.MONTH, tab, profile, photoVersion, onSelect)
            // This spacer has weight 1 like each tab, so the gap under the "+" is exactly one tab
            // wide. The four tabs stay evenly split around it.
            Spacer(Modifier.weight(1f)) // o "+" central
            TabButton(AppTab.WALLETS, tab, profile, photoVersion, onSelect)
            TabButton(AppTab.PROFILE, tab, profile, photoVersion, onSelect)
        }

        // O botão central, saltando acima da pílula e cortado pela borda do conteúdo.
        Box(
            Modifier
                .size(60.dp)
                .shadow(16.dp, CircleShape, clip = false, ambientColor = PimPalette.accent, spotColor = PimPalette.accent)
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(PimPalette.accentSoft, PimPalette.accent)))
                .border(4.dp, Pim.colors.background, CircleShape)
                .clickable(onClick = onAdd)
                .semantics { contentDescription = "Registrar gasto" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Rounded.Add,
                contentDescription = null,
                tint = PimPalette.onAccent,
                modifier = Modifier.size(30.dp),
            )
        }
    }
}

/**
 * Tela de cadeado: pede o desbloqueio ao abrir e mantém o botão "Desbloquear" para
 * tentar de novo.
 */
@Composable
private fun LockScreen(onUnlock: () -> Unit) {
    // Unlock is requested once each time the lock screen enters composition. The button calls the
    // same function for later attempts.
    LaunchedEffect(Unit) {
        onUnlock()
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PimMascot(mood = PimMood.SLEEP, size = 160.dp)
        Spacer(Modifier.height(20.dp))
        Text("O Pim está protegido", color = Pim.colors.text, style = PimFonts.display(24))
        Spacer(Modifier.height(24.dp))
        PrimaryButton("Desbloquear", onClick = onUnlock)
    }
}

/**
 * Reads the current value without collecting the flow.
 */
private fun isProNow(viewModel: PimViewModel): Boolean = viewModel.isPro.value
