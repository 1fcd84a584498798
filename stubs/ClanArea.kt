/*
 * Stand-in for the game's server: clans (/api/m/clan.php). A clan has a leader, its members, a
 * treasury, news that only its leader may rewrite, a law and a description. clan_id 0 is the
 * hero's own clan; a member other than the leader may leave it.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class Clan(val id: Int, val title: String, val leader: Hero, val members: MutableList<Hero>, val money: Double,
           var news: String, val law: String, val descr: String)

class ClanArea(s: GameServer) {
    private val w = s.world
    private val vseslav = Hero(3, "Всеслав", 15, 420, 420, 150, 150, 800.0)
    val clans = listOf(
        Clan(1, "Стражи Севера", w.accounts[0].hero, mutableListOf(w.accounts[0].hero, w.accounts[1].hero), 250.75,
            "Сбор у городских ворот в субботу.", "Помогай соклановцам в бою и не бросай их.", "Старейший клан города."),
        Clan(2, "Вольные клинки", vseslav, mutableListOf(vseslav), 90.0, "", "Каждый сам за себя.", "Наёмники с юга."),
    )

    init {
        s.route("/api/m/clan.php") { c ->
            val h = c.hero
            val id = c.p("clan_id")?.toIntOrNull() ?: 0
            fun find() = clans.firstOrNull { if (id == 0) h in it.members else it.id == id }
            val clan = find()
            val msg = when (c.p("action")) {
                null -> null
                "leave" -> when {
                    clan == null || h !in clan.members -> return@route refuse("Вы не состоите в этом клане")
                    clan.leader == h -> return@route refuse("Глава не может покинуть клан")
                    else -> { clan.members -= h; "Вы покинули клан «${clan.title}»" }
                }
                "save_news" -> {
                    if (clan?.leader != h) return@route refuse("Новости пишет только глава клана")
                    clan.news = c.p("news").orEmpty(); "Новости сохранены"
                }
                else -> return@route refuse("Неизвестное действие")
            }
            json(reply(h, find()).put("success", msg))
        }
    }

    private fun reply(h: Hero, clan: Clan?) = JSONObject().put("ok", true).put("in_clan", clan != null)
        .put("is_mine", clan != null && h in clan.members).put("is_leader", clan?.leader == h)
        .put("members", JSONArray(clan?.members.orEmpty().map { JSONObject().put("id", it.id).put("nick", it.nick).put("level", it.level) }))
        .put("clan", clan?.let {
            JSONObject().put("id", it.id).put("title", it.title).put("img", "/images/clans/${it.id}.png").put("leader", it.leader.nick)
                .put("money", money(it.money)).put("news", it.news).put("law", it.law).put("descr", it.descr)
        })
}

/** An amount of money as the app reads it (an MPart): gold, silver and bronze coins. */
fun money(amount: Double): JSONObject {
    val coins = Math.round(amount * 100)
    return JSONObject().put("type", "money").put("amount", amount)
        .put("coins", JSONArray(listOf(coins / 10000, coins / 100 % 100, coins % 100)))
}
