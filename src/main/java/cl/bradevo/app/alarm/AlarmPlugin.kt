/*
 * Exposes native alarm scheduling to the JavaScript side through Capacitor methods under the name
 * "MedicationAlarm". Scheduling persists an AlarmEntry in AlarmStateStore before handing it to
 * AlarmScheduler. Cancelling clears both the scheduler and the store, so the stored set is what
 * list reports. The remaining methods report on, or open the settings for, exact alarms and
 * full-screen intents.
 */
package cl.bradevo.app.alarm

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.util.Calendar

/**
 * Puente Capacitor -> alarmas nativas de Android.
 */
@CapacitorPlugin(
    name = "MedicationAlarm",
    permissions = [
        Permission(alias = "notifications", strings = ["android.permission.POST_NOTIFICATIONS"])
    ]
)
class AlarmPlugin : Plugin() {

    @PluginMethod
    fun schedule(call: PluginCall) {
        val id = call.getString("id")
        val atEpochMillis = call.getLong("atEpochMillis")
        if (id == null || atEpochMillis == null) {
            call.reject("Se requieren 'id' y 'atEpochMillis'.")
            return
        }
        // repeatDaily defaults to true when the caller omits it.
        val repeatDaily = call.getBoolean("repeatDaily", true) ?: true
        // Only daily entries keep a local "HH:mm" for rescheduling; one-shot entries store an
        // empty time.
        val entry = AlarmEntry(
            id = id,
            timeHHmm = if (repeatDaily) toHHmm(atEpochMillis) else "",
            title = call.getString("title", "Hora de tomar un medicamento") ?: "",
            body = call.getString("body", "") ?: "",
            patientId = call.getString("patientId", "") ?: "",
            endDateIso = call.getString("endDateIso"),
            repeatDaily = repeatDaily
        )
        // The entry is stored before the alarm is scheduled, so it already exists when the
        // receiver reads it on firing.
        AlarmStateStore.put(context, entry)
        AlarmScheduler.scheduleAlarmClock(context, entry, atEpochMillis)
        call.resolve()
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        val id = call.getString("id") ?: run {
            call.reject("Se requiere 'id'.")
            return
        }
        // Cancels the scheduled alarm first, then drops the stored entry; an unknown id still
        // resolves.
        AlarmScheduler.cancel(context, id)
        AlarmStateStore.remove(context, id)
        call.resolve()
    }

    @PluginMethod
    fun cancelAll(call: PluginCall) {
        val patientId = call.getString("patientId")
        // With a patientId, only that patient's entries are removed, and their ids come from
        // removeByPatient. Without one, every stored entry is removed. Either way, the collected
        // ids are then cancelled in the scheduler.
        val ids = if (patientId != null) {
            AlarmStateStore.removeByPatient(context, patientId)
        } else {
            val all = AlarmStateStore.getAll(context).map { it.id }
            all.forEach { AlarmStateStore.remove(context, it) }
            all
        }
        ids.forEach { AlarmScheduler.cancel(context, it) }
        call.resolve()
    }

    @PluginMethod
    fun list(call: PluginCall) {
        val arr = JSArray()
        // Each stored entry becomes an object with the same field names as AlarmEntry.
        AlarmStateStore.getAll(context).forEach { e ->
            val o = JSObject()
            o.put("id", e.id)
            o.put("timeHHmm", e.timeHHmm)
            o.put("title", e.title)
            o.put("body", e.body)
            o.put("patientId", e.patientId)
            o.put("endDateIso", e.endDateIso)
            o.put("repeatDaily", e.repeatDaily)
            arr.put(o)
        }
        val res = JSObject()
        res.put("alarms", arr)
        call.resolve(res)
    }

    @PluginMethod
    fun canScheduleExactAlarms(call: PluginCall) {
        val res = JSObject()
        res.put("value", AlarmPermissions.canScheduleExactAlarms(context))
        call.resolve(res)
    }

    @PluginMethod
    fun canUseFullScreenIntent(call: PluginCall) {
        val res = JSObject()
        res.put("value", AlarmPermissions.canUseFullScreenIntent(context))
        call.resolve(res)
    }

    @PluginMethod
    fun requestFullScreenIntentPermission(call: PluginCall) {
        // When no settings intent is built, nothing opens. The call resolves at once and does not
        // wait for the user's choice.
        AlarmPermissions.buildFullScreenIntentSettingsIntent(context)?.let { activity.startActivity(it) }
        call.resolve()
    }

    @PluginMethod
    fun requestExactAlarmPermission(call: PluginCall) {
        AlarmPermissions.buildExactAlarmSettingsIntent(context)?.let { activity.startActivity(it) }
        call.resolve()
    }

    private fun toHHmm(epochMillis: Long): String {
        // Uses the device's default time zone, e.g. an instant at local 8:05 gives "08:05".
        val c = Calendar.getInstance().apply { timeInMillis = epochMillis }
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }
}
