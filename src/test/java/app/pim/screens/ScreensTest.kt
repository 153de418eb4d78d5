/*
 * Opens the profile, goals, month and wallet screens through the tabs, as a user would, and checks
 * both the Pro prompts and what reaches the database. Pro is granted by saving a licence and
 * recreating the activity with a cleared view model store. accessory reads the chosen accessory
 * straight from that view model. poll waits for values written off the UI thread.
 */
package app.pim.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pim.AppTest
import app.pim.core.Money
import app.pim.data.Expense
import app.pim.data.PimDatabase
import app.pim.data.Settings
import app.pim.ui.PimViewModel
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Perfil, objetivos, mês e carteiras, abertos pelas abas como o usuário faz. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp") // tela alta: tudo cabe sem rolar nem passar sob a barra
class ScreensTest : AppTest() {
    private val pro = "Mais controle para chegar no objetivo antes." // a folha Pro, sem Pro
    private val db get() = PimDatabase.get(app)
    /**
     * Asks the activity's ViewModelProvider, so it returns the same view model the screens use,
     * the new one after a relaunch.
     */
    private val accessory get() = ViewModelProvider(compose.activity)[PimViewModel::class.java].accessory.value

    /** Recreates the activity with a new view model, which reads Pro and the accessory at creation. */
    private fun relaunch() {
        // Clearing the store first is what makes the recreate build a new view model instead of
        // keeping the old one.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
    }

    private fun grantPro() {
        Settings(app).saveLicense("chave-teste", "instancia-teste", "mensal", System.currentTimeMillis())
        relaunch()
    }

    private fun click(text: String, index: Int = 0) {
        waitForText(text)
        // index picks one of several nodes showing the same text.
        compose.onAllNodesWithText(text)[index].performClick()
    }

    private fun type(field: Int, text: String) = compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    @Test
    fun profileShowsTheLevelAndAccessoriesNeedPro() {
        onboard()
        runBlocking { repo.saveToGoal(BigDecimal("3000")) } // metade do objetivo: 50 pontos
        click("Perfil")
        // The level line on the profile reflects the points from the saving above.
        waitForText("Nível 2 · Broto")
        click("Óculos")
        waitForText(pro)
        // Without Pro, tapping the glasses only opens the Pro sheet and no accessory is set.
        assertEquals(null, accessory)

        grantPro()
        click("Perfil")
        click("Óculos")
        // The choice is stored asynchronously, so this waits until accessory reads GLASSES.
        poll("GLASSES") { accessory }
        click("Coroa · nível 5") // acima do nível: nada muda
        relaunch()
        waitForText("Nível 2 · Broto")
        // After a relaunch, the new view model reads GLASSES back, so the choice was stored and
        // the level-5 crown did not replace it.
        assertEquals("GLASSES", accessory)
    }

    @Test
    fun secondGoalNeedsProAndSavingRaisesIt() {
        onboard()
        click("Perfil")
        click("Objetivos")
        click("Vários objetivos")
        // With a single goal and no Pro, asking for more opens the Pro sheet.
        waitForText(pro)

        grantPro()
        click("Perfil")
        click("Objetivos")
        click("Casa")
        type(0, "2000")
        click("Criar objetivo")
        // Waits for the second goal row in the database, then for both goals' Guardar buttons on
        // screen.
        poll(2) { db.goals().all().size }
        poll(2) { compose.onAllNodesWithText("Guardar").fetchSemanticsNodes().size } // the list shows it too
        click("Guardar") // o mais novo vem primeiro
        waitForText("Guardar para Casa")
        type(0, "50")
        click("Guardar")
        // Saving 50 into the new goal, id 2, raises its savedAmount to 50.
        poll(50) { db.goals().byId(2)?.savedAmount?.toInt() }
    }

    @Test
    fun monthShowsItsTotalAndLocksThePreviousOneWithoutPro() {
        onboard()
        val lastMonth = LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking {
            // No date is given, so this expense counts for the current month; the next one is
            // dated a month back.
            db.expenses().insert(Expense(amount = BigDecimal("120"), currencyCode = "EUR", merchant = "Mercado"))
            db.expenses().insert(Expense(amount = BigDecimal("80"), currencyCode = "EUR", merchant = "Feira", date = lastMonth))
        }
        click("Mês")
        // 120 this month against 80 last month is (120 − 80) / 80 = +50%.
        waitForText("+50% que no mês anterior")
        // Index 0 because the total and its category show the same amount.
        compose.onAllNodesWithText(Money.whole(BigDecimal("120"), "EUR"))[0].assertExists() // total e categoria
        compose.onNodeWithContentDescription("Mês anterior").performClick()
        waitForText("Meses anteriores")
        // Without Pro, the previous month shows the lock sheet and none of its totals.
        compose.onNodeWithText("Gasto no mês").assertDoesNotExist()
    }

    @Test
    fun thirdWalletNeedsProAndANewMainDemotesTheOld() {
        onboard()
        click("Carteiras")
        waitForText("Reserva de emergência")
        compose.onNodeWithContentDescription("Nova carteira").performClick()
        waitForText("Principal da moeda")
        type(0, "Revolut")
        type(1, "300")
        click("Salvar")
        // Saving the new wallet as main leaves it as the only main wallet, so the onboarding
        // wallet lost that flag.
        poll(listOf("Revolut")) { db.wallets().all().filter { it.isMain }.map { it.name } }
        // The sheet's own field says "Revolut" too: wait until it closed and the list shows the wallet.
        poll(0) { compose.onAllNodesWithText("Principal da moeda").fetchSemanticsNodes().size }
        waitForText("Revolut")
        compose.onNodeWithContentDescription("Nova carteira").performClick()
        // With two wallets and no Pro, a third one opens the Pro sheet instead of the form.
        waitForText(pro)
    }
}
