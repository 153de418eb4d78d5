/*
 * Walks a new user through the four onboarding steps on screen, including two validation errors,
 * and checks what the repository stored. Helpers wait for each step and type into text fields
 * picked by their position on the current step. They advance the manual test clock after every
 * action.
 */
package app.pim.home

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pim.AppTest
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class OnboardingTest : AppTest() {
    /** Waits for a step's title, then lets the fade between steps end. */
    private fun step(title: String) {
        waitForText(title)
        compose.mainClock.advanceTimeBy(1000)
    }

    /** Types and taps as a user would: a frame passes before the next touch. */
    private fun type(field: Int, text: String, replace: Boolean = false) {
        // Fields are indexed among nodes that accept text on the current step; replace swaps out a
        // value already typed, where input would add to it.
        compose.onAllNodes(hasSetTextAction())[field].run { if (replace) performTextReplacement(text) else performTextInput(text) }
        compose.mainClock.advanceTimeBy(100)
    }

    private fun next(button: String = "Continuar") {
        compose.onNodeWithText(button).performClick()
        compose.mainClock.advanceTimeBy(100)
    }

    @Test
    fun newUserFillsTheFourStepsAndLandsOnHome() {
        step("Quem é você?")
        next()
        waitForText("Diga como quer ser chamado")
        type(0, "Bia")
        // Typing a name clears the empty-name error that the first Continuar raised.
        compose.onNodeWithText("Diga como quer ser chamado").assertDoesNotExist()
        next()
        step("Seu dinheiro")
        type(0, "4000")
        type(1, "4000")
        next()
        // Fixed costs equal to the salary, 4000 and 4000, are refused.
        waitForText("Os fixos precisam ser menores que o salário")
        type(1, "1500", replace = true)
        // Lowering the fixed costs to 1500 lets the step pass; the 800 in the third field becomes
        // the wallet balance, as the last assertion shows.
        type(2, "800")
        next()
        step("Seu objetivo")
        next("Viagem")
        type(0, "3000")
        next()
        step("Seu plano")
        next("Começar com o Pim")
        waitForText("Olá, Bia")
        waitForText("Livre hoje")
        val s = runBlocking { repo.snapshot() }
        // Only the corrected 1500 is stored, not the refused 4000.
        assertEquals(0, BigDecimal("1500").compareTo(s.profile!!.fixedExpenses))
        assertEquals("Viagem", s.goal!!.title)
        assertEquals(0, BigDecimal("800").compareTo(s.wallets.single().balance))
    }
}
