/*
 * Drives the app's bottom sheets and settings on a tall screen through the Compose rule from
 * AppTest: expenses, custom categories, appearance, hidden values, backup, restore, CSV export and
 * a profile photo. Helpers advance the manual test clock after touches so animations end before
 * the next one. Pickers are never shown: pick and answer take the intent the activity started for
 * a result from Robolectric and return RESULT_OK with a file Uri. spend seeds expenses through
 * repo when the sheet itself is not under test.
 */
package app.pim.sheets

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.pim.AppTest
import app.pim.MainActivity
import app.pim.data.ExpenseInput
import app.pim.data.PimDatabase
import app.pim.data.Settings
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tall screen shows whole sheets: scrolling to a node animates, and this clock only moves by hand.
@Config(qualifiers = "w400dp-h2000dp")
@RunWith(AndroidJUnit4::class)
class SheetsTest : AppTest() {
    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun type(field: Int, text: String) {
        // Advances a frame first so a sheet that has just opened is laid out before typing.
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)
    }

    private fun back() {
        Espresso.pressBack()
        // Back closes a sheet; the second of clock lets its closing animation finish.
        compose.mainClock.advanceTimeBy(1000)
    }

    /** Lets the tabs' crossfade end: the screen fading out would take clicks meant for the new one. */
    private fun tab(name: String) {
        compose.onNodeWithText(name).performClick()
        compose.mainClock.advanceTimeBy(500)
    }

    private fun add(amount: String, merchant: String, category: String? = null) {
        // The plus button is found by its content description; a category, when given, is picked
        // before the amount and merchant fields are filled.
        compose.onNodeWithContentDescription("Registrar gasto").performClick()
        waitForText("Novo gasto")
        category?.let { click(it) }
        type(0, amount)
        type(1, merchant)
        click("Salvar")
    }

    private fun spend(merchant: String) = runBlocking {
        repo.recordExpense(ExpenseInput(BigDecimal("12"), "EUR", merchant))
    }

    /** Answers the document picker the button opens with [file], as the system picker would. */
    private fun pick(activity: Activity, button: String, file: File) {
        click(button)
        answer(activity, Uri.fromFile(file))
    }

    private fun answer(activity: Activity, uri: Uri) {
        // Robolectric records activities started for a result; the newest one is answered with
        // RESULT_OK and the Uri as data, which reaches the activity's result callback.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun plusButtonRecordsAnExpenseShownInHoursAndRefusesZero() {
        onboard()
        waitForText("Livre hoje")
        add("0", "Padaria")
        // A zero amount keeps the sheet open and shows this error.
        waitForText("O valor precisa ser maior que zero.")
        compose.onNodeWithText("Novo gasto").assertExists()
        // 5000 a month at 40 h a week pays about 28,85 an hour.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("57,69")
        click("Salvar")
        // 57,69 is twice that hourly pay, so the list shows the expense as 2h 00.
        waitForText("2h 00")
        compose.mainClock.advanceTimeBy(500)
        // After the closing animation, no node shows the sheet's title.
        compose.onAllNodesWithText("Novo gasto").assertCountEquals(0)
        compose.onNodeWithText("Padaria").assertExists()
    }

    @Test
    fun customCategoryTakesExpensesAndItsDeletionMovesThemToOutros() {
        onboard()
        waitForText("Livre hoje")
        tab("Perfil")
        click("Categorias")
        click("Nova categoria")
        type(0, "Pets")
        click("Salvar categoria")
        waitForText("Editar")
        // The name is the row's key: a second "pets" would replace the first.
        click("Nova categoria")
        type(0, "pets")
        click("Salvar categoria")
        // Differing only in case, the second name is refused with this message.
        waitForText("Já existe uma categoria com esse nome.")
        back()
        // The new category appears in the expense sheet and takes this expense.
        add("30", "Petshop", category = "Pets")
        tab("Início")
        waitForText("Pets · hoje")
        tab("Perfil")
        click("Categorias")
        click("Apagar")
        back()
        tab("Início")
        // Deleting the category moves its expense to Outros, as the home row shows.
        waitForText("Outros · hoje")
    }

    @Test
    fun settingsSwitchAppearanceAndHideValuesMasksAmounts() {
        onboard()
        spend("Livraria")
        waitForText("Livraria")
        tab("Perfil")
        click("Ajustes")
        click("Claro")
        // Tapping Claro is stored at once as LIGHT in Settings.
        assertEquals("LIGHT", Settings(app).appearance)
        compose.onAllNodes(isToggleable())[0].performClick() // "Esconder valores", the first switch
        back()
        tab("Início")
        waitForText("••••")
        waitForText("Livraria")
        // With values hidden, no text on home contains the euro sign, while the merchant still
        // shows.
        compose.onAllNodesWithText("€", substring = true).assertCountEquals(0)
    }

    @Test
    fun backupRestoresIntoAFreshApp() {
        onboard()
        spend("Livraria")
        waitForText("Livraria")
        val file = File(app.cacheDir, "pim-backup.json")
        tab("Perfil")
        click("Ajustes")
        pick(compose.activity, "Salvar backup", file)
        // The toast confirms the file was written before the app is torn down.
        poll("Backup salvo. Guarde esse arquivo fora do celular também.") { ShadowToast.getTextOfLatestToast() }
        // A fresh app: the activity ends, its database file goes, and a new start onboards again.
        compose.activityRule.scenario.close()
        PimDatabase.reset()
        // Deleting pim.db after the reset leaves no data, so the relaunched app onboards from
        // scratch and the old expense is absent.
        app.deleteDatabase("pim.db")
        lateinit var again: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { again = it }
        onboard()
        waitForText("Livre hoje")
        compose.onAllNodesWithText("Livraria").assertCountEquals(0)
        tab("Perfil")
        click("Ajustes")
        // The activity from the new scenario started the picker, so the result is delivered to it.
        pick(again, "Restaurar backup", file)
        // Restoring asks for confirmation before replacing the data.
        click("Restaurar")
        back()
        tab("Início")
        waitForText("Livraria")
    }

    @Test
    fun proCsvExportWritesHeaderAndQuotedRows() {
        onboard()
        // A merchant with double quotes and a semicolon, the column separator, checks CSV quoting.
        spend("Bar \"Zé\"; Cia")
        Settings(app).saveLicense("chave-teste", "instancia-teste", "mensal", System.currentTimeMillis())
        // The view model reads Pro at creation: a new one after a recreate.
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        waitForText("Livre hoje")
        val file = File(app.cacheDir, "pim-gastos.csv")
        tab("Perfil")
        click("Ajustes")
        pick(compose.activity, "Exportar planilha (CSV)", file)
        poll("Planilha salva") { ShadowToast.getTextOfLatestToast() }
        val lines = file.readLines()
        assertEquals("data;loja;categoria;valor;moeda;carteira;pagamento;origem;valeu", lines[0])
        // Header plus one row, since only one expense exists.
        assertEquals(2, lines.size)
        // The merchant is wrapped in quotes with each inner quote doubled, while 12 and EUR stay
        // unquoted; the line itself is the failure message.
        assertTrue(lines[1], lines[1].contains(";\"Bar \"\"Zé\"\"; Cia\";") && lines[1].contains(";12;EUR;"))
    }

    @Test
    fun pickedProfilePhotoIsKeptAndShown() {
        onboard()
        // A picker answers with a content Uri, here one of the app's own provider.
        val png = File(app.cacheDir, "shared/foto.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use {
            // A 64 × 64 solid blue PNG serves as the picked photo.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        waitForText("Livre hoje")
        tab("Perfil")
        click("Editar perfil")
        waitForText("Toque na foto para trocar")
        // The editor's avatar, the only clickable one, shows Ana's initial until a photo is picked.
        compose.onNode(hasText("A") and hasClickAction()).performClick()
        // The PNG's FileProvider Uri is delivered as the picker's result.
        answer(compose.activity, FileProvider.getUriForFile(app, "app.pim.android.files", png))
        val photo = { compose.onAllNodesWithContentDescription("Foto de perfil").fetchSemanticsNodes().size }
        // Once picked, the editor shows one node described as Foto de perfil.
        poll(1) { photo() }
        click("Salvar")
        // Saving stores the path of profile.jpg in filesDir on the profile.
        poll(File(app.filesDir, "profile.jpg").absolutePath) { PimDatabase.get(app).profiles().get()?.photoPath }
        // The profile and its tab in the bar now show the photo.
        poll(2) { photo() }
    }
}
