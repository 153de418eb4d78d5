/*
 * A bottom sheet for correcting an existing expense's amount, currency, merchant and category, or
 * for deleting it. The edits live in local remembered state seeded from the expense, and nothing
 * reaches the view model until Save or Delete is pressed. Each of those buttons calls onDismiss
 * right after its view-model call. The amount text is parsed again on every recomposition, so the
 * hours hint and the Save check both read the current input.
 */
package app.pim.ui.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.Expense
import app.pim.data.ExpenseSource
import app.pim.data.Profile
import app.pim.data.Wallet
import app.pim.ui.PimState
import app.pim.ui.PimViewModel
import app.pim.ui.home.dayLabel
import app.pim.ui.theme.CategoryTile
import app.pim.ui.theme.GhostButton
import app.pim.ui.theme.PimChip
import app.pim.ui.theme.PimField
import app.pim.ui.theme.PimFonts
import app.pim.ui.theme.PimSheet
import app.pim.ui.theme.Pim
import app.pim.ui.theme.PrimaryButton
import app.pim.ui.theme.SectionLabel

// Corrigir ou apagar um gasto.
@Composable
fun EditExpenseSheet(
    viewModel: PimViewModel,
    state: PimState,
    profile: Profile,
    expense: Expense,
    onDismiss: () -> Unit,
) {
    val c = Pim.colors
    // Seeds the field in comma-decimal form: an amount of 12.50 becomes "12.5" after trailing
    // zeros are stripped, then "12,5". These remember calls take no key, so the values persist
    // across recompositions even if a different expense is passed in.
    var amountText by remember {
        mutableStateOf(expense.amount.stripTrailingZeros().toPlainString().replace('.', ','))
    }
    var currency by remember { mutableStateOf(expense.currencyCode) }
    var merchant by remember { mutableStateOf(expense.merchant) }
    var category by remember { mutableStateOf(expense.categoryName) }
    var error by remember { mutableStateOf<String?>(null) }

    // Derived from the text on each recomposition rather than stored, so the hint and the Save
    // check never lag behind what was typed.
    val amount = Money.parse(amountText)
    val hourly = PlanMath.hourlyRate(profile.monthlySalary, profile.hoursPerWeek)
    // Null when no wallet in state has the expense's walletId; the origin line then leaves out the
    // wallet part.
    val wallet = state.wallets.find { it.id == expense.walletId }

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
            Text("Editar gasto", style = PimFonts.display(24), color = c.text)
            // The day label always comes first, followed by any optional parts joined with " · ".
            // A manual expense with a blank payment method and no matching wallet shows only the
            // day.
            val origin = buildList {
                add(dayLabel(expense.date))
                if (expense.source == ExpenseSource.AUTOMATIC) add("lido da notificação")
                if (expense.paymentMethod.isNotBlank()) add(expense.paymentMethod)
                if (wallet != null) add("saiu de ${wallet.displayName}")
            }.joinToString(" · ")
            Text(origin, color = c.muted, style = PimFonts.body(13))

            SectionLabel("Valor")
            PimField(
                value = amountText,
                onValueChange = { amountText = it; error = null },
                placeholder = "0,00",
                decimal = true,
                suffix = currency,
            )
            // The amount is converted into the profile currency before hours are computed, because
            // the hourly rate comes from the profile's salary.
            if (amount.signum() > 0 && hourly.signum() > 0) {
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
                // Tapping a chip only relabels the currency; the typed number is not converted, so
                // 50 in one currency stays 50 in the newly chosen one.
                Wallet.supportedCurrencies.forEach { code ->
                    PimChip(code, currency == code, onClick = { currency = code })
                }
            }

            SectionLabel("Loja")
            PimField(value = merchant, onValueChange = { merchant = it }, placeholder = "Loja")

            SectionLabel("Categoria (a loja aprende a escolha)")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Selection is matched by name. If the expense's category is not in
                // state.categories, no chip is highlighted, but that name is still saved unless
                // another chip is tapped.
                state.categories.forEach { cat ->
                    PimChip(
                        cat.name,
                        category == cat.name,
                        icon = { CategoryTile(cat.icon, cat.colorHex, size = 26.dp) },
                        onClick = { category = cat.name },
                    )
                }
            }

            error?.let { Text(it, color = c.coralText, style = PimFonts.body(14, FontWeight.SemiBold)) }

            // Amounts of zero or below keep the sheet open with an error. A merchant that is blank
            // after trimming is saved as "Gasto". The original expense is passed alongside its
            // copy.
            PrimaryButton("Salvar", onClick = {
                if (amount.signum() <= 0) {
                    error = "O valor precisa ser maior que zero."
                } else {
                    viewModel.updateExpense(
                        expense,
                        expense.copy(
                            amount = amount,
                            currencyCode = currency,
                            merchant = merchant.trim().ifEmpty { "Gasto" },
                            categoryName = category,
                        ),
                    )
                    onDismiss()
                }
            })
            // Deletes at once, with no confirmation step, and then closes the sheet.
            GhostButton("Apagar gasto", onClick = {
                viewModel.deleteExpense(expense)
                onDismiss()
            })
        }
    }
}
