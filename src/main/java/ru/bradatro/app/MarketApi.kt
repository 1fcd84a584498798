/*
 * Turns JSON answers for the shop and the auction into immutable state objects, and builds the
 * request URLs that ask for those answers. The entry points are store and auction: each calls
 * Net.getJson on a path, throws ApiException(400, …) unless "ok" is true, and then maps every
 * field with org.json opt* getters. Missing keys therefore become defaults such as 0, false or an
 * empty string rather than errors. The small helpers parseMPart, parseMParts (WinJson.kt), tabs
 * and list are shared by both screens, and the object keeps no state between calls.
 */
package ru.bradatro.app

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

// ---- магазин ----

object MarketApi {
    /**
     * "native" defaults to true when absent.
     */
    private fun tabs(a: JSONArray?): List<MTab> =
        (0 until (a?.length() ?: 0)).map {
            // a!! runs only when the length is positive, so a is non-null here. Unlike parts,
            // getJSONObject throws JSONException when an element is not an object.
            val o = a!!.getJSONObject(it)
            MTab(o.optString("id"), o.optString("title"), o.optBoolean("native", true))
        }

    /**
     * Uses the same length rule as tabs: a missing array gives an empty list, and an element that
     * is not an object throws.
     */
    private fun <T> list(a: JSONArray?, f: (JSONObject) -> T): List<T> =
        (0 until (a?.length() ?: 0)).map { f(a!!.getJSONObject(it)) }

    /**
     * Always joins with "&", so base must already carry its own "?". Null values are skipped and
     * only values are URI-encoded. For example, url("/shop?x=1", "page" to 2, "q" to null) gives
     * "/shop?x=1&page=2&ldjson=1".
     */
    fun url(base: String, vararg p: Pair<String, Any?>): String =
        buildString {
            append(base)
            for ((k, v) in p) if (v != null) append("&").append(k).append("=").append(Uri.encode(v.toString()))
            append("&ldjson=1")
        }

    /**
     * Fails with the server's error text, or with the fixed fallback text when "ok" is false or
     * absent; after that every field is optional.
     */
    suspend fun store(path: String): StoreState {
        val j = Net.getJson(path)
        if (!j.optBoolean("ok")) throw ApiException(400, jsonErr(j) ?: "Магазин недоступен")
        // With no "cart" object, the cart rows and total come out empty and editable is true.
        val cart = j.optJSONObject("cart")
        return StoreState(
            title = j.optString("title"),
            url = j.optString("url"),
            exit = j.optString("exit"),
            mode = j.optString("mode"),
            modes = tabs(j.optJSONArray("modes")),
            error = jsonErr(j),
            done = j.optBoolean("done"),
            action = j.optString("action"),
            cats = list(j.optJSONArray("categories")) { MTab(it.optInt("id").toString(), it.optString("title")) }
                .ifEmpty { tabs(j.optJSONArray("categories")) },
            catId = j.optInt("category_id"),
            page = j.optInt("page"),
            pages = j.optInt("pages"),
            search = j.optString("search"),
            closed = j.optBoolean("closed"),
            items = list(j.optJSONArray("items")) {
                // limit is null only when the key is missing or JSON null; otherwise it is an int.
                // old_price is null when that object is absent.
                SItem(
                    id = it.optInt("id"), artikulId = it.optInt("artikul_id"),
                    title = it.optString("title"), stack = it.optInt("stack"),
                    color = it.optString("color"), img = it.optString("img"),
                    kind = it.optString("kind"), level = it.optString("level"),
                    dur = it.optInt("dur"), durMax = it.optInt("dur_max"),
                    price = parseMParts(it.optJSONArray("price")),
                    oldPrice = parseMPart(it.optJSONObject("old_price")),
                    discount = it.optInt("discount"), isNew = it.optBoolean("new"),
                    best = it.optBoolean("best"),
                    limit = if (it.isNull("limit")) null else it.optInt("limit"),
                    note = it.optString("note"), ok = it.optBoolean("ok")
                )
            },
            bag = list(j.optJSONArray("bag")) {
                // A bag row without "cnt" counts as 1.
                SBag(
                    id = it.optInt("id"), artikulId = it.optInt("artikul_id"),
                    title = it.optString("title"), color = it.optString("color"),
                    img = it.optString("img"), cnt = it.optInt("cnt", 1),
                    dur = it.optInt("dur"), durMax = it.optInt("dur_max"),
                    price = parseMParts(it.optJSONArray("price"))
                )
            },
            cart = list(cart?.optJSONArray("rows")) {
                // A cart row without "amount" counts as 1.
                SCart(
                    id = it.optInt("id"), itemId = it.optInt("item_id"),
                    artikulId = it.optInt("artikul_id"), title = it.optString("title"),
                    img = it.optString("img"), color = it.optString("color"),
                    amount = it.optInt("amount", 1), price = parseMParts(it.optJSONArray("price"))
                )
            },
            total = parseMParts(cart?.optJSONArray("total")),
            editable = cart?.optBoolean("editable", true) ?: true,
            balance = parseMParts(j.optJSONArray("balance"))
        )
    }

    // ---- аукцион ----

    internal fun alot(o: JSONObject) = ALot(
        id = o.optInt("id"), artifactId = o.optInt("artifact_id"),
        artikulId = o.optInt("artikul_id"), title = o.optString("title"),
        color = o.optString("color"), img = o.optString("img"),
        kind = o.optString("kind"), level = o.optInt("level"),
        dur = o.optInt("dur"), durMax = o.optInt("dur_max"),
        n = o.optInt("n", 1), rest = o.optString("rest"),
        who = o.optString("who"), whoLevel = o.optInt("who_level"),
        superLot = o.optBoolean("super"),
        bid = parseMPart(o.optJSONObject("bid")), nextBid = parseMPart(o.optJSONObject("next_bid")),
        buyout = parseMPart(o.optJSONObject("buyout")),
        cost = parseMPart(o.optJSONObject("cost")), income = parseMPart(o.optJSONObject("income")),
        mine = o.optBoolean("mine"), myBid = o.optBoolean("my_bid"),
        canBid = o.optBoolean("can_bid"), canBuyout = o.optBoolean("can_buyout"),
        cancel = parseMPart(o.optJSONObject("cancel"))
    )

    /**
     * The count "n" defaults to 1, while "n_max", "n_sold" and "have" default to 0. cost and total
     * are null when their objects are absent.
     */
    internal fun areq(o: JSONObject) = AReq(
        id = o.optInt("id"), artikulId = o.optInt("artikul_id"),
        title = o.optString("title"), color = o.optString("color"),
        img = o.optString("img"), kind = o.optString("kind"),
        level = o.optInt("level"), dur = o.optInt("dur"), durMax = o.optInt("dur_max"),
        n = o.optInt("n", 1), nMax = o.optInt("n_max"), nSold = o.optInt("n_sold"),
        rest = o.optString("rest"), who = o.optString("who"),
        whoLevel = o.optInt("who_level"), superLot = o.optBoolean("super"),
        cost = parseMPart(o.optJSONObject("cost")), total = parseMPart(o.optJSONObject("total")),
        have = o.optInt("have"), mine = o.optBoolean("mine"),
        canSell = o.optBoolean("can_sell"), canCancel = o.optBoolean("can_cancel")
    )

    /**
     * myMax and defaultBid are null when the server omits them. status is an int and statusTitle
     * is the text that goes with it.
     */
    internal fun ablind(o: JSONObject) = ABlind(
        id = o.optInt("id"), artikulId = o.optInt("artikul_id"),
        title = o.optString("title"), color = o.optString("color"),
        img = o.optString("img"), kind = o.optString("kind"),
        level = o.optInt("level"), dur = o.optInt("dur"), durMax = o.optInt("dur_max"),
        n = o.optInt("n", 1), end = o.optString("end"),
        step = parseMPart(o.optJSONObject("step")), status = o.optInt("status"),
        statusTitle = o.optString("status_title"), canBid = o.optBoolean("can_bid"),
        myBids = o.optInt("my_bids"),
        myMax = parseMPart(o.optJSONObject("my_max")),
        defaultBid = parseMPart(o.optJSONObject("default_bid"))
    )

    /**
     * A null object gives null. cnt defaults to 1 and is raised to at least 1, so "cnt": 0 or -3
     * becomes 1, and stackable defaults to true.
     */
    private fun apick(o: JSONObject?): APick? =
        o?.let { APick(
            id = it.optInt("id"), artikulId = it.optInt("artikul_id"),
            title = it.optString("title"), color = it.optString("color"),
            img = it.optString("img"), kind = it.optString("kind"),
            level = it.optInt("level"), dur = it.optInt("dur"), durMax = it.optInt("dur_max"),
            price = parseMPart(it.optJSONObject("price")),
            stackable = it.optBoolean("stackable", true),
            cnt = it.optInt("cnt", 1).coerceAtLeast(1)
        ) }

    /**
     * Uses the same "ok" check as store, with its own fallback message. success goes through the
     * same missing/null/blank filter as jsonErr.
     */
    suspend fun auction(path: String): AucState {
        val j = Net.getJson(path)
        if (!j.optBoolean("ok")) throw ApiException(400, jsonErr(j) ?: "Аукцион недоступен")
        // Both "filter" and "meta" are optional.
        val f = j.optJSONObject("filter")
        // Without "meta", the meta field is null rather than holding a default AMeta.
        val m = j.optJSONObject("meta")
        // order is "asc" only when the filter object is missing; a filter without "sort_order"
        // yields "". ihave falls back to the top-level key only when there is no filter. In
        // catalog, apick(it)!! cannot be null because it always receives a non-null object.
        return AucState(
            url = j.optString("url"),
            exit = j.optString("exit"),
            mode = j.optString("mode"),
            modes = tabs(j.optJSONArray("modes")),
            error = jsonErr(j),
            success = jsonMsg(j),
            done = j.optBoolean("done"),
            action = j.optString("action"),
            title = f?.optString("title") ?: "",
            sort = f?.optString("sort") ?: "",
            order = f?.optString("sort_order") ?: "asc",
            ihave = f?.optBoolean("ihave") ?: j.optBoolean("ihave"),
            lots = list(j.optJSONArray("lots"), ::alot),
            requests = list(j.optJSONArray("requests"), ::areq),
            blindLots = list(j.optJSONArray("blind_lots"), ::ablind),
            blindLot = j.optJSONObject("blind_lot")?.let(::ablind),
            needAgree = j.optBoolean("need_agree"),
            catalog = list(j.optJSONArray("catalog")) { apick(it)!! },
            picked = apick(j.optJSONObject("picked")),
            meta = m?.let {
                // maxAmount defaults to 30000 and canSuper to true; the cost fields default to NaN
                // through optDouble.
                AMeta(
                    minCost = it.optDouble("min_cost"),
                    commission = it.optDouble("commission"),
                    superCost = it.optDouble("super_cost"),
                    maxAmount = it.optInt("max_amount", 30000),
                    requestNum = it.optInt("request_num"),
                    requestMax = it.optInt("request_max"),
                    canBlind = it.optBoolean("can_blind"),
                    canSuper = it.optBoolean("can_super", true)
                )
            },
            durations = list(j.optJSONArray("durations")) {
                // A duration without "rate" gets 1.0.
                ADur(it.optInt("id"), it.optString("title"), it.optDouble("rate", 1.0))
            },
            page = j.optInt("page"),
            pages = j.optInt("pages"),
            total = j.optInt("total"),
            balance = parseMParts(j.optJSONArray("balance"))
        )
    }

}
