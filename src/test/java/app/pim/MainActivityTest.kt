package app.pim

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.pim.widget.MainActivityAction
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {
    @Test
    fun freshInstallStartsOnboardingAndAddIntentOpensTheNewExpenseSheet() {
        waitForText("Quem é você?")
        onboard()
        waitForText("Livre hoje")
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(MainActivityAction.ADD))
        }
        waitForText("Novo gasto")
    }
}
