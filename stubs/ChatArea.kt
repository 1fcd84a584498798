/*
 * Stand-in for the game's server: the chat (chat.php, chat_send.php), who is online (users.php)
 * and the smileys (smiles.php). Messages are kept for the run, each with its id; a private one is
 * seen only by its sender and its addressee. A text "private [Nick] …" goes privately to Nick.
 * Online are the signed-in heroes and the players below, who have no account here.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class ChatArea(s: GameServer) {
    class Msg(val id: Int, val channel: Int, val nick: String, val userId: Int, val to: String?, val text: String,
              val mobile: Boolean = false, val time: Long = System.currentTimeMillis() / 1000)

    class Someone(val id: Int, val nick: String, val level: Int, val clan: String, val area: String,
                  val mobile: Boolean = false, val inFight: Boolean = false)

    private val w = s.world
    val people = listOf(
        Someone(3, "Велимир", 14, "Стражи", "Площадь", mobile = true),
        Someone(4, "Добрава", 7, "", "Лесная опушка"),
        Someone(5, "Ярополк", 20, "Стражи", "Торговая улица", inFight = true),
    )
    val msgs = mutableListOf(
        Msg(1, 1, "Велимир", 3, null, "Всем привет! Кто идёт в лес?", mobile = true),
        Msg(2, 8, "Добрава", 4, null, "Продам целебную траву, недорого"),
        Msg(3, 2, "Велимир", 3, "Ратибор", "Загляни на площадь, есть дело", mobile = true),
    )
    val smiles = listOf(":)" to "/images/smiles/smile.gif", ":(" to "/images/smiles/sad.gif", ":D" to "/images/smiles/laugh.gif")

    init {
        s.route("/api/m/chat.php") { c ->
            val after = c.p("msg_id")?.toIntOrNull() ?: 0
            val nick = c.hero.nick
            val seen = msgs.filter { it.id > after && (it.to == null || nick == it.nick || nick == it.to) }
            json(JSONObject().put("msg_id", msgs.lastOrNull()?.id ?: after).put("messages", JSONArray(seen.map { m ->
                JSONObject().put("id", m.id).put("type", 0).put("channel", m.channel).put("time", m.time)
                    .put("user_id", m.userId).put("nick", m.nick)
                    .put("to", JSONArray(listOfNotNull(m.to).map { JSONObject().put("nick", it) }))
                    .put("private", m.to != null).put("urgent", false).put("html", escape(m.text)).put("rich", m.text)
                    .put("mobile", m.mobile)
            })))
        }
        s.route("/api/m/chat_send.php") { c ->
            val h = c.hero
            val ch = c.p("channel_talk")?.toIntOrNull()
            val prv = PRIVATE.find(c.p("msg_text").orEmpty().trim())
            val to = prv?.groupValues?.get(1)
            val text = (prv?.groupValues?.get(2) ?: c.p("msg_text").orEmpty()).trim()
            when {
                text.isEmpty() -> refuse("Пустое сообщение")
                ch !in TALK -> refuse("В этот канал писать нельзя")
                ch == 4 && w.clanOf(h) == null -> refuse("Вы не состоите в клане")
                to != null && w.hero(to) == null && people.none { it.nick == to } -> refuse("Игрок $to не найден")
                else -> {
                    msgs += Msg((msgs.lastOrNull()?.id ?: 0) + 1, if (to != null) 2 else ch!!, h.nick, h.id, to, text)
                    json(JSONObject().put("ok", true))
                }
            }
        }
        s.route("/api/m/users.php") { c ->
            val me = c.hero
            val heroes = w.sessions.values.map { it.hero }.distinct().map { h ->
                player(h.id, h.nick, h.level, w.clanOf(h)?.title.orEmpty(), h.area, h.inFight, h == me)
            }
            val all = heroes + people.filter { p -> w.hero(p.nick) == null }
                .map { player(it.id, it.nick, it.level, it.clan, it.area, it.inFight, false, it.mobile) }
            val (here, other) = all.partition { it.getString("area") == me.area }
            json(JSONObject().put("users", JSONArray(here)).put("other", JSONArray(other))
                .put("total", all.size).put("area", me.area))
        }
        s.route("/api/m/smiles.php") { _ ->
            json(JSONObject().put("smiles", JSONArray(smiles.map { (t, src) -> JSONObject().put("tag", t).put("src", src) })))
        }
    }

    private fun player(id: Int, nick: String, level: Int, clan: String, area: String, inFight: Boolean,
                       self: Boolean, mobile: Boolean = false) =
        JSONObject().put("id", id).put("nick", nick).put("level", level).put("enemy", false).put("ghost", false)
            .put("in_fight", inFight).put("self", self).put("clan", clan).put("area", area).put("mobile", mobile)

    private fun escape(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /** The channels one can write to: area, clan, trade, party. */
        val TALK = listOf(1, 4, 8, 16)
        val PRIVATE = Regex("^private \\[([^]]+)]\\s*(.*)$", RegexOption.DOT_MATCHES_ALL)
    }
}
