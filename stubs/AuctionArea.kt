/*
 * Stand-in for the game's server: the auction page (/area_auction.php) as the app asks it, with
 * ldjson=1 (without it the page is a plain game page). It keeps the lots, the buy requests and the
 * closed auction's lots, answers with the state of the asked mode (a page of the list, the
 * catalogue and the limits for a new lot or request, the balance) and carries out the actions,
 * moving money and things between the heroes' purses and bags. The filter's sort is kept per hero.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

class AuctionArea(private val s: GameServer) {
    private val w = s.world

    class Lot(val id: Int, val item: Item, val seller: Hero, val start: Double, val buyout: Double?, val hours: Int) {
        var bid = 0.0
        var bidder: Hero? = null
    }

    class Req(val id: Int, val proto: Item, val buyer: Hero, val nMax: Int, val cost: Double, val hours: Int) {
        var nSold = 0
    }

    class BlindBid(val hero: Hero, val gold: Int, val fur: Int)

    class Blind(val id: Int, val item: Item, val end: String, val step: Int) {
        val bids = mutableListOf<BlindBid>()
    }

    class Dur(val id: Int, val title: String, val hours: Int, val rate: Double)

    /** A refused action: its text goes to the answer's "error". */
    private class No(msg: String) : Exception(msg)

    val lots = mutableListOf<Lot>()
    val requests = mutableListOf<Req>()
    val blinds = mutableListOf<Blind>()
    private val sorts = HashMap<Int, Pair<String, String>>()
    private val agreed = HashSet<Int>()
    private var nextId = 0
    private val durations = listOf(Dur(1, "12 ч.", 12, 1.0), Dur(2, "24 ч.", 24, 1.5), Dur(3, "48 ч.", 48, 2.0))
    private val modes = listOf(
        "lots" to "Лоты", "mylot" to "Мои лоты", "requests" to "Заявки", "myrequest" to "Мои заявки",
        "official" to "Закрытый аукцион", "newlot" to "Выставить лот", "newrequest" to "Новая заявка", "history" to "История",
    )

    init {
        val mira = w.hero("Мирослава")!!
        val hero = w.hero("Ратибор")!!
        lots += Lot(++nextId, w.item(503, "Меч ополченца", slot = "RHAND", price = 8.0, dur = 50, level = 5), mira, 6.0, 15.0, 12)
        lots += Lot(++nextId, w.item(512, "Лук охотника", slot = "RHAND", quality = 3, price = 25.0, dur = 45, level = 9), mira, 20.0, null, 24)
        lots += Lot(++nextId, w.item(601, "Зелье лечения", cnt = 3, group = 3, slot = "EFFECT", price = 1.5), mira, 3.0, 5.0, 48)
        lots += Lot(++nextId, w.item(506, "Плащ странника", slot = "CLOAK", quality = 2, price = 10.0, dur = 30, level = 6), hero, 9.0, 20.0, 24)
        requests += Req(++nextId, w.item(701, "Целебная трава", group = 4, price = 0.3), mira, 5, 0.5, 24)
        requests += Req(++nextId, w.item(507, "Волчья шкура", group = 4, price = 1.0), hero, 3, 2.0, 12)
        blinds += Blind(++nextId, w.item(803, "Ларец древних", group = 3, quality = 4, level = 10), "через 2 дня", 1)

        s.route("/area_auction.php") { c ->
            if (c.p("ldjson") != "1") return@route s.fallback(c) ?: text("Not found", 404)
            val h = c.account?.hero ?: return@route refuse("Нужно войти в игру")
            var mode = c.p("mode")?.takeIf { m -> modes.any { it.first == m } } ?: "lots"
            val sort = sorts[h.id] ?: ("" to "asc")
            sorts[h.id] = (c.p("filter[sort]") ?: sort.first) to (c.p("filter[sort_order]") ?: sort.second)
            val action = c.p("action") ?: ""
            val o = JSONObject().put("ok", true).put("action", action)
            if (action.isNotEmpty()) {
                try {
                    o.put("success", act(action, c, h)).put("done", true)
                    if (action == "add_lot") mode = "mylot"
                    if (action == "add_request") mode = "myrequest"
                } catch (e: No) {
                    o.put("error", e.message)
                }
            }
            json(answer(o, c, h, mode))
        }
    }

    private fun round2(d: Double) = (d * 100).roundToLong() / 100.0
    private fun amount(c: Call, name: String) = c.p(name)?.trim()?.replace(',', '.')?.toDoubleOrNull()

    private fun nextBid(l: Lot) = if (l.bidder == null) l.start else round2(l.bid + maxOf(0.01, l.bid * 0.05))
    private fun cancelFee(l: Lot) = round2(l.start * COMMISSION / 100)
    private fun have(h: Hero, artikulId: Int) = h.bag.filter { it.artikulId == artikulId && it.worn == null }.sumOf { it.cnt }

    private fun pay(h: Hero, sum: Double) {
        if (h.money + 1e-9 < sum) throw No("Недостаточно денег")
        h.money = round2(h.money - sum)
    }
    private fun earn(h: Hero, sum: Double) { h.money = round2(h.money + sum) }

    /** Takes n of a thing out of the hero's bag: the stack itself when it holds just n, else a new one split off. */
    private fun take(h: Hero, item: Item, n: Int): Item {
        if (item.cnt == n) { h.bag.remove(item); return item }
        item.cnt -= n
        return w.item(item.artikulId, item.title, n, item.group, item.slot, item.quality, item.price, item.dur, item.level, item.formUrl)
    }

    /** Carries out an action; gives its success text or throws No with the refusal. */
    private fun act(action: String, c: Call, h: Hero): String {
        val lot = { lots.firstOrNull { it.id == c.p("lot_id")?.toIntOrNull() } ?: throw No("Лот уже снят с аукциона") }
        val req = { requests.firstOrNull { it.id == c.p("request_id")?.toIntOrNull() } ?: throw No("Заявка уже закрыта") }
        when (action) {
            "bid" -> {
                val l = lot()
                if (l.seller == h) throw No("Нельзя ставить на свой лот")
                val sum = amount(c, "bid") ?: throw No("Укажите сумму ставки")
                if (sum + 1e-9 < nextBid(l)) throw No("Ставка меньше наименьшей")
                val prev = l.bidder
                pay(h, if (prev == h) sum - l.bid else sum)
                if (prev != null && prev != h) earn(prev, l.bid)
                l.bid = sum; l.bidder = h
                return "Ставка принята"
            }
            "buyout" -> {
                val l = lot()
                val price = l.buyout ?: throw No("У лота нет выкупа")
                if (l.seller == h) throw No("Нельзя выкупить свой лот")
                val prev = l.bidder
                pay(h, if (prev == h) price - l.bid else price)
                if (prev != null && prev != h) earn(prev, l.bid)
                earn(l.seller, price)
                lots.remove(l); h.bag += l.item
                return "Лот выкуплен"
            }
            "cancel" -> {
                val l = lot()
                if (l.seller != h) throw No("Это не ваш лот")
                pay(h, cancelFee(l))
                l.bidder?.let { earn(it, l.bid) }
                lots.remove(l); h.bag += l.item
                return "Лот снят с аукциона"
            }
            "sell" -> {
                val r = req()
                if (r.buyer == h) throw No("Это ваша заявка")
                val n = c.p("n")?.toIntOrNull() ?: 0
                if (n < 1 || n > r.nMax - r.nSold) throw No("Столько не нужно")
                if (have(h, r.proto.artikulId) < n) throw No("У вас нет столько")
                var left = n
                for (it in h.bag.filter { i -> i.artikulId == r.proto.artikulId && i.worn == null }) {
                    if (left == 0) break
                    val k = minOf(left, it.cnt)
                    r.buyer.bag += take(h, it, k); left -= k
                }
                earn(h, round2(r.cost * n))
                r.nSold += n
                if (r.nSold >= r.nMax) requests.remove(r)
                return "Продано: $n шт."
            }
            "request_cancel" -> {
                val r = req()
                if (r.buyer != h) throw No("Это не ваша заявка")
                earn(h, round2(r.cost * (r.nMax - r.nSold)))
                requests.remove(r)
                return "Заявка отменена"
            }
            "makeblindbid" -> {
                val b = blinds.firstOrNull { it.id == c.p("lot_id")?.toIntOrNull() } ?: throw No("Лот уже закрыт")
                if (h.id !in agreed && c.p("form[agree]") != "1") throw No("Примите правила закрытого аукциона")
                val gold = c.p("form[money3]")?.toIntOrNull() ?: 0
                val fur = c.p("form[money2]")?.toIntOrNull() ?: 0
                if (gold < 0 || fur < 0 || gold + fur == 0) throw No("Укажите ставку")
                if (h.gold < gold || h.silver < fur) throw No("Недостаточно средств")
                agreed += h.id
                h.gold -= gold; h.silver -= fur
                b.bids += BlindBid(h, gold, fur)
                return "Ставка сделана"
            }
            "add_lot" -> {
                val item = h.bag.firstOrNull { it.id == c.p("pick")?.toIntOrNull() && it.worn == null } ?: throw No("Выберите предмет")
                val n = c.p("n")?.toIntOrNull() ?: 1
                if (n < 1 || n > item.cnt) throw No("Неверное количество")
                val cost = amount(c, "cost")?.takeIf { it in MIN_COST..MAX_AMOUNT } ?: throw No("Цена вне пределов")
                val buyout = c.p("buyout")?.let { amount(c, "buyout")?.takeIf { b -> b in cost..MAX_AMOUNT } ?: throw No("Цена выкупа вне пределов") }
                val d = durations.firstOrNull { it.id == c.p("duration")?.toIntOrNull() } ?: durations[0]
                pay(h, round2(cost * COMMISSION / 100 * d.rate))
                lots += Lot(++nextId, take(h, item, n), h, cost, buyout, d.hours)
                return "Лот выставлен"
            }
            "add_request" -> {
                val proto = catalogue().firstOrNull { it.artikulId == c.p("pick")?.toIntOrNull() } ?: throw No("Выберите предмет")
                if (requests.count { it.buyer == h } >= REQUEST_MAX) throw No("Больше заявок разместить нельзя")
                val n = c.p("n")?.toIntOrNull()?.takeIf { it in 1..100 } ?: throw No("Неверное количество")
                val cost = amount(c, "cost")?.takeIf { it in MIN_COST..MAX_AMOUNT } ?: throw No("Цена вне пределов")
                val d = durations.firstOrNull { it.id == c.p("duration")?.toIntOrNull() } ?: durations[0]
                pay(h, round2(cost * n * (1 + COMMISSION / 100 * d.rate)))
                requests += Req(++nextId, proto, h, n, cost, d.hours)
                return "Заявка размещена"
            }
            else -> throw No("Неизвестное действие")
        }
    }

    /** One of each thing the heroes and the auction hold: what a buy request may ask for. */
    private fun catalogue(): List<Item> =
        (w.accounts.flatMap { it.hero.bag } + lots.map { it.item } + requests.map { it.proto }).distinctBy { it.artikulId }

    private fun money(d: Double): JSONObject {
        val c = (d * 100).roundToLong()
        return JSONObject().put("type", "money").put("amount", d).put("img", "").put("title", "Монеты")
            .put("coins", JSONArray(listOf(c / 10000, c / 100 % 100, c % 100)))
    }
    private fun part(type: String, title: String, d: Double) =
        JSONObject().put("type", type).put("amount", d).put("img", "/images/money/$type.png").put("title", title)

    private fun item(o: JSONObject, it: Item, id: Int) = o.put("id", id).put("artikul_id", it.artikulId).put("title", it.title)
        .put("color", it.color).put("img", it.img).put("kind", it.slot).put("level", it.level)
        .put("dur", it.dur).put("dur_max", it.durMax)

    private fun lotJson(l: Lot, h: Hero): JSONObject {
        val mine = l.seller == h
        return item(JSONObject(), l.item, l.id).put("artifact_id", l.item.id).put("n", l.item.cnt).put("rest", "${l.hours} ч.")
            .put("who", l.seller.nick).put("who_level", l.seller.level).put("super", false)
            .put("bid", if (l.bidder != null) money(l.bid) else null).put("next_bid", money(nextBid(l)))
            .put("buyout", l.buyout?.let(::money)).put("cost", money(l.start))
            .put("income", if (mine && l.bidder != null) money(l.bid) else null)
            .put("mine", mine).put("my_bid", l.bidder == h).put("can_bid", !mine).put("can_buyout", !mine && l.buyout != null)
            .put("cancel", if (mine) money(cancelFee(l)) else null)
    }

    private fun reqJson(r: Req, h: Hero): JSONObject {
        val mine = r.buyer == h
        val left = r.nMax - r.nSold
        val have = have(h, r.proto.artikulId)
        return item(JSONObject(), r.proto, r.id).put("n", left).put("n_max", r.nMax).put("n_sold", r.nSold)
            .put("rest", "${r.hours} ч.").put("who", r.buyer.nick).put("who_level", r.buyer.level).put("super", false)
            .put("cost", money(r.cost)).put("total", money(round2(r.cost * left))).put("have", have)
            .put("mine", mine).put("can_sell", !mine && have > 0).put("can_cancel", mine)
    }

    private fun blindJson(b: Blind, h: Hero): JSONObject {
        val my = b.bids.filter { it.hero == h }
        return item(JSONObject(), b.item, b.id).put("n", b.item.cnt).put("end", b.end)
            .put("step", part("gold", "Золото", b.step.toDouble())).put("status", 1).put("status_title", "Идёт приём ставок")
            .put("can_bid", true).put("my_bids", my.size)
            .put("my_max", my.maxOfOrNull { it.gold }?.let { part("gold", "Золото", it.toDouble()) })
            .put("default_bid", part("gold", "Золото", b.step.toDouble()))
    }

    /** A thing to pick: a bag item (id = its own) with its count, or a kind of thing (id = artikul) for a request. */
    private fun pickJson(it: Item, id: Int) = item(JSONObject(), it, id).put("price", money(it.price))
        .put("stackable", it.group != 2).put("cnt", if (id == it.id) it.cnt else 1)

    private fun <T> sorted(list: List<T>, h: Hero, title: (T) -> String, level: (T) -> Int, price: (T) -> Double, rest: (T) -> Int): List<T> {
        val (key, order) = sorts[h.id] ?: ("" to "asc")
        val by: Comparator<T> = when (key) {
            "title" -> compareBy(title)
            "level" -> compareBy(level)
            "price" -> compareBy(price)
            "rest" -> compareBy(rest)
            else -> return list
        }
        return list.sortedWith(if (order == "desc") by.reversed() else by)
    }

    /** The page's state for the hero in the given mode, added to o. */
    private fun answer(o: JSONObject, c: Call, h: Hero, mode: String): JSONObject {
        val q = c.p("filter[title]")?.trim().orEmpty()
        val ihave = c.p("filter[ihave]") == "1"
        val (sort, order) = sorts[h.id] ?: ("" to "asc")
        fun named(t: String) = q.isEmpty() || t.contains(q, true)
        val all: List<JSONObject> = when (mode) {
            "lots", "mylot" -> sorted(lots.filter { (mode == "lots" || it.seller == h) && named(it.item.title) }, h,
                { it.item.title }, { it.item.level }, { if (it.bidder != null) it.bid else it.start }, { it.hours }).map { lotJson(it, h) }
            "requests", "myrequest" -> sorted(requests.filter { (mode == "requests" || it.buyer == h) && named(it.proto.title) }, h,
                { it.proto.title }, { it.proto.level }, { it.cost }, { it.hours }).map { reqJson(it, h) }
            "official" -> blinds.map { blindJson(it, h) }
            "newlot" -> sorted(h.bag.filter { it.worn == null && named(it.title) }, h, { it.title }, { it.level }, { it.price }, { 0 })
                .map { pickJson(it, it.id) }
            "newrequest" -> sorted(catalogue().filter { named(it.title) && (!ihave || have(h, it.artikulId) > 0) }, h,
                { it.title }, { it.level }, { it.price }, { 0 }).map { pickJson(it, it.artikulId) }
            else -> emptyList()
        }
        val size = if (mode == "newlot" || mode == "newrequest") 12 else PAGE
        val pages = maxOf(1, (all.size + size - 1) / size)
        val page = (c.p("page")?.toIntOrNull() ?: 1).coerceIn(1, pages)
        val shown = JSONArray(all.drop((page - 1) * size).take(size))
        o.put(when (mode) {
            "requests", "myrequest" -> "requests"
            "official" -> "blind_lots"
            "newlot", "newrequest" -> "catalog"
            else -> "lots"
        }, shown)
        if (mode == "newlot" || mode == "newrequest") {
            val id = c.p("pick")?.toIntOrNull()
            val picked = if (mode == "newlot") h.bag.firstOrNull { it.id == id }?.let { pickJson(it, it.id) }
                else catalogue().firstOrNull { it.artikulId == id }?.let { pickJson(it, it.artikulId) }
            o.put("picked", picked)
            o.put("meta", JSONObject().put("min_cost", MIN_COST).put("commission", COMMISSION).put("super_cost", 0.0)
                .put("max_amount", MAX_AMOUNT.toInt()).put("request_num", requests.count { it.buyer == h })
                .put("request_max", REQUEST_MAX).put("can_blind", false).put("can_super", false))
            o.put("durations", JSONArray(durations.map { JSONObject().put("id", it.id).put("title", it.title).put("rate", it.rate) }))
        }
        return o.put("url", "/area_auction.php?").put("exit", "/area.php?exit=1").put("mode", mode)
            .put("modes", JSONArray(modes.map { (id, t) -> JSONObject().put("id", id).put("title", t).put("native", id != "history") }))
            .put("filter", JSONObject().put("title", q).put("sort", sort).put("sort_order", order).put("ihave", ihave))
            .put("need_agree", h.id !in agreed).put("page", page).put("pages", pages).put("total", all.size)
            .put("balance", JSONArray(listOf(money(h.money), part("fur", "Мех", h.silver), part("gold", "Золото", h.gold))))
    }

    companion object {
        const val PAGE = 10
        const val MIN_COST = 1.0
        const val MAX_AMOUNT = 30000.0
        const val COMMISSION = 5.0
        const val REQUEST_MAX = 5
    }
}
