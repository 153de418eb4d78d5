package app.pim.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pim.data.PimDatabase
import app.pim.data.PimRepository
import app.pim.data.WaitingStatus

/** No fim da espera, avisa que o item já pode ser decidido (Comprar ou Desisti). */
class ReleaseWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val id = inputData.getLong(KEY_ID, 0L)
        // An item deleted or already decided needs no notice.
        val item = PimRepository(PimDatabase.get(applicationContext)).waitingItem(id) ?: return Result.success()
        if (item.status != WaitingStatus.WAITING) return Result.success()
        ExpenseNotifier.remind(
            applicationContext,
            "Já pode decidir: ${item.title}",
            "A espera acabou. Ainda quer? Abra o Pim e escolha Comprar ou Desisti.",
            id = RELEASE_ID_BASE + id.toInt(),
        )
        return Result.success()
    }

    companion object {
        const val KEY_ID = "id"
        private const val RELEASE_ID_BASE = 1000
    }
}
