/*
 * Builds the summary card for one fight in a lazy list. The id, type and status come from the
 * parsed fight record, and the title, times and winner come from the raw card JSON.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun LazyItemScope.FightInfoCardItem(cardData: JSONObject, fight: Win.FightInfo) {
    WinCard {
        // Any status containing the substring DEAD marks the fight as a kill and adds the KILL tag
        // to the header.
        val isKill = fight.objStatus.contains("DEAD")
        if (isKill) {
            WinSectionTitle("⚔ Бой: ${fight.fightId}  └─  💀 Убийство", "KILL")
        } else {
            WinSectionTitle("⚔ Бой: ${fight.fightId}")
        }

        cardData.optString("fight_title").takeIf { it.isNotBlank() }?.let { t ->
            WinRow("Название", t, accent = true, wrapValue = true, strong = true)
        }
        if (fight.fightType.isNotBlank()) WinKv("Тип турнира", fight.fightType)
        if (fight.objStatus.isNotBlank()) WinKv("Деятельность", fight.objStatus)

        // When start_time is absent from the JSON, the record's start instant is used instead, as
        // an epoch-millisecond string.
        val startRaw = cardData.optString("start_time").ifBlank { fight.dateStart.toEpochMilli().toString() }
        if (startRaw.isNotBlank()) {
            WinKv("Дата / Время", winFormatFightDate(startRaw))
            val endRaw = cardData.optString("end_time").ifBlank { cardData.optString("time_end") }
            // An end value of "0" counts as no end, so the duration row is left out.
            if (endRaw.isNotBlank() && endRaw != "0") {
                val durSec = winDurationSec(startRaw, endRaw)
                WinKv("Длительность", formatDuration(durSec) + " (" + durSec + " сек)")
            }
        }

        val winTeam = cardData.optInt("win_team")
        if (winTeam > 0) WinKv("Победитель", "Команда $winTeam")
    }
}

/** Миллисекунды эпохи из времени боя, данного в миллисекундах или секундах; null, если это не число. */
private fun fightMs(raw: String): Long? = raw.toLongOrNull()?.let { if (it < 100_000_000_000L) it * 1000 else it }

/** Время боя из миллисекунд (или секунд) эпохи: «дд.ММ.гггг ЧЧ:мм». */
internal fun winFormatFightDate(raw: String): String {
    val ms = fightMs(raw) ?: return raw
    return java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.getDefault()).format(java.util.Date(ms))
}

/** Секунды между началом и концом боя, заданными как winFormatFightDate их читает. */
internal fun winDurationSec(startRaw: String, endRaw: String): Long =
    (((fightMs(endRaw) ?: 0L) - (fightMs(startRaw) ?: 0L)) / 1000).coerceAtLeast(0)

/** «1 ч 2 мин 3 сек» без нулевых старших частей. */
internal fun formatDuration(sec: Long): String {
    val h = sec / 3600; val m = sec % 3600 / 60; val s = sec % 60
    return listOfNotNull(if (h > 0) "$h ч" else null, if (h > 0 || m > 0) "$m мин" else null, "$s сек").joinToString(" ")
}
