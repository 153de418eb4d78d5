/*
 * A bottom sheet form that records one expense. Amount text, currency, merchant, category, payment
 * method and an error message live in remembered state. Each recomposition derives the parsed
 * amount, the hourly rate from the profile and the paying wallet from that state. Saving builds an
 * ExpenseInput for the view model's recordExpense and waits on its callback, which either closes
 * the sheet or leaves a message in the form.
 */
package app.pim.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.core.ProFeature
import app.pim.core.ProGate
import app.pim.core.WalletLedger
import app.pim.data.ExpenseInput
import app.pim.data.Profile
import app.pim.data.Wallet
import app.pim.ui.PimState
import app.pim.ui.PimViewModel
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.PimChip
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.SectionLabel

// Registrar um gasto novo.
@Composable
fun AddExpenseSheet(
    viewModel: PimViewModel,
    state: PimState,
    profile: Profile,
    onPro: (ProFeature) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = Pim.colors
    // Collected with the lifecycle so the currency chips follow a licence change while the sheet
    // is open.
    val isPro by viewModel.isPro.collectAsStateWithLifecycle()
    // Raw field text. It is parsed again on every recomposition, so the field keeps exactly what
    // the user typed.
    var amountText by remember { mutableStateOf("") }
    // Starts on the profile's salary currency, the same code the hours line converts into.
    var currency by remember { mutableStateOf(profile.currencyCode) }
    var merchant by remember { mutableStateOf("") }
    // Blank means no explicit pick, so the store's learned rule decides the category.
    var category by remember { mutableStateOf("") }
    // Free text. It is also an input to WalletLedger.pick, so each keystroke can change the wallet
    // line below.
    var method by remember { mutableStateOf("") }
    // Null hides the message line. It is set only by the save callback and cleared when the amount
    // is edited.
    var error by remember { mutableStateOf<String?>(null) }

    // Recomputed from amountText on each recomposition; this value is what Save sends, so an
    // invalid amount is left for the view model to reject.
    val amount = Money.parse(amountText)
    // Derived from monthly salary and weekly hours, in the salary currency; it is only used when
    // positive.
    val hourly = PlanMath.hourlyRate(profile.monthlySalary, profile.hoursPerWeek)
    // The same rule the repository applies when saving, so the line shows the wallet that pays.
    val wallet = WalletLedger.pick(currency, method, state.wallets)

    PimSheet(onDismiss = onDismiss) {
        SheetColumn {
            Text("Novo gasto", style = PimFonts.display(24), color = c.text)

            SectionLabel("Valor")
            // Typing in the amount clears the last save error, so a stale message does not stay
            // next to a changed value.
            PimField(
                value = amountText,
                onValueChange = { amountText = it; error = null },
                placeholder = "0,00",
                decimal = true,
                suffix = currency,
            )
            // The line is hidden unless both values are positive, so PlanMath.hours only ever gets
            // a positive amount and rate.
            if (amount.signum() > 0 && hourly.signum() > 0) {
                // The amount is converted into the salary currency first, because the hourly rate
                // is expressed in that currency.
                val inBase = Money.convert(amount, currency, profile.currencyCode)
                Text(
                    "${PlanMath.format(PlanMath.hours(inBase, hourly))} do seu trabalho",
                    color = c.accentText,
                    style = PimFonts.body(13, FontWeight.SemiBold),
                )
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per supported currency; a chip shows as selected when its code equals
                // the current currency.
                Wallet.supportedCurrencies.forEach { code ->
                    // Without Pro only the salary currency is taken; the others open the Pro sheet.
                    PimChip(code, currency == code, onClick = {
                        if (ProGate.canUseCurrency(code, profile.currencyCode, isPro)) currency = code
                        else onPro(ProFeature.CURRENCIES)
                    })
                }
            }

            SectionLabel("Loja")
            PimField(value = merchant, onValueChange = { merchant = it }, placeholder = "Loja")

            SectionLabel("Categoria (a loja aprende a escolha)")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Tapping a chip sets the category by name. Once one is picked there is no chip
                // that returns it to blank.
                state.categories.forEach { cat ->
                    PimChip(
                        cat.name,
                        category == cat.name,
                        icon = { CategoryTile(cat.icon, cat.colorHex, size = 26.dp) },
                        onClick = { category = cat.name },
                    )
                }
            }

            SectionLabel("Forma de pagamento")
            PimField(value = method, onValueChange = { method = it }, placeholder = "Ex.: cartão, dinheiro")
            // This line only informs the user: when no wallet matches, Save still sends the input
            // unchanged.
            Text(
                wallet?.let { "Sai de ${it.displayName}" } ?: "Nenhuma carteira em $currency",
                color = c.muted,
                style = PimFonts.body(13),
            )

            // Shows the view model's last rejection message between the fields and the Save
            // button.
            error?.let { Text(it, color = c.coralText, style = PimFonts.body(14, FontWeight.SemiBold)) }

            // The view model validates; its message keeps the sheet open, null closes it.
            PrimaryButton("Salvar", onClick = {
                viewModel.recordExpense(
                    ExpenseInput(
                        amount = amount,
                        currencyCode = currency,
                        merchant = merchant,
                        categoryName = category,
                        paymentMethod = method,
                    ),
                ) { message -> if (message == null) onDismiss() else error = message }
            })
        }
    }
}
