package app.pim.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pim.core.Dashboard
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.PimDatabase
import app.pim.data.Rates
import app.pim.data.Settings
import kotlinx.coroutines.flow.first

/**
 * Posts the day's status worth knowing at a glance — free today and the week
 * standing — at the reminder hours the chosen level carries.
 */
class ReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
  /**
   * Runs once per scheduled reminder slot; every early exit still reports success, so a skipped
   * slot is never retried.
   */
  override suspend fun doWork(): Result {
    val settings = Settings(applicationContext)
    // A missing "hour" input is treated as the 20:00 slot, which also picks the evening title.
    val hour = inputData.getInt("hour", 20)

    // A scheduled slot this level doesn't carry: nothing to post, and no need
    // to read the database.
    if (hour !in PimWork.reminderHours(settings.reminderLevel)) return Result.success()

    val db = PimDatabase.get(applicationContext)
    // Before onboarding there is no profile or goal to report on, so the slot passes silently.
    val profile = db.profiles().get() ?: return Result.success()
    val goal = db.goals().get() ?: return Result.success()

    // Convert with the saved rates; nothing is fetched here.
    Rates.loadSaved(settings)

    // Takes one snapshot of the expense stream; without first() the worker would keep collecting
    // and never finish.
    val expenses = db.expenses().observe().first()
    val wallets = db.wallets().all()
    val dashboard = Dashboard.build(profile, goal, expenses, wallets)
    val currency = profile.currencyCode

    val title = when (hour) {
      9 -> "Bom dia! Hoje dá pra gastar"
      13 -> "Pausa do almoço"
      else -> "Como foi o dia?"
    }
    // With values hidden the text carries no amounts, so nothing from the dashboard is shown.
    val text = if (settings.hideValues) {
      "Veja no Pim quanto ainda está livre hoje."
    } else {
      val free = Money.whole(dashboard.freeToday, currency)
      val hours = PlanMath.format(PlanMath.hours(dashboard.freeToday, dashboard.hourlyRate))
      val spent = Money.whole(dashboard.spentThisWeek, currency)
      val budget = Money.whole(dashboard.weeklyBudget, currency)
      "Livre hoje: $free ($hours de trabalho). Semana: $spent de $budget."
    }

    // The id is derived from the hour, e.g. 200 + 9 = 209, so a repeat at the same hour replaces
    // its own notification instead of stacking.
    ExpenseNotifier.remind(applicationContext, title, text, id = REMINDER_ID_BASE + hour)
    return Result.success()
  }

  private companion object {
    // Each hour slot gets its own notification id.
    const val REMINDER_ID_BASE = 200
  }
}
