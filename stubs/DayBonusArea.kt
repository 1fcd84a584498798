/*
 * Stand-in for the game's server: the daily bonus (/api/m/daybonus.php). A week of days, each
 * with money and one reward; the days before the hero's current day of the run are received.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class DayBonusArea(s: GameServer) {
    /** The day of the week's run each hero is on, by hero id (1 when absent). */
    private val today = hashMapOf(1 to 3)
    /** Each day's reward: artikul, title and count; the week's last is of a higher quality. */
    private val rewards = listOf(
        Triple(601, "Зелье лечения", 2), Triple(701, "Целебная трава", 5), Triple(602, "Свиток телепорта", 1),
        Triple(702, "Железная руда", 5), Triple(601, "Зелье лечения", 5), Triple(602, "Свиток телепорта", 2),
        Triple(504, "Кольцо ловкости", 1),
    )

    init {
        s.route("/api/m/daybonus.php") { c ->
            val now = today[c.hero.id] ?: 1
            json(JSONObject().put("ok", true).put("days", JSONArray(rewards.mapIndexed { i, (artikul, title, cnt) ->
                val day = i + 1
                JSONObject().put("day", day).put("current", day == now).put("received", day < now).put("money", money(day * 5.0))
                    .put("rewards", JSONArray().put(JSONObject().put("artikul_id", artikul).put("title", title).put("cnt", cnt)
                        .put("img", "/images/items/$artikul.png").put("color", Item.QUALITY_COLORS[if (day == 7) 4 else 1])))
            })))
        }
    }
}
