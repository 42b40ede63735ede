/*
 * Shows a full-screen alarm over the lock screen, filling its title and body from the launching
 * intent or, failing that, from the entry AlarmStateStore holds for the alarm id. Sound starts
 * when the screen is created and is stopped on dismiss, snooze and destroy. Dismiss cancels the
 * alarm's notification and closes the screen, while snooze first stores and schedules a one-shot
 * copy ten minutes ahead. A new alarm arriving while the screen is open replaces the shown text
 * and the id that later actions use.
 */
package cl.bradevo.app.alarm

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import cl.bradevo.app.R

class AlarmActivity : AppCompatActivity() {

    /**
     * Null when the intent carried no id; snooze then schedules nothing and no notification is
     * cancelled.
     */
    private var alarmId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        setContentView(R.layout.activity_alarm)

        alarmId = intent.getStringExtra("alarmId")
        val stored = alarmId?.let { AlarmStateStore.get(this, it) }
        // Text comes from the intent extra first, then the stored entry, then a fixed default.
        val title = intent.getStringExtra("title") ?: stored?.title ?: "Hora de tomar un medicamento"
        val body = intent.getStringExtra("body") ?: stored?.body ?: ""

        findViewById<TextView>(R.id.alarmTitle).text = title
        findViewById<TextView>(R.id.alarmBody).text = body
        findViewById<Button>(R.id.dismissButton).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.snoozeButton).setOnClickListener { snooze() }

        AlarmSoundPlayer.start(this)
    }

    /** Llega otra alarma con la pantalla abierta: mostrar la nueva. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity's intent makes snooze read the new alarm's extras instead of the
        // first alarm's.
        setIntent(intent)
        alarmId = intent.getStringExtra("alarmId")
        val stored = alarmId?.let { AlarmStateStore.get(this, it) }
        findViewById<TextView>(R.id.alarmTitle).text = intent.getStringExtra("title") ?: stored?.title ?: "Hora de tomar un medicamento"
        findViewById<TextView>(R.id.alarmBody).text = intent.getStringExtra("body") ?: stored?.body ?: ""
    }

    private fun showOverLockScreen() {
        // On API 27 and later the activity methods take the place of the deprecated window flags
        // used below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Applied on every version, so the screen stays on while the alarm is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            km.requestDismissKeyguard(this, null)
        }
    }

    private fun dismiss() {
        AlarmSoundPlayer.stop(this)
        cancelNotification()
        finish()
    }

    /** Posterga la alarma 10 minutos. */
    private fun snooze() {
        AlarmSoundPlayer.stop(this)
        val id = alarmId
        if (id != null) {
            val stored = AlarmStateStore.get(this, id)
            // Snoozing a snoozed alarm extends the id again, e.g. "a1" gives "a1-snooze" and then
            // "a1-snooze-snooze".
            val snoozeId = "$id-snooze"
            // This is a one-shot entry with an empty time. Here the stored fields take precedence
            // over the intent extras, which is the reverse of the display order.
            val entry = AlarmEntry(
                id = snoozeId,
                timeHHmm = "",
                title = stored?.title ?: intent.getStringExtra("title") ?: "Recordatorio pospuesto",
                body = stored?.body ?: intent.getStringExtra("body") ?: "",
                patientId = stored?.patientId ?: intent.getStringExtra("patientId") ?: "",
                endDateIso = null,
                repeatDaily = false
            )
            AlarmStateStore.put(this, entry)
            // 10 × 60 × 1000 = 600,000 ms after the current time.
            AlarmScheduler.scheduleAlarmClock(this, entry, System.currentTimeMillis() + 10L * 60L * 1000L)
        }
        cancelNotification()
        finish()
    }

    private fun cancelNotification() {
        // Uses the same code the receiver passed as the notification id, so the posted alarm
        // notification is removed.
        alarmId?.let { id ->
            NotificationManagerCompat.from(this).cancel(AlarmScheduler.requestCodeFor(id))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also stops the sound when the activity is destroyed without a button press.
        AlarmSoundPlayer.stop(this)
    }
}
