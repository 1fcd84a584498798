/*
 * Stand-in for the game's server: parties. /api/m/party.php gives the hero's party (members,
 * leader, loot rule, the flag that hides attack messages), /party.php?mode=…&action=… changes it
 * as the app's party window sends it (create, invite, change_leader, kick, save_settings, disband,
 * leave; create, disband and leave carry the code the roster came with), /api/m/party_finder.php
 * lists the parties with free places, and /api/m/party_loot.php?action=give|delete is the leader's
 * undivided loot. An invite adds the player at once: a hero with an account, or one of the players
 * below, who have none. A thing given to a hero goes to that hero's bag.
 */
package ru.bradatro.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class PartyArea(s: GameServer) {
    class Member(val id: Int, val nick: String, val level: Int, val online: Boolean = true)

    class Party(var leader: String, val max: Int, val type: String, val note: String = "") {
        val members = mutableListOf<Member>()
        var lootRules = 1
        var flags = 0
        val loot = mutableListOf<Item>()
    }

    private val w = s.world
    val players = listOf(Member(3, "Велимир", 14), Member(4, "Добрава", 7), Member(5, "Ярополк", 20),
        Member(6, "Звенислава", 11, online = false))
    val parties = mutableListOf(
        Party("Велимир", 5, "Охота", "Идём на волков к опушке").apply { members += listOf(players[0], players[2]) },
        Party("Мирослава", 5, "Охота", "Ищем лекаря").apply {
            members += member(w.accounts[1].hero); lootRules = 3
            loot += listOf(w.item(711, "Шкура волка", cnt = 3, group = 4, level = 5), w.item(712, "Клык кабана", group = 4, level = 6))
        },
    )

    private fun member(h: Hero) = Member(h.id, h.nick, h.level)
    fun partyOf(nick: String) = parties.firstOrNull { p -> p.members.any { it.nick == nick } }
    /** The code the roster carries and create, disband and leave send back. */
    private fun code(h: Hero) = "pc${h.id}"
    private fun online(m: Member) = if (players.any { it.id == m.id }) m.online else w.sessions.values.any { it.hero.id == m.id }
    private fun ok() = json(JSONObject().put("ok", true))

    init {
        s.route("/api/m/party.php") { c ->
            val h = c.hero
            val p = partyOf(h.nick)
            json(JSONObject().put("code", code(h)).put("can10", h.level >= 10).put("in_party", p != null)
                .put("leader", p?.leader == h.nick).put("dungeon", false).put("max", p?.max ?: 5)
                .put("loot_rules_id", p?.lootRules ?: 1).put("nochat", (p?.flags ?: 0) and 2 != 0)
                .put("members", JSONArray(p?.members.orEmpty().map { m ->
                    JSONObject().put("id", m.id).put("nick", m.nick).put("level", m.level).put("leader", m.nick == p!!.leader)
                        .put("self", m.nick == h.nick).put("in_fight", w.hero(m.nick)?.inFight ?: false)
                }))
                .put("loot_types", JSONArray(LOOT.map { (id, t) -> JSONObject().put("id", id).put("title", t) })))
        }
        s.route("/party.php") { c ->
            val h = c.account?.hero ?: return@route json(JSONObject().put("error", "Нужно войти в игру"), 401)
            val p = partyOf(h.nick)
            val act = "${c.p("mode")}/${c.p("action")}"
            val nick = c.p("nick").orEmpty().trim()
            val m = p?.members?.firstOrNull { it.nick.equals(nick, true) }
            when {
                act in CODED && c.p("code") != code(h) -> refuse("Страница устарела, откройте группу заново")
                act == "members/create" -> when {
                    p != null -> refuse("Вы уже в группе")
                    c.p("for_inst") == "1" && h.level < 10 -> refuse("Группу на 10 воинов можно собрать с 10 уровня")
                    else -> ok().also {
                        val inst = c.p("for_inst") == "1"
                        parties += Party(h.nick, if (inst) 10 else 5, if (inst) "Подземелье" else "Охота").apply { members += member(h) }
                    }
                }
                p == null -> refuse("Вы не в группе")
                act == "settings/leave" -> if (p.leader == h.nick) refuse("Лидер не может покинуть группу")
                    else ok().also { p.members.removeAll { it.nick == h.nick } }
                p.leader != h.nick -> refuse("Это может только лидер группы")
                act == "members/invite" -> invite(p, nick)
                act == "members/change_leader" -> if (m == null) refuse("$nick не в группе") else ok().also { p.leader = m.nick }
                act == "members/kick" -> if (m == null || m.nick == h.nick) refuse("$nick не в группе") else ok().also { p.members -= m }
                act == "settings/save_settings" -> {
                    val rule = c.p("loot_rules_id")?.toIntOrNull()
                    if (LOOT.none { it.first == rule }) refuse("Нет такого правила")
                    else ok().also { p.lootRules = rule!!; p.flags = c.p("flags")?.toIntOrNull() ?: 0 }
                }
                act == "settings/disband" -> ok().also { parties -= p }
                else -> refuse("Неизвестное действие")
            }
        }
        s.route("/api/m/party_finder.php") { _ ->
            json(JSONObject().put("parties", JSONArray(parties.filter { it.members.size < it.max }.map { p ->
                val l = p.members.first { it.nick == p.leader }
                JSONObject().put("nick", l.nick).put("online", online(l)).put("level", l.level).put("type", p.type)
                    .put("note", p.note).put("members", p.members.size).put("max", p.max)
            })))
        }
        s.route("/api/m/party_loot.php") { c ->
            val h = c.hero
            val p = partyOf(h.nick)
            val item = p?.loot?.firstOrNull { it.id == c.p("item_id")?.toIntOrNull() }
            when {
                p == null -> refuse("Вы не в группе")
                p.leader != h.nick -> refuse("Раздавать вещи может только лидер группы")
                c.p("action") == null -> loot(p, null)
                item == null -> refuse("Этой вещи уже нет")
                c.p("action") == "delete" -> { p.loot -= item; loot(p, "${item.title}: выброшено") }
                c.p("action") == "give" -> {
                    val to = p.members.firstOrNull { it.id == c.p("user_id")?.toIntOrNull() }
                    val cnt = c.p("cnt")?.toIntOrNull() ?: 0
                    when {
                        to == null -> refuse("Этого игрока нет в группе")
                        cnt !in 1..item.cnt -> refuse("Неверное количество")
                        else -> {
                            item.cnt -= cnt
                            if (item.cnt == 0) p.loot -= item
                            w.hero(to.nick)?.bag?.add(w.item(item.artikulId, item.title, cnt, item.group, item.slot, item.quality,
                                item.price, item.dur, item.level))
                            loot(p, "${item.title} ×$cnt передано: ${to.nick}")
                        }
                    }
                }
                else -> refuse("Неизвестное действие")
            }
        }
    }

    /** The loot list with the members to give to, and the notice of what was done. */
    private fun loot(p: Party, done: String?): MockResponse = json(JSONObject().put("ok", true).put("success", done)
        .put("items", JSONArray(p.loot.map { JSONObject().put("id", it.id).put("title", it.title).put("img", it.img)
            .put("level", it.level).put("n", it.cnt) }))
        .put("members", JSONArray(p.members.map { JSONObject().put("id", it.id).put("nick", it.nick).put("level", it.level) })))

    private fun invite(p: Party, nick: String): MockResponse {
        val who = w.hero(nick)?.let { member(it) } ?: players.firstOrNull { it.nick.equals(nick, true) }
        return when {
            who == null -> refuse("Игрок $nick не найден")
            partyOf(who.nick) != null -> refuse("${who.nick} уже в группе")
            p.members.size >= p.max -> refuse("В группе нет свободных мест")
            else -> ok().also { p.members += who }
        }
    }

    companion object {
        val LOOT = listOf(1 to "Каждый себе", 2 to "По очереди", 3 to "Раздаёт лидер")
        val CODED = listOf("members/create", "settings/disband", "settings/leave")
    }
}
