package cl.bradevo.app.alarm

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.widget.TextView
import cl.bradevo.app.MainActivity
import cl.bradevo.app.R
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlarmReceiverTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = activity.application
    private val alarmManager = shadowOf(activity.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
    private val players = mutableListOf<MediaPlayer>()

    // Hace un minuto, al minuto exacto: la alarma ya venció.
    private val at = Calendar.getInstance().apply { add(Calendar.MINUTE, -1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    private fun scheduleAndFire(id: String, options: String = "") {
        callPlugin(activity, "schedule", """{"id":"$id","atEpochMillis":$at,"title":"Losartán","body":"50 mg"$options}""")
        alarmManager.nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Dispara a1 y abre su pantalla sobre el bloqueo, con el tono de alarma del dispositivo disponible. */
    private fun openFiredScreen(options: String = ""): ActivityController<AlarmActivity> {
        scheduleAndFire("a1", options)
        val tone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(tone, ShadowMediaPlayer.MediaInfo(60_000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun AlarmActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun dailyAlarmNotifiesOpensAlarmScreenAndIsSetForTomorrow() {
        scheduleAndFire("a1")
        val posted = notifications.getNotification(AlarmScheduler.requestCodeFor("a1"))
        assertEquals("Losartán", shadowOf(posted).contentTitle)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, screen.component?.className)
        assertEquals(listOf("a1", "Losartán", "50 mg"), listOf("alarmId", "title", "body").map { screen.getStringExtra(it) })
        assertEquals(listOf(at + 24 * 60 * 60 * 1000L), alarmManager.scheduledAlarms.map { it.triggerAtMs })
    }

    @Test
    fun oneShotAlarmIsForgottenAfterFiring_expiredAlarmPostsNothing() {
        scheduleAndFire("a1", ""","repeatDaily":false""")
        assertEquals(1, notifications.size())
        assertNull(AlarmStateStore.get(app, "a1"))
        assertEquals(0, alarmManager.scheduledAlarms.size)

        scheduleAndFire("a2", ""","endDateIso":"2000-01-01"""")
        assertEquals(1, notifications.size())
        assertNull(AlarmStateStore.get(app, "a2"))
    }

    @Test
    fun alarmScreenShowsAlarmRingsInLoopAndTakesTheNextAlarm() {
        val controller = openFiredScreen()
        val screen = controller.get()
        assertEquals(listOf("Losartán", "50 mg"), listOf(screen.text(R.id.alarmTitle), screen.text(R.id.alarmBody)))
        val player = players.single()
        assertTrue(player.isPlaying && player.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)

        // Otra alarma con la pantalla abierta: título guardado; descartar cierra esa.
        callPlugin(activity, "schedule", """{"id":"a2","atEpochMillis":$at,"title":"Aspirina"}""")
        controller.newIntent(Intent(app, AlarmActivity::class.java).putExtra("alarmId", "a2"))
        assertEquals("Aspirina", screen.text(R.id.alarmTitle))
        screen.findViewById<TextView>(R.id.dismissButton).performClick()
        assertEquals(1, notifications.size())
    }

    @Test
    fun dismissStopsToneCancelsNotificationAndCloses() {
        val screen = openFiredScreen().get()
        screen.findViewById<TextView>(R.id.dismissButton).performClick()
        assertEquals(State.END, shadowOf(players.single()).state)
        assertEquals(0, notifications.size())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun snoozeOfFiredOneShotKeepsItsDataAndSetsItTenMinutesAhead() {
        val screen = openFiredScreen(""","patientId":"p1","repeatDaily":false""").get()
        val before = System.currentTimeMillis()
        screen.findViewById<TextView>(R.id.snoozeButton).performClick()
        val after = System.currentTimeMillis()
        assertEquals(State.END, shadowOf(players.single()).state)
        assertTrue(screen.isFinishing)
        assertEquals(listOf("Losartán", "50 mg", "p1", false), AlarmStateStore.get(app, "a1-snooze")!!.let { listOf(it.title, it.body, it.patientId, it.repeatDaily) })
        val snoozed = alarmManager.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("alarmId") == "a1-snooze" }
        assertTrue(snoozed.triggerAtMs - 10 * 60 * 1000L in before..after)
    }
}
