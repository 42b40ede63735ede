package cl.bradevo.app.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/** Hace sonar en bucle el tono de alarma del dispositivo mientras AlarmActivity está abierta. */
object AlarmSoundPlayer {
    private var player: MediaPlayer? = null

    fun start(context: Context) {
        stop(context)
        player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build()
            )
            setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            isLooping = true
            prepare()
            start()
        }
    }

    fun stop(context: Context) {
        player?.run {
            stop()
            release()
        }
        player = null
    }
}
