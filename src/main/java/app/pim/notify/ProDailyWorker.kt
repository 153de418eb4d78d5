package app.pim.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pim.core.Analysis
import app.pim.core.Money
import app.pim.core.PlanMath
import app.pim.data.PimDatabase
import app.pim.data.Rates
import app.pim.data.Settings
import app.pim.widget.MainActivityAction
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Avisos diários do Pro: assinatura cobrada amanhã e, no dia 1, o resumo do mês que passou. */
class ProDailyWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = notices(LocalDate.now())

    /** Posta os avisos devidos em [today]. */
    internal suspend fun notices(today: LocalDate): Result {
        val settings = Settings(applicationContext)
        // The licence is checked at run time too, so a lapsed Pro posts nothing.
        if (!settings.isPro) return Result.success()
        val db = PimDatabase.get(applicationContext)
        val profile = db.profiles().get() ?: return Result.success()
        Rates.loadSaved(settings)
        val expenses = db.expenses().allOnce()
        val hidden = settings.hideValues

        Analysis.subscriptions(expenses, today).filter { it.nextDate == today.plusDays(1) }.forEachIndexed { i, sub ->
            val text = if (hidden) "Uma assinatura vence amanhã." else "${Money.format(sub.amount, sub.currencyCode)} devem ser cobrados amanhã."
            ExpenseNotifier.remind(applicationContext, "${sub.merchant} cobra amanhã", text, SUBSCRIPTION_ID_BASE + i)
        }

        if (today.dayOfMonth == 1) {
            val month = YearMonth.from(today).minusMonths(1)
            val hourly = PlanMath.hourlyRate(profile.monthlySalary, profile.hoursPerWeek)
            val recap = Analysis.recap(expenses, month, { Money.convert(it.amount, it.currencyCode, profile.currencyCode) }, hourly)
            if (recap.count > 0) {
                val name = month.month.getDisplayName(TextStyle.FULL, Locale.forLanguageTag("pt-BR"))
                val text = if (hidden) "Toque para ver o resumo." else "${recap.count} gastos = ${PlanMath.format(recap.hours)} de trabalho. Toque para ver."
                ExpenseNotifier.remind(applicationContext, "Seu $name no Pim", text, RECAP_ID, MainActivityAction.RECAP)
            }
        }
        return Result.success()
    }

    private companion object {
        const val SUBSCRIPTION_ID_BASE = 400
        const val RECAP_ID = 500
    }
}
