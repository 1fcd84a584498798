/*
 * Stand-in for the game's server: crafting. The hero's professions with their skill, the recipes of
 * each, their ingredients counted from the bag (World's Hero.bag), favourites per hero, and the
 * craft itself, which takes the ingredients out of the bag and puts the product in.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class CraftArea(s: GameServer) {
    private val w = s.world

    class Prof(val id: Int, val title: String, val isCraft: Boolean)
    class Recipe(val id: Int, val prof: Int, val artikulId: Int, val title: String, val skillNeed: Int,
                 val ings: List<Pair<Int, Int>>, val multi: Boolean = false, val group: Int = 2,
                 val slot: String = "", val quality: Int = 1)

    val profs = listOf(Prof(1, "Кузнец", true), Prof(2, "Алхимик", true), Prof(3, "Рудокоп", false))
    val recipes = listOf(
        Recipe(11, 1, 513, "Кинжал подмастерья", 10, listOf(702 to 4), slot = "RHAND", quality = 2),
        Recipe(12, 1, 514, "Стальной нагрудник", 50, listOf(702 to 10), slot = "BODY", quality = 3),
        Recipe(21, 2, 601, "Зелье лечения", 5, listOf(701 to 3), multi = true, group = 3, slot = "EFFECT"),
        Recipe(22, 2, 604, "Эликсир ясности", 20, listOf(701 to 2, 703 to 1), group = 3, slot = "EFFECT", quality = 2),
    )
    /** Ingredient titles by artikul id (what the bag may lack has no item to read it from). */
    val names = mapOf(701 to "Целебная трава", 702 to "Железная руда", 703 to "Кровь василиска")
    /** Each hero's skill per profession id, and favourite recipe ids, by hero id. */
    val skills = HashMap<Int, MutableMap<Int, Int>>()
    val favorites = HashMap<Int, MutableSet<Int>>()
    fun skill(h: Hero) = skills.getOrPut(h.id) { mutableMapOf(1 to 25, 2 to 40, 3 to 60) }

    init {
        s.route("/api/m/craft.php") { c ->
            val h = c.hero
            val fav = favorites.getOrPut(h.id) { mutableSetOf() }
            val r = recipes.firstOrNull { it.id == c.p("recipe_id")?.toIntOrNull() }
            var done: String? = null
            when (c.p("action").takeIf { c.method == "POST" }) {
                null -> {}
                "favorite" -> { r ?: return@route refuse("Рецепт не найден"); if (!fav.remove(r.id)) fav += r.id }
                "craft" -> {
                    r ?: return@route refuse("Рецепт не найден")
                    val n = c.p("cnt")?.toIntOrNull() ?: 1
                    if (n < 1 || (n > 1 && !r.multi)) return@route refuse("Неверное количество")
                    if ((skill(h)[r.prof] ?: 0) < r.skillNeed) return@route refuse("Нужен навык ${r.skillNeed}")
                    val short = r.ings.filter { (a, need) -> have(h, a) < need * n }
                    if (short.isNotEmpty()) return@route refuse("Не хватает: " + short.joinToString { (a, need) -> "${names[a]} (${have(h, a)}/${need * n})" })
                    r.ings.forEach { (a, need) -> take(h, a, need * n) }
                    h.bag.firstOrNull { it.artikulId == r.artikulId && it.group != 2 && it.worn == null }?.let { it.cnt += n }
                        ?: run { h.bag += w.item(r.artikulId, r.title, n, r.group, r.slot, r.quality) }
                    done = "Создано: ${r.title} ×$n"
                }
                else -> return@route refuse("Неизвестное действие")
            }
            val mode = c.p("mode")?.toIntOrNull()?.takeIf { it != 0 } ?: profs.first { it.isCraft }.id
            val list = recipes.filter { it.prof == mode && (c.p("filter") != "favorite" || it.id in fav) }
            json(JSONObject().put("ok", true).put("success", done)
                .put("profs", JSONArray(profs.map {
                    JSONObject().put("id", it.id).put("title", it.title).put("skill", skill(h)[it.id] ?: 0).put("is_craft", it.isCraft)
                }))
                .put("recipes", JSONArray(list.map { recipe(h, it, it.id in fav) })))
        }
    }

    /** How many of the thing the bag holds, worn ones left out. */
    private fun have(h: Hero, artikulId: Int) = h.bag.filter { it.artikulId == artikulId && it.worn == null }.sumOf { it.cnt }

    /** Takes n of the thing out of the bag, emptied stacks going away. */
    private fun take(h: Hero, artikulId: Int, n: Int) {
        var left = n
        h.bag.filter { it.artikulId == artikulId && it.worn == null }.forEach {
            val k = minOf(left, it.cnt); it.cnt -= k; left -= k
            if (it.cnt == 0) h.bag.remove(it)
        }
    }

    private fun recipe(h: Hero, r: Recipe, fav: Boolean): JSONObject {
        val max = r.ings.minOf { (a, need) -> have(h, a) / need }
        return JSONObject().put("id", r.id).put("title", r.title).put("img", "/images/items/${r.artikulId}.png")
            .put("color", Item.QUALITY_COLORS[r.quality]).put("artikul_id", r.artikulId).put("skill_need", r.skillNeed)
            .put("cooldown", "").put("can_craft", (skill(h)[r.prof] ?: 0) >= r.skillNeed && max >= 1)
            .put("favorite", fav).put("multi", r.multi).put("max_cnt", if (r.multi) maxOf(max, 1) else 1)
            .put("ings", JSONArray(r.ings.map { (a, need) ->
                JSONObject().put("title", names[a]).put("have", have(h, a)).put("need", need).put("artikul_id", a)
            }))
    }
}
