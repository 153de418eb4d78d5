package app.pim.notify

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.LocalDateTime
import java.util.concurrent.TimeUnit

/** Agenda o trabalho em segundo plano por nomes únicos: repetir uma chamada substitui a anterior. */
object PimWork {
    private val SLOTS = listOf(9, 13, 20)
    private const val PRO_DAILY = "pro-daily"
    // The daily Pro notices go out at this hour.
    private const val PRO_HOUR = 10

    /** Horários do lembrete por nível: 0 nenhum, 1 à noite, 2 almoço e noite, 3 também de manhã. */
    fun reminderHours(level: Int): List<Int> = when {
        level <= 0 -> emptyList()
        level == 1 -> listOf(20)
        level == 2 -> listOf(13, 20)
        else -> SLOTS
    }

    /** Um trabalho diário por horário do nível; os horários fora dele são cancelados. */
    fun scheduleReminders(context: Context, level: Int) {
        val work = WorkManager.getInstance(context)
        val hours = reminderHours(level)
        for (hour in SLOTS) {
            if (hour !in hours) {
                work.cancelUniqueWork("reminder-$hour")
                continue
            }
            val request = PeriodicWorkRequestBuilder<ReminderWorker>(1, TimeUnit.DAYS)
                .setInitialDelay(delayUntil(hour), TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("hour" to hour))
                .build()
            work.enqueueUniquePeriodicWork("reminder-$hour", ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
        }
    }

    /** Avisa em [releaseAt] que o item em espera [id] já pode ser decidido. */
    fun scheduleRelease(context: Context, id: Long, releaseAt: Long) {
        val request = OneTimeWorkRequestBuilder<ReleaseWorker>()
            .setInitialDelay((releaseAt - System.currentTimeMillis()).coerceAtLeast(0), TimeUnit.MILLISECONDS)
            .setInputData(workDataOf(ReleaseWorker.KEY_ID to id))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork("release-$id", ExistingWorkPolicy.REPLACE, request)
    }

    /** Trabalho diário do Pro (assinatura cobrada amanhã, resumo do mês); cancelado sem Pro. */
    fun scheduleProDaily(context: Context, pro: Boolean) {
        val work = WorkManager.getInstance(context)
        if (!pro) {
            work.cancelUniqueWork(PRO_DAILY)
            return
        }
        val request = PeriodicWorkRequestBuilder<ProDailyWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(delayUntil(PRO_HOUR), TimeUnit.MILLISECONDS)
            .build()
        work.enqueueUniquePeriodicWork(PRO_DAILY, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
    }

    // Milliseconds until the next [hour]:00 local time, today or tomorrow.
    private fun delayUntil(hour: Int): Long {
        val now = LocalDateTime.now()
        val today = now.toLocalDate().atTime(hour, 0)
        return Duration.between(now, if (today.isAfter(now)) today else today.plusDays(1)).toMillis()
    }
}
