/*
 * Stand-in for the game's server: the game's events (/api/m/events.php). An event runs between its
 * start and end (counted from the server's start); before it starts the list says how long is
 * left. Each hero may track events and hide them; both marks are kept per hero.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class GameEvent(val id: Int, val title: String, val quality: Int, val startsAt: Long, val endsAt: Long,
                val stage: String, val stageDesc: String, val desc: String)

class EventsArea(s: GameServer) {
    private val t0 = System.currentTimeMillis()
    private val hour = 3_600_000L
    private val events = listOf(
        GameEvent(9001, "Нашествие волков", 3, t0 - hour, t0 + 2 * hour, "Стая у опушки",
            "Волки вышли к Лесной опушке: отгоните их.", "Каждую осень волки подходят к городу."),
        GameEvent(9002, "Осенняя ярмарка", 4, t0 + 26 * hour + 15 * 60_000, t0 + 50 * hour, "", "",
            "Торговцы со всех земель съезжаются на Торговую улицу."),
    )
    /** The events each hero tracks and hides, by hero id. */
    private val tracked = HashMap<Int, MutableSet<Int>>()
    private val muted = HashMap<Int, MutableSet<Int>>()

    init {
        s.route("/api/m/events.php") { c ->
            val h = c.hero
            val marks = tracked.getOrPut(h.id) { mutableSetOf() }
            val hidden = muted.getOrPut(h.id) { mutableSetOf() }
            val action = c.p("action")
            val msg = if (action == null) null else {
                val e = events.firstOrNull { it.id == c.p("artikul_id")?.toIntOrNull() } ?: return@route refuse("Событие не найдено")
                when (action) {
                    "track" -> { marks += e.id; "Вы следите за событием «${e.title}»" }
                    "untrack" -> { marks -= e.id; "Вы больше не следите за событием «${e.title}»" }
                    "hide" -> { hidden += e.id; "Событие «${e.title}» скрыто" }
                    "show" -> { hidden -= e.id; "Событие «${e.title}» снова видно" }
                    else -> return@route refuse("Неизвестное действие")
                }
            }
            val now = System.currentTimeMillis()
            json(JSONObject().put("ok", true).put("success", msg).put("events", JSONArray(events.filter { now < it.endsAt }.map { e ->
                JSONObject().put("artikul_id", e.id).put("title", e.title).put("color", Item.QUALITY_COLORS[e.quality])
                    .put("active", now >= e.startsAt).put("start_in", if (now < e.startsAt) left(e.startsAt - now) else "")
                    .put("stage", e.stage).put("stage_desc", e.stageDesc).put("desc", e.desc)
                    .put("tracked", e.id in marks).put("muted", e.id in hidden)
            })))
        }
    }

    /** "1 д 2 ч 15 мин" */
    private fun left(ms: Long): String {
        val min = ms / 60_000
        return listOfNotNull((min / 1440).takeIf { it > 0 }?.let { "$it д" }, (min / 60 % 24).takeIf { it > 0 }?.let { "$it ч" },
            "${min % 60} мин").joinToString(" ")
    }
}
