/*
 * Tests the app's background work and widget against a database that setUp seeds with an onboarded
 * profile, a goal and one main EUR wallet of 1000. Workers are built with
 * TestListenableWorkerBuilder and run directly. Scheduling is checked through the test
 * WorkManager's unique work names, and notices are read by id from Robolectric's notification
 * manager. freeToday recomputes the expected amount with Dashboard so notice and widget text can
 * be matched exactly. pro stores a licence validated now to switch Pro on, and tearDown resets the
 * database so each test starts clean.
 */
package app.pim.notify

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import app.pim.core.Dashboard
import app.pim.core.Money
import app.pim.data.ExpenseInput
import app.pim.data.ExpenseSource
import app.pim.data.Goal
import app.pim.data.PimDatabase
import app.pim.data.PimRepository
import app.pim.data.Profile
import app.pim.data.Settings
import app.pim.data.WaitingItem
import app.pim.data.WaitingStatus
import app.pim.data.Wallet
import app.pim.widget.MainActivityAction
import app.pim.widget.PimWidget
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Lembretes, espera, trabalho diário do Pro, captura automática e widget, sobre um usuário cadastrado. */
@RunWith(AndroidJUnit4::class)
class NotifyTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Getters rather than stored values, so every access reaches the database and settings that
     * exist after setUp's reset.
     */
    private val db get() = PimDatabase.get(app)
    private val repo get() = PimRepository(db)
    private val settings get() = Settings(app)

    @Before
    fun setUp() {
        PimDatabase.reset()
        // With the synchronous executor, enqueued work is settled before scheduled reads its
        // state.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted up front so the workers are allowed to post notices.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            repo.completeOnboarding(
                Profile(name = "Ana", monthlySalary = BigDecimal("5000"), fixedExpenses = BigDecimal("2000")),
                Goal(title = "Japão", targetAmount = BigDecimal("6000"), months = 12),
                Wallet(currencyCode = "EUR", balance = BigDecimal("1000"), isMain = true),
            )
        }
    }

    @After
    fun tearDown() = PimDatabase.reset()

    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val shadowManager get() = shadowOf(manager)
    private fun notice(id: Int): Notification? = shadowManager.getNotification(id)
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()
    /**
     * Only work that is not finished counts, so a cancelled or completed run of a unique name is
     * not taken as scheduled.
     */
    private fun scheduled(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }
    /**
     * Builds the worker outside WorkManager and blocks on startWork, so its effects are visible as
     * soon as this returns.
     */
    private inline fun <reified W : ListenableWorker> run(data: Data = Data.EMPTY) =
        TestListenableWorkerBuilder<W>(app).setInputData(data).build().startWork().get()
    private fun freeToday() = runBlocking {
        // Builds the dashboard from the stored profile, goal and wallets with an empty list, then
        // formats freeToday whole in EUR, giving the string expected in notices and the widget.
        Money.whole(Dashboard.build(db.profiles().get()!!, db.goals().get()!!, emptyList(), db.wallets().all()).freeToday, "EUR")
    }
    private fun pro() = settings.saveLicense("test-key", "test-instance", "pro", validatedAt = System.currentTimeMillis())

    @Test
    fun levelTwoSchedulesLunchAndEveningAndTheLunchRunPostsFreeToday() {
        settings.reminderLevel = 2
        PimWork.scheduleReminders(app, 2)
        // Hours 9, 13 and 20 map to the unique names reminder-9, reminder-13 and reminder-20; at
        // level 2 only 13 and 20 have pending work.
        assertEquals(listOf(false, true, true), listOf(9, 13, 20).map { scheduled("reminder-$it").isNotEmpty() })

        run<ReminderWorker>(workDataOf("hour" to 13))
        // The hour-13 run posts under id 213, and its text starts with today's free amount
        // followed by an opening parenthesis.
        val lunch = notice(213)!!
        assertEquals("Pausa do almoço", lunch.text(Notification.EXTRA_TITLE))
        assertTrue(lunch.text(Notification.EXTRA_TEXT).startsWith("Livre hoje: ${freeToday()} ("))
        // A slot the level doesn't carry posts nothing.
        run<ReminderWorker>(workDataOf("hour" to 9))
        assertNull(notice(209))
    }

    @Test
    fun releaseWorkerPostsTheNoticeOnlyWhileTheItemWaits() {
        val now = System.currentTimeMillis()
        val item = WaitingItem(title = "Tênis", amount = BigDecimal("90"), currencyCode = "EUR", createdAt = now, releaseAt = now + 3_600_000)
        val id = runBlocking { repo.addWaiting(item) }
        PimWork.scheduleRelease(app, id, item.releaseAt)
        // The release is unique work named after the item id, with exactly one pending entry.
        assertEquals(1, scheduled("release-$id").size)

        run<ReleaseWorker>(workDataOf(ReleaseWorker.KEY_ID to id))
        // The release notice is found under 1000 plus the item id.
        assertEquals("Já pode decidir: Tênis", notice(1000 + id.toInt())!!.text(Notification.EXTRA_TITLE))
        // Clearing posted notices first means the empty check below sees only what the second run
        // posts.
        manager.cancelAll()
        // Once the item is decided as SKIPPED, the worker posts nothing for it.
        runBlocking { repo.decideWaiting(item.copy(id = id), WaitingStatus.SKIPPED) }
        run<ReleaseWorker>(workDataOf(ReleaseWorker.KEY_ID to id))
        assertTrue(shadowManager.allNotifications.isEmpty())
    }

    @Test
    fun proDailyRunsOnlyWithProAndPostsTheDueNotices() {
        // A run dated on the 1st of this month, when the month recap is due.
        val today = LocalDate.now().withDayOfMonth(1)
        // Noon local time on the given day, in epoch milliseconds, keeps each date clear of
        // midnight.
        fun daysAgo(days: Long) = today.minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking {
            // Monthly charges 30 days apart, the last 29 days ago: the next one is due tomorrow.
            for (days in listOf(59L, 29L)) repo.recordExpense(ExpenseInput(BigDecimal("15"), "EUR", "Netflix", date = daysAgo(days)))
            repo.recordExpense(ExpenseInput(BigDecimal("40"), "EUR", "Migros", date = daysAgo(1)))
        }
        PimWork.scheduleProDaily(app, settings.isPro)
        // Without Pro, no pro-daily work is scheduled and a direct run posts no notice.
        assertTrue(scheduled("pro-daily").isEmpty())
        run<ProDailyWorker>()
        assertTrue(shadowManager.allNotifications.isEmpty())

        pro()
        PimWork.scheduleProDaily(app, settings.isPro)
        // With Pro, the same call leaves one pending pro-daily entry.
        assertEquals(1, scheduled("pro-daily").size)
        // notices is called with the first of the month instead of the real date, so the recap is
        // due whatever day the test runs.
        runBlocking { TestListenableWorkerBuilder<ProDailyWorker>(app).build().notices(today) }
        // The repeating charge is noticed under id 400 as due tomorrow.
        assertEquals("Netflix cobra amanhã", notice(400)!!.text(Notification.EXTRA_TITLE))
        // The recap notice under id 500 opens the app with the RECAP action.
        assertEquals(MainActivityAction.RECAP, shadowOf(notice(500)!!.contentIntent).savedIntent.action)
    }

    @Test
    fun knownAppPaymentBecomesOneAutomaticExpense() = runBlocking {
        // Automatic capture is switched on before any notification is handled.
        settings.autoCapture = true
        val twint = "ch.twint.payment"
        // handle returns true only when it records an expense; the first purchase text does.
        assertTrue(PaymentListener.handle(app, twint, "TWINT", "Compra de CHF 12,50 em Migros"))
        // The same text from the same app again is treated as a duplicate; an incoming transfer
        // and a package outside the known payment apps are ignored too.
        assertFalse(PaymentListener.handle(app, twint, "TWINT", "Compra de CHF 12,50 em Migros"))
        assertFalse(PaymentListener.handle(app, twint, "TWINT", "Você recebeu CHF 30,00 de Ana"))
        assertFalse(PaymentListener.handle(app, "com.example.game", "Loja", "Compra de CHF 7,00 em Coop"))
        val expense = db.expenses().allOnce().single()
        assertEquals(listOf("Migros", "CHF", ExpenseSource.AUTOMATIC), listOf(expense.merchant, expense.currencyCode, expense.source))
        // The comma decimal in 12,50 is read as 12.50, compared by value.
        assertEquals(0, BigDecimal("12.50").compareTo(expense.amount))
        // Only the one recorded capture is kept among the recent ones.
        assertEquals(1, settings.recentCaptures.size)
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun widgetShowsFreeTodayWithProAndItsPromptWithout() {
        fun texts(): List<String> {
            // Composes the widget's RemoteViews and applies them into a FrameLayout, so its text
            // can be read from plain views.
            val view = runBlocking { PimWidget().compose(app) }.apply(app, FrameLayout(app))
            // Collects the text of every TextView depth-first, descending through view groups and
            // skipping other views.
            fun walk(v: View): List<String> = when (v) {
                is TextView -> listOf(v.text.toString())
                is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
                else -> emptyList()
            }
            return walk(view)
        }
        // Without Pro, the widget shows only its Pro prompt.
        assertTrue("O widget é do Pim Pro" in texts())
        pro()
        val shown = texts()
        // With Pro, the widget shows today's free amount in the same format and drops the prompt.
        assertTrue(freeToday() in shown)
        assertFalse("O widget é do Pim Pro" in shown)
    }
}
