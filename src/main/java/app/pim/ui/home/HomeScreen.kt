package app.pim.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.pim.core.Dashboard
import app.pim.core.Money
import app.pim.data.Expense
import app.pim.data.Goal
import app.pim.data.Profile
import app.pim.data.WaitingItem
import app.pim.data.WaitingStatus
import app.pim.ui.PimState
import app.pim.ui.PimViewModel
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.SectionLabel
import app.pim.ui.theme.bottomBarSpace

/** Início: saldo, livre hoje, objetivo, reflexões, itens em espera e os gastos. */
@Composable
fun HomeScreen(
    viewModel: PimViewModel,
    state: PimState,
    profile: Profile,
    goal: Goal,
    onOpenProfile: () -> Unit,
    onOpenWallets: () -> Unit,
    openThink: () -> Unit,
    openSave: () -> Unit,
    openEdit: (Expense) -> Unit,
    openGoals: () -> Unit,
) {
    val dashboard = Dashboard.build(profile, goal, state.expenses, state.wallets, otherGoals = state.goals)
    val toReflect = Dashboard.toReflect(state.expenses)
    val waitingItems = state.waiting.filter { it.status == WaitingStatus.WAITING }
    // States go to the rows unread, so hiding values or a new photo redraws only those rows.
    val hidden = viewModel.hideValues.collectAsStateWithLifecycle()
    val photoVersion = viewModel.photoVersion.collectAsStateWithLifecycle()
    val deleting = remember { mutableStateOf<Expense?>(null) }
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 12.dp, bottom = bottomBarSpace()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = HomeScreenLazyListLambda(
            toReflect, waitingItems, state, profile, onOpenProfile, photoVersion, dashboard, viewModel,
            onOpenWallets, hidden, goal, openSave, openGoals, openThink, hidden, openEdit, deleting,
        ),
    )
    // Segurar um gasto só o marca; apagar de fato pede confirmação.
    deleting.value?.let { expense ->
        val c = Pim.colors
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteExpense(expense); deleting.value = null }) {
                    Text("Apagar", style = PimFonts.body(14, FontWeight.SemiBold), color = c.coralText)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting.value = null }) {
                    Text("Cancelar", style = PimFonts.body(14, FontWeight.SemiBold), color = c.muted)
                }
            },
            title = { Text("Apagar gasto?", style = PimFonts.title(18)) },
            text = {
                Text(
                    "${expense.merchant} · ${Money.format(expense.amount, expense.currencyCode)}. O valor volta para a carteira.",
                    style = PimFonts.body(13), color = c.muted,
                )
            },
            containerColor = c.card,
        )
    }
}

/** Conteúdo da lista do início, na ordem das linhas. */
internal fun homeScreenContent(
    toReflect: List<Expense>,
    waitingItems: List<WaitingItem>,
    state: PimState,
    profile: Profile,
    onOpenProfile: () -> Unit,
    photoVersion: State<Long>,
    dashboard: Dashboard,
    viewModel: PimViewModel,
    onOpenWallets: () -> Unit,
    hidden: State<Boolean>,
    goal: Goal,
    onSave: () -> Unit,
    onGoals: () -> Unit,
    onThink: () -> Unit,
    hiddenProjection: State<Boolean>,
    onEdit: (Expense) -> Unit,
    deleting: MutableState<Expense?>,
    scope: LazyListScope,
) = with(scope) {
    item(key = "header") { HeaderItem(profile, onOpenProfile, photoVersion)(this) }
    item(key = "balance") { BalanceItem(dashboard, profile, viewModel, onOpenWallets, hidden)(this) }
    item(key = "quick") { QuickBlocksItem(dashboard, profile, onThink, hidden)(this) }
    item(key = "goal") { GoalItem(goal, dashboard, onSave, state, onGoals)(this) }
    item(key = "projection") { ProjectionItem(dashboard, profile, hiddenProjection)(this) }
    if (toReflect.isNotEmpty()) item(key = "reflect") { ReflectionItem(toReflect, state, viewModel, hidden)(this) }
    // Waiting and expense ids may coincide, so each key carries its own prefix.
    items(waitingItems.size, HomeScreenKeyItems({ "w" + (it as WaitingItem).id }, waitingItems), HomeScreenContentTypeItems(HomeScreenNullContentType, waitingItems)) {
        HomeScreenWaitingItems(waitingItems, profile, dashboard, viewModel)(this, it)
    }
    val expenses = state.expenses
    item(key = "expenses") { SectionLabel(if (expenses.isEmpty()) "Nenhum gasto ainda. Toque no + para registrar." else "Últimos gastos") }
    items(expenses.size, HomeScreenKeyItems({ "e" + (it as Expense).id }, expenses), HomeScreenContentTypeItems(HomeScreenNullContentType, expenses)) {
        HomeScreenExpenseItems(expenses, state, profile, dashboard, onEdit, hidden, deleting)(this, it)
    }
}

/** Lido dentro da linha, para só ela se redesenhar quando os valores são escondidos. */
fun isHomeScreenHidden(hidden: State<Boolean>): Boolean = hidden.value
