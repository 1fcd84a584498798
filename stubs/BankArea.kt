/*
 * Stand-in for the game's server: the bank. Each hero has one bank cell; putting moves things from
 * the bag (World's Hero.bag) into the cell and taking moves them back. Every answer carries the
 * whole bank: the cell's items and the bag's items that are not worn.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class BankArea(s: GameServer) {
    private val w = s.world
    /** The bank cell of each hero, by hero id. */
    val cells = HashMap<Int, MutableList<Item>>()
    fun cell(h: Hero) = cells.getOrPut(h.id) { mutableListOf(w.item(801, "Старинный амулет", slot = "NECK", quality = 3, level = 7)) }

    init {
        s.route("/api/m/bank.php") { c ->
            val h = c.hero
            if (c.method != "POST") return@route json(bank(h))
            val take = when (c.p("action")) { "take" -> true; "put" -> false; else -> return@route refuse("Неизвестное действие") }
            val from = if (take) cell(h) else h.bag
            val it = from.firstOrNull { i -> i.id == c.p("artifact_id")?.toIntOrNull() && i.worn == null }
                ?: return@route refuse(if (take) "Этого предмета нет в ячейке" else "Этого предмета нет в рюкзаке")
            val cnt = c.p("cnt")?.toIntOrNull() ?: it.cnt
            if (cnt !in 1..it.cnt) return@route refuse("Неверное количество")
            // A part of a stack goes over as a new thing; the whole stack goes over as it is.
            val moved = if (cnt == it.cnt) it.also { from.remove(it) }
                else w.item(it.artikulId, it.title, cnt, it.group, it.slot, it.quality, it.price, it.dur, it.level, it.formUrl).also { _ -> it.cnt -= cnt }
            (if (take) h.bag else cell(h)) += moved
            json(bank(h).put("success", if (take) "«${it.title}» забран из ячейки" else "«${it.title}» положен в ячейку"))
        }
    }

    private fun bank(h: Hero) = JSONObject().put("ok", true)
        .put("items", items(cell(h))).put("bag", items(h.bag.filter { it.worn == null }))

    private fun items(l: List<Item>) = JSONArray(l.map {
        JSONObject().put("id", it.id).put("artikul_id", it.artikulId).put("img", it.img).put("color", it.color)
            .put("title", it.title).put("cnt", it.cnt)
    })
}
