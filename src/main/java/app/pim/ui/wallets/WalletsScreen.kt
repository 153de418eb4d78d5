/*
 * Renders the wallets screen with a header whose add button is gated by ProGate, a card showing
 * the spendable total, the list of regular wallets, and an emergency-reserve card with progress
 * toward six months of fixed expenses. Wallet balances are converted into the profile's currency
 * before they are summed. Tapping a row, or starting a new wallet, sets the screen's `editing`
 * state, which opens WalletEditor in a sheet. The editor keeps its own draft fields, writes
 * through viewModel.saveWallet or deleteWallet, and then clears `editing` via onDismiss. ToggleRow
 * is a stateless labelled switch that the editor uses for its flags.
 */
package app.pim.ui.wallets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.pim.core.MONEY_MATH
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.core.ProFeature
import app.pim.core.ProGate
import app.pim.data.Profile
import app.pim.data.Wallet
import app.pim.ui.PimState
import app.pim.ui.PimViewModel
import app.pim.ui.theme.CardRadius
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimPalette
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.ProgressBar
import app.pim.ui.theme.SectionLabel
import app.pim.ui.theme.bottomBarSpace
import app.pim.ui.theme.pimCard

import java.math.BigDecimal

/**
 * Splits state.wallets by isEmergency. Each group is folded from zero, with every balance passed
 * through Money.convert into the profile currency, so an empty group totals zero rather than
 * failing.
 */
@Composable
fun WalletsScreen(
    viewModel: PimViewModel,
    state: PimState,
    profile: Profile,
    onOpenPro: (ProFeature) -> Unit,
) {
    val c = Pim.colors
    // Holds the wallet whose editor sheet is open, and null means no sheet. New wallets placed
    // here are unsaved drafts built with the default id.
    var editing by remember { mutableStateOf<Wallet?>(null) }
    val hideValues by viewModel.hideValues.collectAsStateWithLifecycle()
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    val salaryCurrency = profile.currencyCode
    // Lets the summary express the spendable balance as hours of work at the profile's salary and
    // weekly hours.
    val hourlyRate = PlanMath.hourlyRate(profile.monthlySalary, profile.hoursPerWeek)
    val regularWallets = state.wallets.filter { !it.isEmergency }
    val emergencyWallets = state.wallets.filter { it.isEmergency }
    val regularBalance = regularWallets.fold(BigDecimal.ZERO) { sum, w ->
        sum + Money.convert(w.balance, w.currencyCode, salaryCurrency)
    }
    val emergencyBalance = emergencyWallets.fold(BigDecimal.ZERO) { sum, w ->
        sum + Money.convert(w.balance, w.currencyCode, salaryCurrency)
    }
    // The target reserve is six months of fixed expenses. For example, fixedExpenses of 2000 gives
    // 12000.
    val idealEmergency = profile.fixedExpenses * BigDecimal(6)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = bottomBarSpace()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Carteiras", style = PimFonts.display(24), color = c.text, modifier = Modifier.weight(1f))
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(c.card)
                    .clickable {
                        // The gate is checked against the current wallet count. The draft's order
                        // equals that count, so a new wallet sorts after the existing ones.
                        if (ProGate.canAddWallet(state.wallets.size, isPro)) {
                            editing = Wallet(currencyCode = salaryCurrency, order = state.wallets.size)
                        } else {
                            onOpenPro(ProFeature.WALLETS)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Add, "Nova carteira", tint = c.accentText) }
        }

        // Main pool summary.
        Column(modifier = Modifier.fillMaxWidth().pimCard(true)) {
            Text("Disponível para gastar", style = PimFonts.body(13), color = c.muted)
            // A negative total turns coral only while values are visible, so the colour does not
            // reveal the sign when amounts are hidden.
            Text(
                Money.discreet(Money.whole(regularBalance, salaryCurrency), hideValues),
                style = PimFonts.display(40),
                color = if (regularBalance.signum() < 0 && !hideValues) c.coralText else c.accentText,
            )
            if (!hideValues) {
                // Negative balances are clamped to zero before conversion, so an overdraft shows
                // zero hours of work instead of a negative number.
                Text(
                    "${PlanMath.format(PlanMath.hours(regularBalance.max(BigDecimal.ZERO), hourlyRate))} de trabalho",
                    style = PimFonts.body(13, FontWeight.SemiBold),
                    color = c.text,
                )
            }
            Text(
                "Cada gasto registrado desconta da carteira principal da moeda.",
                style = PimFonts.body(12), color = c.muted, modifier = Modifier.padding(top = 6.dp),
            )
        }

        // Shown only when there are no wallets at all. If only reserves exist, the regular list is
        // simply empty and no hint appears.
        if (state.wallets.isEmpty()) {
            Text("Nenhuma carteira ainda. Toque no + e informe o saldo da sua conta.", style = PimFonts.body(14), color = c.muted)
        }

        regularWallets.forEach { wallet ->
            WalletRow(wallet, hideValues) { editing = wallet }
        }

        Text("Reserva de emergência", style = PimFonts.title(15), color = c.text)
        Column(modifier = Modifier.fillMaxWidth().pimCard(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "O ideal é guardar 6 meses dos seus fixos: ${Money.whole(idealEmergency, salaryCurrency)}. Gastos nunca saem daqui.",
                style = PimFonts.body(13), color = c.muted,
            )
            if (emergencyWallets.isEmpty()) {
                // Prefills a draft named Reserva with isEmergency set, and applies the same
                // ProGate check as the header button before opening the editor.
                GhostButton("Criar reserva") {
                    val wallet = Wallet(
                        name = "Reserva",
                        currencyCode = salaryCurrency,
                        isEmergency = true,
                        order = state.wallets.size,
                    )
                    if (ProGate.canAddWallet(state.wallets.size, isPro)) editing = wallet else onOpenPro(ProFeature.WALLETS)
                }
            } else {
                // Divides the reserve total by the target using MONEY_MATH. For example, 3000 of
                // 12000 gives 0.25. When the target is zero or negative, the bar shows 0.0 to
                // avoid dividing by zero. No upper clamp is applied here.
                ProgressBar(
                    fraction = if (idealEmergency.signum() > 0) {
                        emergencyBalance.divide(idealEmergency, MONEY_MATH).toDouble()
                    } else 0.0,
                )
                emergencyWallets.forEach { wallet ->
                    WalletRow(wallet, hideValues) { editing = wallet }
                }
            }
        }
    }

    // The sheet is composed after the scrolling Column, so it is not part of the scrolled content.
    // It is rebuilt whenever `editing` changes.
    editing?.let { wallet ->
        WalletEditor(
            viewModel = viewModel,
            wallet = wallet,
            salaryCurrency = salaryCurrency,
            isPro = isPro,
            onOpenPro = onOpenPro,
            onDismiss = { editing = null },
        )
    }
}

/**
 * Shows one wallet in its own currency without conversion, with a tag line and a tap handler
 * supplied by the caller.
 */
@Composable
private fun WalletRow(wallet: Wallet, hideValues: Boolean, onClick: () -> Unit) {
    val c = Pim.colors
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CardRadius)).clickable(onClick = onClick).pimCard(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CategoryTile(
            icon = if (wallet.isEmergency) "fluent_shield" else "fluent_card",
            colorHex = if (wallet.isEmergency) "2DD4BF" else "22C55E",
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(wallet.displayName, style = PimFonts.title(14), color = c.text)
            // takeIf yields null for false flags, and listOfNotNull drops those nulls, so a main
            // BRL wallet reads "BRL · principal" and a plain wallet shows only its currency code.
            val tags = listOfNotNull(
                wallet.currencyCode,
                "principal".takeIf { wallet.isMain },
                "reserva".takeIf { wallet.isEmergency },
            ).joinToString(" · ")
            Text(tags, style = PimFonts.body(12), color = if (wallet.isMain) c.accentText else c.muted)
        }
        // Formatted with the wallet's own currency and exact amount, unlike the summary, which
        // uses the converted whole value.
        Text(
            Money.discreet(Money.format(wallet.balance, wallet.currencyCode), hideValues),
            style = PimFonts.number(16),
            color = if (wallet.balance.signum() < 0 && !hideValues) c.coralText else c.text,
        )
    }
}

/**
 * Editor sheet with draft fields seeded once from `wallet` through remember. Nothing reaches the
 * view model until Salvar or Apagar is pressed, and both actions close the sheet afterwards.
 */
@Composable
private fun WalletEditor(
    viewModel: PimViewModel,
    wallet: Wallet,
    salaryCurrency: String,
    isPro: Boolean,
    onOpenPro: (ProFeature) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Pim.colors
    // An id of 0 marks an unsaved draft. This flag picks the title, the empty balance field, the
    // default main flag, and whether the delete button appears.
    val isNew = wallet.id == 0L
    var name by remember { mutableStateOf(wallet.name) }
    // The currency is kept as a MutableState object so it can be handed to
    // WalletEditorCurrencyChips, while `currency` reads the current selection.
    val currencyState = remember { mutableStateOf(wallet.currencyCode) }
    val currency by currencyState
    var balance by remember {
        // Existing balances are shown without trailing zeros and in plain notation. For example,
        // 150.00 becomes "150", and 1E+2 becomes "100" instead of appearing in exponent form.
        mutableStateOf(if (isNew) "" else wallet.balance.stripTrailingZeros().toPlainString())
    }
    // New regular wallets default to being the main wallet for their currency, while emergency
    // drafts and existing non-main wallets start unchecked.
    var isMain by remember { mutableStateOf(wallet.isMain || (isNew && !wallet.isEmergency)) }
    var isEmergency by remember { mutableStateOf(wallet.isEmergency) }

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
            Text(if (isNew) "Nova carteira" else "Editar carteira", style = PimFonts.display(24), color = c.text)
            SectionLabel("Nome (se bater com o cartão, o gasto sai daqui)")
            PimField(value = name, onValueChange = { name = it }, placeholder = "Ex.: UBS, Revolut, Nubank")

            SectionLabel("Moeda")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The call returns a lambda that is then invoked with the FlowRow scope as its
                // receiver, so the chips are laid out inside this FlowRow.
                WalletEditorCurrencyChips(salaryCurrency, isPro, onOpenPro, currencyState)(this)
            }

            SectionLabel("Saldo atual")
            PimField(
                value = balance,
                onValueChange = { balance = it },
                placeholder = "0",
                decimal = true,
                suffix = currency,
            )

            // The switch appears checked only when the wallet is not a reserve. Turning it on
            // clears the reserve flag, so the two flags are never both shown as on.
            ToggleRow(
                title = "Principal da moeda",
                subtitle = "Recebe os gastos quando nenhum nome bate",
                checked = isMain && !isEmergency,
            ) {
                isMain = it
                if (it) isEmergency = false
            }
            // Turning the reserve on clears the main flag, keeping the two switches mutually
            // exclusive from either direction.
            ToggleRow(
                title = "Reserva de emergência",
                subtitle = "Nunca é descontada pelos gastos",
                checked = isEmergency,
            ) {
                isEmergency = it
                if (it) isMain = false
            }

            // Saves a copy of the original wallet, so the id and order carry over. It saves the
            // trimmed name and the balance text parsed by Money.parse, and again forces isMain
            // false for reserves in case both flags are set.
            PrimaryButton(
                "Salvar",
                onClick = {
                    viewModel.saveWallet(
                        wallet.copy(
                            name = name.trim(),
                            currencyCode = currency,
                            balance = Money.parse(balance),
                            isEmergency = isEmergency,
                            isMain = isMain && !isEmergency,
                        ),
                    )
                    onDismiss()
                },
            )
            // Delete is offered only for wallets that already have an id, since a draft has
            // nothing stored to remove.
            if (!isNew) {
                GhostButton("Apagar carteira", onClick = {
                    viewModel.deleteWallet(wallet)
                    onDismiss()
                })
            }
        }
    }
}

/**
 * Stateless switch row. The caller owns `checked` and must update it in onCheckedChange, otherwise
 * the switch will not move.
 */
@Composable
internal fun ToggleRow(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val c = Pim.colors
    Row(
        modifier = Modifier.fillMaxWidth().pimCard(inset = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = PimFonts.title(14), color = c.text)
            Text(subtitle, style = PimFonts.body(12), color = c.muted)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = PimPalette.onAccent,
                checkedTrackColor = PimPalette.accent,
                uncheckedTrackColor = c.line,
                uncheckedBorderColor = c.line,
            ),
        )
    }
}
