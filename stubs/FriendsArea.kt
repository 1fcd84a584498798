/*
 * Stand-in for the game's server: friends and gifts (/api/m/friends.php). Each player (a hero with
 * an account here, or one of the players below who have none) has a friend list, where a friend
 * may be marked top and carry a note, and a black list; who added the hero is read from the others'
 * friend lists. mode=friend|opponent|is_friend|gift gives that list (the gift tab lists the
 * friends), and an action (in the query or the form: add, remove, toggle_top, note, send_gift,
 * give_gift) changes it and answers with the same list and a "success" text. A gift sent goes
 * among the addressee's gifts (World.gifts) and waits among their pending ones until give_gift
 * puts it into the bag. "Today" is the run.
 */
package ru.bradatro.stub

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class FriendsArea(s: GameServer) {
    class Player(val id: Int, val nick: String, val level: Int, val area: String, val online: Boolean, val inFight: Boolean = false)
    class Friend(val id: Int, var top: Boolean = false, var note: String = "")
    class Gift(val id: Int, val artikulId: Int, val title: String, val quality: Int, val level: Int = 1)

    private val w = s.world
    /** Players without an account here: the chat's three and one who is away. */
    val others = listOf(
        Player(3, "Велимир", 14, "Площадь", true), Player(4, "Добрава", 7, "Лесная опушка", true),
        Player(5, "Ярополк", 20, "Торговая улица", true, inFight = true), Player(6, "Светозар", 11, "", false),
    )
    /** By player id: the friend list, the black list, the gifts not yet taken, whom a gift went to today. */
    val friends = HashMap<Int, MutableList<Friend>>()
    val opponents = HashMap<Int, MutableList<Int>>()
    val pending = HashMap<Int, MutableList<Item>>()
    val sentTo = HashMap<Int, MutableSet<Int>>()
    val catalogue = listOf(Gift(1, 901, "Роза", 2), Gift(2, 902, "Медовый пряник", 1), Gift(3, 903, "Кубок героя", 4, level = 15))

    fun friends(id: Int) = friends.getOrPut(id) { mutableListOf() }
    private fun opponents(id: Int) = opponents.getOrPut(id) { mutableListOf() }
    private fun pending(id: Int) = pending.getOrPut(id) { mutableListOf() }
    private fun sentTo(id: Int) = sentTo.getOrPut(id) { mutableSetOf() }

    private fun players() = w.accounts.map { a ->
        val h = a.hero
        Player(h.id, h.nick, h.level, h.area, w.sessions.values.any { it.hero === h }, h.inFight)
    } + others

    private fun player(id: Int?) = players().firstOrNull { it.id == id }

    init {
        friends(1) += listOf(Friend(3, top = true), Friend(2, note = "Соседка по ремеслу"), Friend(4), Friend(6))
        friends(2) += Friend(1)
        friends(6) += Friend(1)
        opponents(1) += 5
        val gingerbread = w.item(902, "Медовый пряник", group = 4)
        w.gifts.getOrPut(1) { mutableListOf() } += gingerbread
        pending(1) += gingerbread

        s.route("/api/m/friends.php") { c ->
            val h = c.hero
            val mode = c.p("mode") ?: "friend"
            val action = c.p("action") ?: return@route json(list(h, mode))
            // The player's card adds by nick and removes by user_id, the rows send user_id; either names the player.
            val target = player(c.p("user_id")?.toIntOrNull())
                ?: c.p("nick")?.trim()?.let { n -> players().firstOrNull { it.nick.equals(n, true) } }
            act(h, action, mode, target, c)
        }
    }

    private fun act(h: Hero, action: String, mode: String, target: Player?, c: Call): MockResponse {
        if (action == "give_gift") {
            val p = pending(h.id)
            if (p.isEmpty()) return refuse("Подарков нет")
            val n = p.size
            h.bag += p
            p.clear()
            return json(list(h, mode).put("success", "Подарки получены: $n"))
        }
        target ?: return refuse("Игрок не найден")
        val mine = friends(h.id)
        val friend = mine.firstOrNull { it.id == target.id }
        val done = when (action) {
            "add" -> {
                if (target.id == h.id) return refuse("Нельзя добавить самого себя")
                val black = opponents(h.id)
                val added = if (mode == "opponent") target.id !in black && black.add(target.id) else friend == null && mine.add(Friend(target.id))
                if (!added) return refuse("${target.nick} уже в списке")
                if (mode == "opponent") "${target.nick} в чёрном списке" else "${target.nick} добавлен в друзья"
            }
            "remove" -> {
                val gone = when (mode) {
                    "opponent" -> opponents(h.id).remove(target.id)
                    "is_friend" -> friends(target.id).removeAll { it.id == h.id }
                    else -> friend != null && mine.remove(friend)
                }
                if (!gone) return refuse("${target.nick} нет в списке")
                "${target.nick} удалён из списка"
            }
            "toggle_top", "note" -> {
                friend ?: return refuse("${target.nick} нет в списке друзей")
                if (action == "note") { friend.note = c.p("note").orEmpty().trim(); "Заметка сохранена" }
                else { friend.top = !friend.top; if (friend.top) "${target.nick} в топе" else "${target.nick} убран из топа" }
            }
            "send_gift" -> {
                val g = catalogue.firstOrNull { it.id == c.p("gift_id")?.toIntOrNull() } ?: return refuse("Подарок не найден")
                when {
                    friend == null -> return refuse("Дарить можно только друзьям")
                    h.level < g.level -> return refuse("Подарок доступен с ${g.level} уровня")
                    target.id in sentTo(h.id) -> return refuse("${target.nick} сегодня уже получил ваш подарок")
                    sentTo(h.id).size >= MAX_DAY -> return refuse("На сегодня подарки закончились")
                }
                val item = w.item(g.artikulId, g.title, group = 4, quality = g.quality)
                w.gifts.getOrPut(target.id) { mutableListOf() } += item
                pending(target.id) += item
                sentTo(h.id) += target.id
                "Подарок «${g.title}» для ${target.nick} отправлен"
            }
            else -> return refuse("Неизвестное действие")
        }
        return json(list(h, mode).put("success", done))
    }

    /** The list of the mode, with the gifts one may send and those waiting to be taken. */
    private fun list(h: Hero, mode: String): JSONObject {
        val users = when (mode) {
            "opponent" -> opponents(h.id).mapNotNull { player(it)?.let { p -> p to null } }
            "is_friend" -> players().filter { p -> friends(p.id).any { it.id == h.id } }.map { it to null }
            else -> friends(h.id).sortedBy { !it.top }.mapNotNull { f -> player(f.id)?.let { it to f } }
        }
        return JSONObject().put("ok", true).put("mode", mode).put("max_day", MAX_DAY).put("sent_today", sentTo(h.id).size)
            .put("users", JSONArray(users.map { (p, f) ->
                JSONObject().put("id", p.id).put("nick", p.nick).put("level", p.level).put("online", p.online)
                    .put("in_fight", p.inFight).put("area", if (p.online) p.area else "")
                    .put("top", f?.top == true).put("note", f?.note.orEmpty()).put("sent", p.id in sentTo(h.id))
            }))
            .put("gifts", JSONArray(catalogue.map { g ->
                JSONObject().put("id", g.id).put("title", g.title).put("img", "/images/items/${g.artikulId}.png")
                    .put("color", Item.QUALITY_COLORS[g.quality]).put("allow", h.level >= g.level)
                    .put("error", if (h.level >= g.level) "" else "Подарок доступен с ${g.level} уровня")
            }))
            .put("pending", JSONArray(pending(h.id).map {
                JSONObject().put("id", it.id).put("artikul_id", it.artikulId).put("img", it.img).put("color", it.color)
                    .put("title", it.title).put("cnt", it.cnt)
            }))
    }

    companion object {
        const val MAX_DAY = 3
    }
}
