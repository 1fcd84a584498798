/*
 * Stand-in for the game's server: the shops (/area_store.php?id=N) as the app asks them, with
 * ldjson=1 (without it the page is a plain game page). Each shop keeps its wares by category, some
 * with a stock that runs out, and each hero a cart per shop and mode: "buy" fills it from the
 * wares, "sell" from the hero's bag. The answer is the asked page of a category or of a search
 * (or the bag), the cart with its total and the balance; the actions change the cart, and "go"
 * pays for it (the money leaves, the things reach the bag) or sells it. A closed shop still shows
 * its wares but refuses every action.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

class StoreArea(private val s: GameServer) {
    private val w = s.world

    /** A thing on sale: its category, the thing itself (as a bag item would be), the price, the stock left (null: no end). */
    class Ware(val id: Int, val cat: Int, val proto: Item, val stack: Int, val price: Double, var stock: Int? = null,
               val oldPrice: Double? = null, val isNew: Boolean = false, val best: Boolean = false, val note: String = "")

    class Shop(val id: Int, val title: String, var open: Boolean, val cats: List<Pair<Int, String>>, val wares: List<Ware>)

    /** A cart row: a ware to buy, or a bag item to sell. */
    class Row(val id: Int, val ware: Ware?, val item: Item?, var amount: Int)

    /** A refused action: its text goes to the answer's "error". */
    private class No(msg: String) : Exception(msg)

    val shops = mutableListOf<Shop>()
    /** The carts by hero id, shop id and mode. */
    val carts = HashMap<Triple<Int, Int, String>, MutableList<Row>>()
    private var nextId = 0
    private val modes = listOf("buy" to "Купить", "sell" to "Продать")

    init {
        val cats = listOf(1 to "Оружие", 2 to "Доспехи", 3 to "Зелья")
        fun ware(cat: Int, proto: Item, stack: Int, price: Double, stock: Int? = null, oldPrice: Double? = null,
                 isNew: Boolean = false, best: Boolean = false, note: String = "") =
            Ware(++nextId, cat, proto, stack, price, stock, oldPrice, isNew, best, note)
        shops += Shop(1, "Лавка оружейника", true, cats, listOf(
            ware(1, Item(0, 503, "Меч ополченца", slot = "RHAND", dur = 50, durMax = 50, level = 5, price = 8.0), 1, 12.0),
            ware(1, Item(0, 508, "Топор дровосека", slot = "RHAND", quality = 2, dur = 60, durMax = 60, level = 7, price = 20.0), 1, 30.0, isNew = true),
            ware(1, Item(0, 509, "Двуручный меч", slot = "RHAND", quality = 3, dur = 80, durMax = 80, level = 11, price = 600.0), 1, 900.0, best = true),
            ware(2, Item(0, 501, "Шлем стража", slot = "HEAD", quality = 2, dur = 40, durMax = 40, level = 8, price = 12.0), 1, 18.0, oldPrice = 24.0),
            ware(2, Item(0, 510, "Кожаная куртка", slot = "BODY", dur = 35, durMax = 35, level = 3, price = 6.0), 1, 9.0),
            ware(3, Item(0, 601, "Зелье лечения", group = 3, slot = "EFFECT", price = 1.5), 20, 2.0, note = "Восстанавливает 50 здоровья"),
            ware(3, Item(0, 603, "Эликсир силы", group = 3, slot = "EFFECT", quality = 3, price = 10.0), 5, 15.0, stock = 3),
        ))
        shops += Shop(2, "Лавка алхимика", false, listOf(3 to "Зелья"), listOf(
            ware(3, Item(0, 601, "Зелье лечения", group = 3, slot = "EFFECT", price = 1.5), 20, 2.5),
        ))

        s.route("/area_store.php") { c ->
            if (c.p("ldjson") != "1") return@route s.fallback(c) ?: text("Not found", 404)
            val h = c.account?.hero ?: return@route refuse("Нужно войти в игру")
            val shop = shops.firstOrNull { it.id == c.p("id")?.toIntOrNull() } ?: return@route refuse("Магазин не найден")
            val mode = c.p("mode")?.takeIf { it == "sell" } ?: "buy"
            val cart = carts.getOrPut(Triple(h.id, shop.id, mode)) { mutableListOf() }
            val action = c.p("action") ?: ""
            val o = JSONObject().put("ok", true).put("action", action)
            if (action.isNotEmpty()) {
                try {
                    if (!shop.open) throw No("Магазин закрыт")
                    act(action, c, h, shop, mode, cart)
                    o.put("done", true)
                } catch (e: No) {
                    o.put("error", e.message)
                }
            }
            json(answer(o, c, h, shop, mode, cart))
        }
    }

    private fun round2(d: Double) = (d * 100).roundToLong() / 100.0

    /** What the shop pays for a thing of the bag: half its worth. */
    private fun sellPrice(it: Item) = round2(it.price / 2)

    private fun rowPrice(r: Row) = r.ware?.price ?: sellPrice(r.item!!)

    /** Carries out an action on the cart, or throws No with the refusal. */
    private fun act(action: String, c: Call, h: Hero, shop: Shop, mode: String, cart: MutableList<Row>) {
        val row = { cart.firstOrNull { it.id == c.p("ref")?.toIntOrNull() } ?: throw No("Нет такой строки в корзине") }
        val amount = { c.p("form[amount]")?.toIntOrNull()?.takeIf { it >= 1 } ?: throw No("Неверное количество") }
        /** The most of a row's thing the cart may hold: the stock, or what the bag holds. */
        fun most(r: Row) = r.ware?.stock ?: r.item?.cnt ?: Int.MAX_VALUE
        when (action) {
            "add_cart" -> {
                val id = c.p("form[item_id]")?.toIntOrNull()
                val n = amount()
                val r = if (mode == "sell") {
                    val item = h.bag.firstOrNull { it.id == id && it.worn == null } ?: throw No("Этого предмета нет в рюкзаке")
                    cart.firstOrNull { it.item == item } ?: Row(++nextId, null, item, 0).also { cart += it }
                } else {
                    val ware = shop.wares.firstOrNull { it.id == id } ?: throw No("Этого товара нет в продаже")
                    cart.firstOrNull { it.ware == ware } ?: Row(++nextId, ware, null, 0).also { cart += it }
                }
                if (r.amount + n > most(r)) { if (r.amount == 0) cart.remove(r); throw No("Столько нет") }
                r.amount += n
            }
            "set_cart_amount" -> {
                val r = row()
                val n = amount()
                if (n > most(r)) throw No("Столько нет")
                r.amount = n
            }
            "delete_cart" -> cart.remove(row())
            "clear_cart" -> cart.clear()
            "go" -> {
                if (cart.isEmpty()) throw No("Корзина пуста")
                val total = round2(cart.sumOf { rowPrice(it) * it.amount })
                if (mode == "sell") {
                    if (cart.any { it.item !in h.bag || it.amount > it.item!!.cnt }) throw No("Этих предметов уже нет в рюкзаке")
                    cart.forEach { r -> r.item!!.cnt -= r.amount; if (r.item.cnt == 0) h.bag.remove(r.item) }
                    h.money = round2(h.money + total)
                } else {
                    if (cart.any { r -> r.ware!!.stock?.let { it < r.amount } == true }) throw No("Столько нет")
                    if (h.money + 1e-9 < total) throw No("Недостаточно денег")
                    h.money = round2(h.money - total)
                    cart.forEach { r ->
                        val p = r.ware!!.proto
                        r.ware.stock = r.ware.stock?.minus(r.amount)
                        // A thing that stacks comes as one stack, any other one by one.
                        val each = if (p.group == 2) List(r.amount) { 1 } else listOf(r.amount)
                        each.forEach { n -> h.bag += w.item(p.artikulId, p.title, n, p.group, p.slot, p.quality, p.price, p.dur, p.level) }
                    }
                }
                cart.clear()
            }
            else -> throw No("Неизвестное действие")
        }
    }

    private fun money(d: Double): JSONObject {
        val c = (d * 100).roundToLong()
        return JSONObject().put("type", "money").put("amount", d).put("img", "").put("title", "Монеты")
            .put("coins", JSONArray(listOf(c / 10000, c / 100 % 100, c % 100)))
    }

    private fun thing(it: Item, id: Int) = JSONObject().put("id", id).put("artikul_id", it.artikulId).put("title", it.title)
        .put("color", it.color).put("img", it.img).put("dur", it.dur).put("dur_max", it.durMax)

    private fun wareJson(x: Ware, h: Hero) = thing(x.proto, x.id).put("stack", x.stack).put("kind", x.proto.slot)
        .put("level", x.proto.level.toString()).put("price", JSONArray().put(money(x.price)))
        .put("old_price", x.oldPrice?.let(::money))
        .put("discount", x.oldPrice?.let { Math.round((1 - x.price / it) * 100) } ?: 0)
        .put("new", x.isNew).put("best", x.best).put("limit", x.stock ?: JSONObject.NULL).put("note", x.note)
        .put("ok", h.money + 1e-9 >= x.price)

    /** The page's state for the hero in the given mode, added to o. */
    private fun answer(o: JSONObject, c: Call, h: Hero, shop: Shop, mode: String, cart: List<Row>): JSONObject {
        val search = c.p("search")?.trim().orEmpty()
        val cat = if (search.isNotEmpty()) 0
            else c.p("category_id")?.toIntOrNull()?.takeIf { id -> shop.cats.any { it.first == id } } ?: shop.cats[0].first
        if (mode == "buy") {
            val all = shop.wares.filter { if (search.isNotEmpty()) it.proto.title.contains(search, true) else it.cat == cat }
            val pages = maxOf(1, (all.size + PAGE - 1) / PAGE)
            val page = (c.p("page")?.toIntOrNull() ?: 1).coerceIn(1, pages)
            o.put("items", JSONArray(all.drop((page - 1) * PAGE).take(PAGE).map { wareJson(it, h) }))
                .put("page", page).put("pages", pages)
        } else {
            o.put("bag", JSONArray(h.bag.filter { it.worn == null }.map { thing(it, it.id).put("cnt", it.cnt)
                .put("price", JSONArray().put(money(sellPrice(it)))) })).put("page", 1).put("pages", 1)
        }
        val rows = cart.map { r ->
            val it = r.ware?.proto ?: r.item!!
            thing(it, r.id).put("item_id", r.ware?.id ?: it.id).put("amount", r.amount).put("price", JSONArray().put(money(rowPrice(r))))
        }
        return o.put("title", shop.title).put("url", "/area_store.php?id=${shop.id}&").put("exit", "/area.php?exit=1").put("mode", mode)
            .put("modes", JSONArray(modes.map { (id, t) -> JSONObject().put("id", id).put("title", t) }))
            .put("categories", JSONArray(shop.cats.map { (id, t) -> JSONObject().put("id", id).put("title", t) }))
            .put("category_id", cat).put("search", search).put("closed", !shop.open)
            .put("cart", JSONObject().put("rows", JSONArray(rows)).put("editable", mode == "buy")
                .put("total", JSONArray().put(money(round2(cart.sumOf { rowPrice(it) * it.amount })))))
            .put("balance", JSONArray(listOf(money(h.money))))
    }

    companion object {
        const val PAGE = 4
    }
}
