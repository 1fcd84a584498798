/*
 * Stand-in for the game's server: the game's own pages (main, location, hunt, fight and any other
 * page) as plain HTML carrying what the app's page script reads (#ld-head, #ld-area with .ld-link,
 * #ld-npc with .ld-act, .ld-ritem), the menu tree (/api/m/menu.php) and the quest list
 * (/api/m/quests.php, where a quest other than the main one can be given up). Moving through a
 * transition changes the hero's location.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class Place(val id: Int, val title: String, val links: List<Int>, val npcs: List<Int> = emptyList(), val bots: List<String> = emptyList())

class Npc(val id: Int, val name: String, val phrase: String, val answers: List<String>)

class GamePages(private val s: GameServer) {
    private val w = s.world
    val places = listOf(
        Place(1, "Площадь", listOf(2, 3), npcs = listOf(1)),
        Place(2, "Торговая улица", listOf(1), bots = listOf("Крыса")),
        Place(3, "Лесная опушка", listOf(1), bots = listOf("Волк", "Кабан")),
    )
    val npcs = listOf(Npc(1, "Старейшина", "Здравствуй, путник.", listOf("Есть ли работа?", "Прощай")))
    /** The menu tree the server gives (/api/m/menu.php): [id, title, command, pict, children]. */
    val menu = mutableListOf(
        JSONObject().put("id", 1).put("title", "Рюкзак").put("command", "b02").put("pict", "backpack"),
        JSONObject().put("id", 2).put("title", "Локация").put("command", "b06").put("pict", "location"),
        JSONObject().put("id", 3).put("title", "Охота").put("command", "b07").put("pict", "hunt"),
        JSONObject().put("id", 4).put("title", "Персонаж").put("command", "").put("pict", "character").put("items", JSONArray()
            .put(JSONObject().put("id", 15).put("title", "Анкета").put("command", "b13").put("pict", "form"))
            .put(JSONObject().put("id", 16).put("title", "Контакты").put("command", "b16").put("pict", "contacts"))
            .put(JSONObject().put("id", 14).put("title", "Клан").put("command", "b14").put("pict", "clan"))
            .put(JSONObject().put("id", 32).put("title", "Рейтинг").put("command", "b19").put("pict", "rating"))
            .put(JSONObject().put("id", 17).put("title", "Рефералы").put("command", "b17").put("pict", "refferals"))
            .put(JSONObject().put("id", 30).put("title", "Поиск групп").put("command", "b28").put("pict", "search_group"))),
        JSONObject().put("id", 6).put("title", "Поля битв").put("command", "b102").put("pict", "battlefield").put("items", JSONArray()
            .put(JSONObject().put("id", 33).put("title", "Дуэли").put("command", "b94").put("pict", "duel"))
            .put(JSONObject().put("id", 34).put("title", "Арена").put("command", "b95").put("pict", "arena"))
            .put(JSONObject().put("id", 37).put("title", "Поля битв").put("command", "b102").put("pict", "battlefield2"))),
        JSONObject().put("id", 40).put("title", "Инст").put("command", "b04").put("pict", "inst"),
        JSONObject().put("id", 10).put("title", "Бои").put("command", "b08").put("pict", "fights"),
        JSONObject().put("id", 8).put("title", "Банк").put("command", "b36").put("pict", "bank"),
        JSONObject().put("id", 9).put("title", "Аукцион").put("command", "b37").put("pict", "auction"),
        JSONObject().put("id", 11).put("title", "Турнир").put("command", "b77").put("pict", "p_event"),
        JSONObject().put("id", 7).put("title", "События").put("command", "b11").put("pict", "p_event"),
    )

    init {
        s.route("/api/m/menu.php") { _ -> json(JSONObject().put("items", JSONArray(menu))) }
        s.route("/api/m/quests.php") { c ->
            val quests = w.quests(c.hero)
            if (c.p("action") == "cancel") {
                val q = quests.firstOrNull { it.id == c.p("quest_id")?.toIntOrNull() } ?: return@route refuse("Задание не найдено")
                if (q.main) return@route refuse("От сюжетного задания отказаться нельзя")
                quests -= q
            }
            // Only started quests are kept, so any other mode lists none.
            val shown = if ((c.p("mode") ?: "started") == "started") quests else emptyList()
            json(JSONObject().put("ok", true).put("quests", JSONArray(shown.map { q ->
                JSONObject().put("id", q.id).put("title", q.title).put("text", q.text).put("level", q.level)
                    .put("main", q.main).put("unread", q.unread).put("goal", q.goal).put("can_cancel", !q.main)
            })))
        }
        s.route("/main.php") { c -> page(c, c.p("cmd")?.let { cmd(c, it) } ?: c.p("rmenu")?.let { "Правая колонка: $it" } ?: "") }
        s.route("/area.php") { c ->
            val h = c.hero
            c.p("go")?.toIntOrNull()?.let { id -> if (id in place(h).links) h.area = places.first { it.id == id }.title }
            val npc = c.p("npc")?.toIntOrNull()?.let { id -> npcs.firstOrNull { it.id == id } }
            page(c, "", npc)
        }
        s.route("/hunt.php") { c -> page(c, "Охота: " + place(c.hero).bots.joinToString().ifEmpty { "никого" }) }
        s.route("/fight.php") { c -> page(c, "Бой") }
        s.fallback = { c -> if (c.path.endsWith(".php")) page(c, pageTitle(c.path)) else null }
    }

    private fun place(h: Hero) = places.firstOrNull { it.title == h.area } ?: places[0]

    /** What a menu command does on the main page. */
    private fun cmd(c: Call, code: String): String {
        return when (code) {
            "b06" -> "Локация: ${c.hero.area}"
            "b07" -> "Охота: " + place(c.hero).bots.joinToString().ifEmpty { "никого" }
            "fast_slots" -> "Карманы"
            else -> "Команда $code"
        }
    }

    /** Any game page, with the HUD, the location's transitions and an open NPC dialog. */
    fun page(c: Call, text: String, npc: Npc? = null): okhttp3.mockwebserver.MockResponse {
        val h = c.account?.hero
        val title = pageTitle(c.path)
        val b = StringBuilder("<html><head><title>$title</title></head><body>")
        if (h != null) {
            val coins = Math.round(h.money * 100)
            b.append("<div id=\"ld-head\" data-level=\"${h.level}\" data-nick=\"${h.nick}\" data-hp=\"${h.hp}\" data-hp-max=\"${h.hpMax}\"")
                .append(" data-mp=\"${h.mp}\" data-mp-max=\"${h.mpMax}\" data-gold=\"${coins / 10000}\" data-silver=\"${coins / 100 % 100}\"")
                .append(" data-bronze=\"${coins % 100}\" data-crystal=\"${h.gold}\"></div>")
            val p = place(h)
            b.append("<div id=\"ld-area\" data-title=\"${p.title}\" data-ready=\"1\">")
            p.links.forEach { id -> b.append("<a class=\"ld-link\" data-group=\"0\" data-id=\"$id\" href=\"/area.php?go=$id\">${places.first { it.id == id }.title}</a>") }
            p.npcs.forEach { id -> b.append("<a class=\"ld-link\" data-group=\"2\" data-id=\"n$id\" href=\"/area.php?npc=$id\">${npcs.first { it.id == id }.name}</a>") }
            p.bots.forEachIndexed { i, n -> b.append("<a class=\"ld-link\" data-group=\"3\" data-id=\"b$i\" href=\"/hunt.php?bot=$i\">$n</a>") }
            b.append("</div>")
            if (npc != null) {
                b.append("<div id=\"ld-npc\" data-title=\"${npc.name}\" data-sub=\"${npc.phrase}\">")
                npc.answers.forEach { a -> b.append("<a class=\"ld-act\" data-kind=\"1\" href=\"/area.php?npc=${npc.id}\">$a</a>") }
                b.append("<a class=\"ld-act\" data-kind=\"4\" href=\"/area.php\">В локацию</a></div>")
            }
            listOf("bag.png" to "Рюкзак", "mail.png" to "Почта", "quest.png" to "Задания", "friends.png" to "Подарки", "daybonus.png" to "Бонус")
                .forEachIndexed { i, (img, t) -> b.append("<a class=\"ld-ritem\" data-id=\"${i + 1}\" data-img=\"$img\" data-state=\"0\" title=\"$t\"></a>") }
        }
        b.append("<p>").append(text).append("</p></body></html>")
        return text(b.toString(), type = "text/html")
    }
}

/** The title of a game page by its name. */
fun pageTitle(path: String) = when (path.substringAfterLast('/').removeSuffix(".php")) {
    "main" -> "BradaTro"; "area" -> "Локация"; "hunt" -> "Охота"; "fight" -> "Бой"
    else -> path.substringAfterLast('/').removeSuffix(".php")
}
