package app.pim

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.pim.data.Goal
import app.pim.data.PimDatabase
import app.pim.data.PimRepository
import app.pim.data.Profile
import app.pim.data.Wallet
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as Android does, on a fresh app and database for each test. */
abstract class AppTest {
    /**
     * Order 0 runs these resets before the compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun before() {
            // lifecycle caches AndroidViewModelFactory with the first test's Application; the
            // database is a static singleton: both must start anew with each test's Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            PimDatabase.reset()
            // The mascot redraws on every frame, so Compose never idles on its own: the clock moves by hand.
            compose.mainClock.autoAdvance = false
            // SynchronousExecutor runs enqueued work on the calling thread, so work scheduled at
            // start finishes within the test.
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
            )
            // This runs after the resets but before launch, so anything written here is what the
            // app reads when it starts.
            beforeLaunch()
        }

        // The reset after each test keeps one test's data out of the next.
        override fun after() = PimDatabase.reset()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Runs before MainActivity starts, e.g. to set what the app reads at start. */
    open fun beforeLaunch() {}

    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Each access builds a new repository over the current database singleton.
     */
    val repo: PimRepository get() = PimRepository(PimDatabase.get(app))

    /** Room's flows emit from other threads: move the clock and idle the main looper while waiting. */
    fun waitForText(text: String, substring: Boolean = false) {
        // 200 rounds allow about 4 s of real time and 10 s of frame clock. After that,
        // assertExists fails with the missing text.
        repeat(200) {
            if (compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
        }
        compose.onNodeWithText(text, substring).assertExists()
    }

    /** Room and file writes run on their own threads: moves the clock until [read] gives [expected]. */
    fun <T> poll(expected: T, read: suspend () -> T) {
        // 100 rounds allow about 2 s of real time and 5 s of frame clock, and assertEquals then
        // reports the last value read.
        repeat(100) {
            if (runBlocking { read() } == expected) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeBy(50)
        }
        assertEquals(expected, runBlocking { read() })
    }

    /** A user who finished onboarding: 5000 EUR a month, 40 h a week, a trip goal and a main wallet. */
    fun onboard(balance: String = "1000") = runBlocking {
        repo.completeOnboarding(
            Profile(name = "Ana", monthlySalary = BigDecimal("5000"), fixedExpenses = BigDecimal("2000")),
            Goal(title = "Japão", targetAmount = BigDecimal("6000"), months = 12),
            Wallet(currencyCode = "EUR", balance = BigDecimal(balance), isMain = true),
        )
    }
}
