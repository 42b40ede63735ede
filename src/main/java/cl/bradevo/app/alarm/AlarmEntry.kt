package cl.bradevo.app.alarm

/** Persistencia de una alarma programada (una receta recurrente o one-shot). */
data class AlarmEntry(
    val id: String,
    val timeHHmm: String,     // hora local del día, formato "HH:mm" (para reprogramar diario)
    val title: String,
    val body: String,
    val patientId: String,
    val endDateIso: String?,  // "yyyy-MM-dd": no disparar después de este día
    val repeatDaily: Boolean  // true = repetición diaria; false = una vez
)
