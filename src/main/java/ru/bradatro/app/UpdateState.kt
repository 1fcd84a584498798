/*
 * Keeps update status in Compose snapshot state, so UI reading these properties recomposes when
 * they change. checkNow fetches the manifest and publishes it only when its code exceeds 89; a
 * manual check also sets lastResult and clears dismissedCode.
 */
package ru.bradatro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Общее состояние обновлений.
 */
object UpdateState {
    var available by mutableStateOf<UpdateInfo?>(null)
    var dismissedCode by mutableIntStateOf(0)
    var progress by mutableStateOf<Float?>(null)
    var error by mutableStateOf<String?>(null)
    var checking by mutableStateOf(false)
    var lastResult by mutableStateOf<String?>(null) // итог последней ручной проверки
    /** Идёт ли бой. */
    var inFight by mutableStateOf(false)

    suspend fun checkNow(manual: Boolean = false) {
        checking = true
        // Показываем только версию с кодом новее 89
        val info = Updater.manifest()
        checking = false
        // A null manifest, or code 89 or lower, clears available; code 90 is shown.
        val shown = info != null && info.code > BuildConfig.VERSION_CODE
        available = if (shown) info else null
        if (manual) {
            lastResult = when {
                !shown -> "У вас последняя версия (1.1.9-test)"
                else -> null
            }
            if (shown) dismissedCode = 0
        }
    }
}
