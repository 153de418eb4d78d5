/*
 * Two Robolectric UI tests on the AppTest base. One checks that a fresh install shows onboarding,
 * that repository onboarding brings up the home screen, and that an ADD intent opens the
 * new-expense sheet. The other enables the lock before launch, then checks that the device
 * credential is asked for.
 */
package app.pim

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.pim.data.Settings
import app.pim.widget.MainActivityAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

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

@RunWith(AndroidJUnit4::class)
class LockTest : AppTest() {
    override fun beforeLaunch() {
        Settings(app).lockEnabled = true
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    }

    @Test
    fun lockedStartAsksTheDeviceCredentialAndOpensOnItsAnswer() {
        waitForText("O Pim está protegido")
        val asked = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.action)
        // Answering the credential request with OK must unlock straight into onboarding, since no
        // data exists yet.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, null) }
        waitForText("Quem é você?")
    }
}
