/*
 * Drives the home screen through the Compose rule from AppTest on a tall screen. Data is seeded
 * through repo, and results are read back with snapshot. The first test rates an expense and
 * deletes it with a long press, checking the wallet balance after each step. The second buys a
 * waiting item whose release time has passed.
 */
package app.pim.home

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pim.AppTest
import app.pim.data.ExpenseInput
import app.pim.data.WaitingItem
import app.pim.data.WaitingStatus
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeScreenTest : AppTest() {
    private val day = 86_400_000L

    /**
     * Blocks on the repository, so assertions read the stored state rather than what the screen
     * shows.
     */
    private fun snapshot() = runBlocking { repo.snapshot() }

    @Test
    fun expenseShowsIsRatedAndDeletedWithRefund() {
        onboard()
        runBlocking {
            repo.recordExpense(ExpenseInput(BigDecimal("50"), "EUR", "Padaria", date = System.currentTimeMillis() - 2 * day))
        }
        waitForText("Padaria")
        // Um gasto de outro dia ainda sem resposta pede o "valeu?".
        waitForText("Olhando hoje, valeu o que custou?")
        compose.onNodeWithText("Valeu").performClick()
        compose.mainClock.advanceTimeBy(500)
        // The rating is stored off the UI thread, so this waits up to 50 × 20 ms for worthIt to be
        // set before asserting.
        repeat(50) { if (snapshot().expenses.single().worthIt == null) Thread.sleep(20) }
        // The Valeu answer is stored as worthIt 2.
        assertEquals(2, snapshot().expenses.single().worthIt)
        // Onboarding leaves one wallet; 1000 minus the 50 spent gives 950, and deleting refunds it
        // back to 1000.
        assertEquals(0, BigDecimal("950").compareTo(snapshot().wallets.single().balance))

        // Segurar só pergunta; apagar devolve o valor à carteira.
        compose.onNodeWithText("Padaria").performTouchInput { down(center) }
        // The test clock moves only by hand, so holding it for a second between down and up is
        // what makes the touch a long press.
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("Padaria").performTouchInput { up() }
        waitForText("Apagar gasto?")
        compose.onNodeWithText("Apagar").performClick()
        waitForText("Nenhum gasto ainda. Toque no + para registrar.")
        assertTrue(snapshot().expenses.isEmpty())
        assertEquals(0, BigDecimal("1000").compareTo(snapshot().wallets.single().balance))
    }

    @Test
    fun releasedWaitingItemIsBoughtWithComprar() {
        onboard()
        val now = System.currentTimeMillis()
        // releaseAt one millisecond in the past makes the item already released, so the home list
        // offers Comprar at once.
        runBlocking { repo.addWaiting(WaitingItem(title = "Fone", amount = BigDecimal("80"), currencyCode = "EUR", createdAt = now - day, releaseAt = now - 1)) }
        waitForText("Comprar")
        compose.onNodeWithText("Comprar").performClick()
        waitForText("Últimos gastos")
        val s = snapshot()
        assertEquals(WaitingStatus.BOUGHT, s.waiting.single().status)
        assertEquals("Fone", s.expenses.single().merchant)
        // Once bought, the item no longer offers Comprar.
        compose.onNodeWithText("Comprar").assertDoesNotExist()
    }
}
