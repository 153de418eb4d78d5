/*
 * Exercises the exchange-rate refresh and the licence checks against local HTTP servers whose
 * addresses reach the code through system properties. The rates test fetches once and checks the
 * stored text and the conversion. It then points the address at a port with no server, builds a
 * view model and waits for its toast while pumping the main looper. The licence test has the
 * server refuse a key, then moves the stored licence's age through saveLicense. Both tests change
 * global state, so restore puts back the captured properties, the fallback rates and a fresh
 * database after each one.
 */
package app.pim.data

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.pim.core.Money
import androidx.lifecycle.viewModelScope
import app.pim.ui.PimViewModel
import java.math.BigDecimal
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RatesAndLicenseTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = Settings(app)

    // The build points both addresses at this machine; each test's own address is undone after it.
    private val addresses = listOf("pim.rates.url", "pim.license.url").associateWith { System.getProperty(it) }

    @After fun restore() {
        addresses.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        // Money.ratesFromEur is global and a successful refresh replaces it; without this reset,
        // later tests would convert with the rates fetched here.
        Money.ratesFromEur = Money.fallbackRates
        PimDatabase.reset()
    }

    @Test
    fun ratesRefreshOncePerDayAndKeepTheLastWhenOffline() = runBlocking {
        // Started with 0, so the port it bound is read back from its address on the next line and
        // no fixed port is needed.
        val server = stubs.RatesStandIn.start(0)
        System.setProperty("pim.rates.url", "http://127.0.0.1:${server.address.port}")
        try {
            assertTrue(Rates.refresh(settings))
        } finally {
            server.stop(0)
        }
        val fetchedAt = settings.ratesFetchedAt
        val saved = settings.ratesText
        assertTrue(saved!!.contains("BRL=6.35"))
        // compareTo rather than equals ignores scale: 100 EUR at the saved 6.35 gives 635, whether
        // the result is written 635 or 635.00.
        assertEquals(0, BigDecimal("635").compareTo(Money.convert(BigDecimal("100"), "EUR", "BRL")))
        // A second call on the same day fetches nothing and returns false.
        assertFalse(Rates.refresh(settings))

        // Offline, asked from Settings (forced): the toast says so and the last rates stay.
        System.setProperty("pim.rates.url", "http://127.0.0.1:1")
        PimDatabase.reset()
        // The test WorkManager, with a synchronous executor, is set up before the view model is
        // created.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val model = PimViewModel(app)
        model.refreshRates()
        // Polls up to 200 times, 20 ms apart (about four seconds), idling the main looper each
        // round so results posted to it reach toast.
        repeat(200) {
            if (model.toast.value == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals("Sem internet: mantive a última cotação", model.toast.value)
        assertEquals(saved, settings.ratesText)
        // A failed refresh moves neither the stored text nor the fetch time, and the conversion
        // still gives 635.
        assertEquals(fetchedAt, settings.ratesFetchedAt)
        assertEquals(0, BigDecimal("635").compareTo(Money.convert(BigDecimal("100"), "EUR", "BRL")))
        // The model's start-up work ends before the database closes, so nothing of it outlives the test.
        runBlocking { PimDatabase.get(app).categories().observe().first { it.isNotEmpty() } }
        // Cancelling the scope stops the model's coroutines before restore resets the database.
        model.viewModelScope.cancel()
    }

    @Test
    fun refusedKeyLeavesFreeAndStoredLicenceLastsThirtyDays() = runBlocking {
        val server = stubs.LicenseStandIn.start(0)
        System.setProperty("pim.license.url", "http://127.0.0.1:${server.address.port}")
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        try {
            val outcome = LicenseClient(settings).activate("PIM-0000")
            // Outcome is compared by equality, so both the Failed type and its exact message must
            // match.
            assertEquals(LicenseClient.Outcome.Failed("Chave não encontrada. Confira se colou inteira."), outcome)
            assertFalse(settings.isPro)

            // Validated 31 days ago, past the thirty-day lifetime, so isPro is false even with a
            // stored key.
            settings.saveLicense("PIM-0000", "a1", "Vitalício", now - 31 * day)
            assertFalse(settings.isPro)
            settings.saveLicense("PIM-0000", "a1", "Vitalício", now)
            assertTrue(settings.isPro)
            // Due for a check (4 days): the store's refusal drops it.
            settings.saveLicense("PIM-0000", "a1", "Vitalício", now - 4 * day)
            LicenseClient(settings).revalidateIfNeeded()
            assertFalse(settings.isPro)
        } finally {
            server.stop(0)
        }
    }
}
