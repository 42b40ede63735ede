/*
 * Handles the AlarmManager broadcast for one alarm id by reading its stored entry. If the entry's
 * end date is past, it drops the entry without showing anything. Otherwise it posts a
 * high-priority full-screen notification and also tries to start AlarmActivity directly.
 * Afterwards, a daily entry is handed to AlarmScheduler for its next occurrence and a one-shot
 * entry is deleted. A partial wake lock covers the whole handling and is released in a finally
 * block, including on the early return.
 */
package cl.bradevo.app.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Recibe el disparo del AlarmManager, muestra la notificación full-screen e
 * intenta abrir AlarmActivity directamente.
 * En el disparo reprograma la siguiente ocurrencia (recurrencia manual).
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action, or without an alarm id, are ignored.
        if (intent.action != "cl.bradevo.app.ALARM_TRIGGER") return
        val alarmId = intent.getStringExtra("alarmId") ?: return

        // Mantener el CPU despierto mientras se procesa el disparo y se lanza la activity.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cl.bradevo.app:alarm")
        // The 10-second timeout frees the lock even if the finally block is never reached.
        wakeLock.acquire(10_000L)
        try {
            val entry = AlarmStateStore.get(context, alarmId)

            // Si la fecha de término de la receta ya pasó, no disparar ni reprogramar.
            val endDate = entry?.endDateIso
            // The end day itself still fires; only days strictly after it are skipped.
            if (endDate != null && isPast(endDate)) {
                AlarmStateStore.remove(context, alarmId)
                return
            }

            val title = entry?.title ?: "Hora de tomar un medicamento"
            val body = entry?.body ?: ""

            showFullScreenNotification(context, alarmId, title, body, entry?.patientId)

            // Intenta abrir AlarmActivity directamente.
            launchAlarmActivityDirectly(context, alarmId, title, body, entry?.patientId)

            // A missing entry leaves nothing to reschedule or remove; the default texts above are
            // shown instead.
            if (entry != null) {
                if (entry.repeatDaily) {
                    AlarmScheduler.rescheduleNextOccurrence(context, entry)
                } else {
                    AlarmStateStore.remove(context, alarmId)
                }
            }
        } finally {
            if (wakeLock.isHeld) wakeLock.release()
        }
    }

    private fun isPast(endDateIso: String): Boolean {
        return try {
            // Plain string comparison works because both sides are zero-padded year-month-day, so
            // month "09" sorts before "10" just as the dates do.
            endDateIso < todayIso()
        } catch (_: Exception) {
            false
        }
    }

    private fun todayIso(): String {
        val c = java.util.Calendar.getInstance()
        // Calendar months are zero-based, hence the +1.
        return String.format("%04d-%02d-%02d", c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, c.get(java.util.Calendar.DAY_OF_MONTH))
    }

    private fun showFullScreenNotification(context: Context, alarmId: String, title: String, body: String, patientId: String?) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only on API 26 and later; older versions go straight to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Alarmas de medicamentos",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Avisos de hora de tomar medicamentos"
                enableVibration(true)
                setBypassDnd(true)
            }
            nm.createNotificationChannel(channel)
        }
        // This one per-alarm code serves as both the PendingIntent request code and the
        // notification id. FLAG_UPDATE_CURRENT therefore replaces extras only for this code, and
        // AlarmActivity cancels the notification by the same value.
        val rc = AlarmScheduler.requestCodeFor(alarmId)
        val activityIntent = Intent(context, AlarmActivity::class.java).apply {
            putExtra("alarmId", alarmId)
            putExtra("title", title)
            putExtra("body", body)
            putExtra("patientId", patientId)
            // CLEAR_TOP with SINGLE_TOP lets an already open AlarmActivity receive the new alarm
            // through onNewIntent instead of stacking a second copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            context, rc, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pending, true)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        nm.notify(rc, notification)
    }

    /**
     * Lanza AlarmActivity directamente desde el BroadcastReceiver.
     * Si falla, la notificación full-screen (ya publicada arriba) actúa como recurso.
     */
    private fun launchAlarmActivityDirectly(context: Context, alarmId: String, title: String, body: String, patientId: String?) {
        val intent = Intent(context, AlarmActivity::class.java).apply {
            putExtra("alarmId", alarmId)
            putExtra("title", title)
            putExtra("body", body)
            putExtra("patientId", patientId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) {
            // El arranque directo falló; la notificación full-screen cubre este caso.
        }
    }

    companion object {
        /**
         * The channel and every alarm notification share this one id.
         */
        const val CHANNEL_ID = "medication_alarms"
    }
}
