/*
 * Short sound effects: the private-message ping (res/raw/pm), loaded once into a SoundPool.
 */
package ru.bradatro.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

object Sfx {
    private var pool: SoundPool? = null
    private var pm = 0

    fun init(ctx: Context) {
        if (pool != null) return
        pool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build()
        ).build().also { pm = it.load(ctx.applicationContext, R.raw.pm, 1) }
    }

    /** Ping for a new private message. */
    fun pm() { pool?.play(pm, 1f, 1f, 1, 0, 1f) }
}
