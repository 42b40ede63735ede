package cl.bradevo.app.alarm

import android.Manifest
import android.app.AlarmManager
import android.os.Looper
import android.provider.Settings
import cl.bradevo.app.MainActivity
import com.getcapacitor.MessageHandler
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper

/** Llama a MedicationAlarm como la capa web; devuelve lo que recibe window.Capacitor.fromNative. */
fun callPlugin(activity: MainActivity, method: String, options: String = "{}"): JSONObject {
    val webView = shadowOf(activity.bridge.webView)
    (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
        """{"callbackId":"1","pluginId":"MedicationAlarm","methodName":"$method","options":$options}"""
    )
    ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    shadowOf(Looper.getMainLooper()).idle()
    return JSONObject(webView.lastEvaluatedJavascript.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
}

@RunWith(RobolectricTestRunner::class)
class AlarmPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val alarmManager = shadowOf(activity.getSystemService(AlarmManager::class.java))
    private val at = 1_900_000_000_000L

    private fun call(method: String, options: String = "{}") = callPlugin(activity, method, options)
    private fun data(method: String) = call(method).getJSONObject("data")
    private fun error(method: String, options: String = "{}") = call(method, options).getJSONObject("error").getString("message")

    private fun listed() = data("list").getJSONArray("alarms").let { a ->
        (0 until a.length()).associate { a.getJSONObject(it).let { o -> o.getString("id") to o } }
    }
    private fun alarmIds() = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("alarmId") }.toSet()

    private fun schedule(id: String, patientId: String, extra: String = "") =
        call("schedule", """{"id":"$id","atEpochMillis":$at,"title":"T","body":"B","patientId":"$patientId"$extra}""")

    @Test
    fun scheduleStoresAndSetsAlarmClock_listReturnsFields_missingArgumentsRejected() {
        schedule("a", "p1")
        schedule("b", "p2", ""","endDateIso":"2030-01-31","repeatDaily":false""")
        val a = listed().getValue("a")
        val b = listed().getValue("b")
        val hhmm = SimpleDateFormat("HH:mm").format(Date(at))
        assertEquals(listOf(hhmm, "T", "B", "p1", false, true), listOf(a["timeHHmm"], a["title"], a["body"], a["patientId"], a.has("endDateIso"), a["repeatDaily"]))
        assertEquals(listOf("", "p2", "2030-01-31", false), listOf(b["timeHHmm"], b["patientId"], b["endDateIso"], b["repeatDaily"]))

        assertEquals(listOf(at, at), alarmManager.scheduledAlarms.map { it.triggerAtMs })
        assertEquals("cl.bradevo.app.ALARM_TRIGGER", shadowOf(alarmManager.scheduledAlarms[0].operation).savedIntent.action)
        assertEquals(setOf("a", "b"), alarmIds())

        assertEquals("Se requieren 'id' y 'atEpochMillis'.", error("schedule", """{"id":"c"}"""))
        assertEquals(setOf("a", "b"), listed().keys)
    }

    @Test
    fun cancelRemovesAlarmAndEntry_withoutIdRejected() {
        schedule("a", "p1")
        schedule("b", "p1")
        call("cancel", """{"id":"a"}""")
        assertEquals(setOf("b"), listed().keys)
        assertEquals(setOf("b"), alarmIds())
        assertEquals("Se requiere 'id'.", error("cancel"))
    }

    @Test
    fun cancelAllByPatientOrAll() {
        schedule("a", "p1")
        schedule("b", "p1")
        schedule("c", "p2")
        call("cancelAll", """{"patientId":"p1"}""")
        assertEquals(setOf("c"), listed().keys)
        assertEquals(setOf("c"), alarmIds())
        call("cancelAll")
        assertEquals(emptySet<String>(), listed().keys + alarmIds())
    }

    @Test
    fun exactAlarmAndFullScreenPermissionsFollowSystemAndOpenTheirSettings() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(false, data("canScheduleExactAlarms")["value"])
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals(true, data("canScheduleExactAlarms")["value"])
        assertEquals(false, data("canUseFullScreenIntent")["value"])
        for ((method, action) in listOf(
            "requestExactAlarmPermission" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            "requestFullScreenIntentPermission" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
        )) {
            call(method)
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(action, "package:cl.bradevo.app"), listOf(settings.action, settings.dataString))
        }
    }

    @Test
    fun checkPermissionsReportsNotificationsPermission() {
        assertEquals("prompt", data("checkPermissions")["notifications"])
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("granted", data("checkPermissions")["notifications"])
    }
}
