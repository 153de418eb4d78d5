package app.pim.notify

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.pim.R
import app.pim.core.Money

/** Avisos do Pim: gasto registrado, lembretes e avisos do Pro, num canal só. */
object ExpenseNotifier {
    private const val CHANNEL = "pim"
    // Fixed id: a newer "registered" notice replaces the previous one.
    private const val EXPENSE_ID = 100

    /** Notificações ligadas e, no Android 13+, permissão concedida. */
    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** O aviso de um gasto registrado. */
    fun notify(context: Context, message: Money.Message) = remind(context, message.title, message.body, EXPENSE_ID)

    /** Posta [title]/[text] com [id]; o toque abre o app, com [action] quando dada. */
    fun remind(context: Context, title: String, text: String, id: Int, action: String? = null) {
        if (!canNotify(context)) return
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Pim").build(),
        )
        val open = Intent(action).setClassName(context, "app.pim.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_pim_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(id, notification)
    }
}
