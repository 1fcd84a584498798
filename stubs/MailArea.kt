/*
 * Stand-in for the game's server: the mail. Each hero has a box of letters (/api/m/mail.php lists
 * it, mode=compose gives the bag, a POST with action=send delivers a letter), and the game page
 * /area_post.php?mode=inbox&message_id=N marks a letter read or, with action=…, takes its
 * attachment (pick, pick_delete), pays a parcel (payment), returns it (retract) or deletes it.
 * Money is the hero's Hero.money (1 gold = 100); the form's money is in gold. Things move between
 * the heroes' bags (World). A parcel with payment costs its sum, which reaches the sender by a
 * system letter.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class Letter(
    val id: Int, val subject: String, val text: String, val from: String, val fromLevel: Int,
    val system: Boolean = false, var money: Double = 0.0, var item: Item? = null, var cod: Boolean = false,
    var unread: Boolean = true, val time: Long = System.currentTimeMillis() / 1000,
)

class MailArea(s: GameServer) {
    private val w = s.world
    private var nextId = 0
    /** The letters of each hero, by hero id, newest first. */
    val boxes = HashMap<Int, MutableList<Letter>>()

    fun box(h: Hero) = boxes.getOrPut(h.id) { mutableListOf() }

    /** Puts a letter on top of the hero's box. */
    fun deliver(to: Hero, subject: String, text: String, from: Hero?, money: Double = 0.0, item: Item? = null, cod: Boolean = false) =
        Letter(++nextId, subject, text, from?.nick ?: "", from?.level ?: 0, from == null, money, item, cod).also { box(to).add(0, it) }

    init {
        w.mailBox = ::box
        val hero = w.accounts[0].hero
        val mira = w.accounts[1].hero
        deliver(hero, "Награда за задание", "Старейшина благодарит за помощь.", null, 250.0, w.item(511, "Амулет удачи", quality = 3, price = 20.0))
        deliver(hero, "Лук на продажу", "Отдам лук охотника за три золотых.", mira, 300.0, w.item(512, "Лук охотника", quality = 2, price = 15.0), cod = true)
        deliver(hero, "Привет!", "Идём завтра на опушку?", mira)

        s.route("/api/m/mail.php") { c ->
            val h = c.hero
            when {
                c.method == "POST" && c.p("action") == "send" -> send(c, h)
                c.p("mode") == "compose" -> json(JSONObject().put("bag", JSONArray(h.bag.filter { it.worn == null }.map {
                    JSONObject().put("id", it.id).put("img", it.img).put("color", it.color).put("title", it.title).put("cnt", it.cnt)
                })))
                else -> json(JSONObject().put("count", box(h).size).put("max", MAX)
                    .put("balance", JSONArray().put(money("money", "Деньги", h.money))
                        .put(JSONObject().put("type", "crystal").put("amount", h.gold).put("img", "/images/crystal.png").put("title", "Кристаллы")))
                    .put("messages", JSONArray(box(h).map { letter(it) })))
            }
        }
        s.route("/area_post.php") { c ->
            val h = c.account?.hero ?: return@route refuse("Нужно войти в игру")
            val l = box(h).firstOrNull { it.id == c.p("message_id")?.toIntOrNull() }
            val action = c.p("action")
            when {
                action == null -> { l?.unread = false; s.fallback(c) ?: json(JSONObject().put("ok", true)) }
                l == null -> refuse("Письмо не найдено")
                else -> act(h, l, action)?.let { refuse(it) } ?: json(JSONObject().put("ok", true))
            }
        }
    }

    /** Does a letter action; gives the refusal, or null when done. */
    private fun act(h: Hero, l: Letter, action: String): String? {
        l.unread = false
        when (action) {
            "pick", "pick_delete" -> {
                if (l.cod) return "Сначала оплатите посылку"
                h.money += l.money; l.money = 0.0
                l.item?.let { h.bag += it }; l.item = null
                if (action == "pick_delete") box(h).remove(l)
            }
            "payment" -> {
                if (!l.cod) return "Это не посылка с наложенным платежом"
                if (h.money < l.money) return "Недостаточно денег"
                h.money -= l.money
                w.hero(l.from)?.let { deliver(it, "Посылка оплачена", "${h.nick} оплатил посылку «${l.subject}».", null, l.money) }
                l.money = 0.0; l.cod = false
            }
            "retract" -> {
                if (!l.cod || l.system) return "Эту посылку нельзя вернуть"
                box(h).remove(l)
                w.hero(l.from)?.let { deliver(it, "Посылка возвращена", "${h.nick} вернул посылку «${l.subject}».", null, item = l.item) }
            }
            "delete" -> {
                if (l.cod || l.item != null || l.money > 0) return "Сначала заберите вложение"
                box(h).remove(l)
            }
            else -> return "Неизвестное действие"
        }
        return null
    }

    private fun send(c: Call, h: Hero): okhttp3.mockwebserver.MockResponse {
        val to = w.hero(c.p("nick").orEmpty().trim()) ?: return refuse("Игрок «${c.p("nick").orEmpty().trim()}» не найден")
        if (to === h) return refuse("Нельзя написать самому себе")
        if (box(to).size >= MAX) return refuse("Ящик получателя переполнен")
        val cod = c.p("cod") == "1"
        val money = (c.p("money")?.toDoubleOrNull() ?: 0.0) * 100
        if (money < 0) return refuse("Неверная сумма")
        if (!cod && money > h.money) return refuse("Недостаточно денег")
        val artifactId = c.p("artifact_id")?.toIntOrNull()
        val src = artifactId?.let { id -> h.bag.firstOrNull { it.id == id && it.worn == null } ?: return refuse("Предмет не найден") }
        val n = c.p("n")?.toIntOrNull() ?: 1
        if (src != null && n !in 1..src.cnt) return refuse("Неверное количество")
        if (cod && (src == null || money <= 0)) return refuse("Наложенный платёж — только для предмета с ценой")
        val item = src?.let {
            if (n == it.cnt) it.also { h.bag.remove(it) } else {
                it.cnt -= n
                w.item(it.artikulId, it.title, n, it.group, it.slot, it.quality, it.price, it.dur, it.level, it.formUrl)
            }
        }
        if (!cod) h.money -= money
        deliver(to, c.p("subject").orEmpty(), c.p("text").orEmpty(), h, money, item, cod)
        return json(JSONObject().put("ok", true).put("success", "Письмо для ${to.nick} отправлено"))
    }

    private fun letter(l: Letter): JSONObject {
        val o = JSONObject().put("id", l.id).put("subject", l.subject).put("unread", l.unread).put("time", l.time)
            .put("from", l.from).put("from_level", l.fromLevel).put("system", l.system).put("cod", l.cod)
            .put("rest", "${KEEP_DAYS - (System.currentTimeMillis() / 1000 - l.time) / 86400} дн.")
            .put("html", l.text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>"))
        if (l.money > 0) o.put("money", money("money", "Деньги", l.money).put("pay", l.money / 100).put("pay_coins", coins(l.money)))
        l.item?.let { o.put("item", JSONObject().put("title", it.title).put("cnt", it.cnt).put("color", it.color)
            .put("img", it.img).put("artikul_id", it.artikulId).put("artifact_id", it.id)) }
        return o
    }

    /** An amount of Hero.money as the app's money part: gold with its three coins. */
    private fun money(type: String, title: String, v: Double) = JSONObject().put("type", type).put("title", title)
        .put("amount", v / 100).put("img", "/images/money.png").put("coins", coins(v))

    private fun coins(v: Double): JSONArray = Math.round(v * 100).let { JSONArray().put(it / 10000).put(it / 100 % 100).put(it % 100) }

    companion object {
        const val MAX = 100
        const val KEEP_DAYS = 30
    }
}
