/*
 * Stand-in for the game's server: the hero's window (/api/m/hero.php). GET gives one tab by mode
 * (skills, achievement, pets, combo, profile) and echoes the mode; POST saves the profile or
 * summons, recalls and rests a pet, and answers with the tab it was sent from. Skills and
 * achievements are worked out from the hero and what the hero wears (World's bag); the profile,
 * the pets and the learned combos are this area's own state.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class HeroArea(s: GameServer) {
    class Profile(var name: String = "", var city: String = "", var about: String = "")
    class Pet(val id: Int, val title: String, val artikulId: Int, val type: String, val level: Int,
              var satiation: Int, var active: Boolean = false)
    class Combo(val a: String, val b: String, val level: Int, val time: String, val active: Boolean)
    class Achievement(val group: Int, val name: String, val about: String, val ball: Int, val got: (Hero) -> Boolean)

    private val profiles = HashMap<Int, Profile>()
    private val pets = HashMap<Int, MutableList<Pet>>()
    private val combos = HashMap<Int, MutableList<Combo>>()
    private fun petsOf(h: Hero) = pets.getOrPut(h.id) {
        if (h.id == 1) mutableListOf(Pet(1, "Рыжий лис", 851, "Лис", 3, 80), Pet(2, "Серый волк", 852, "Волк", 5, 0))
        else mutableListOf()
    }
    private fun combosOf(h: Hero) = combos.getOrPut(h.id) {
        mutableListOf(Combo("Удар в голову", "Удар в корпус", 1, "2 хода", true), Combo("Блок", "Удар в ноги", 2, "3 хода", false))
    }
    private fun worn(h: Hero, vararg bases: String) = h.bag.filter { it.worn != null && BackpackArea.base(it.worn!!) in bases }

    private val achievements = listOf(
        Achievement(1, "Первая кровь", "Достигните 2 уровня", 5) { it.level >= 2 },
        Achievement(1, "Ветеран", "Достигните 20 уровня", 30) { it.level >= 20 },
        Achievement(2, "При оружии", "Наденьте оружие", 10) { h -> worn(h, "RHAND", "LHAND", "BOW").isNotEmpty() },
        Achievement(2, "В полном облачении", "Наденьте пять вещей", 20) { h -> h.bag.count { it.worn?.startsWith("POCKET") == false } >= 5 },
    )

    init {
        s.world.profileOf = { profiles[it.id] }
        s.route("/api/m/hero.php") { c ->
            val h = c.hero
            val mode = c.p("mode") ?: "skills"
            if (c.method != "POST") return@route json(page(h, mode, c.p("group_id")?.toIntOrNull() ?: 0))
            val pet = petsOf(h).firstOrNull { it.id == c.p("pet_id")?.toIntOrNull() }
            val done = when (c.p("action")) {
                "save_profile" -> {
                    val name = c.p("name").orEmpty().trim()
                    if (name.length > 30) return@route refuse("Имя не длиннее 30 букв")
                    profiles[h.id] = Profile(name, c.p("city").orEmpty().trim(), c.p("about").orEmpty().trim())
                    "Анкета сохранена"
                }
                "pet_puton", "pet_putoff", "pet_rest" -> when {
                    pet == null -> return@route refuse("Питомец не найден")
                    c.p("action") == "pet_putoff" -> { pet.active = false; "${pet.title} отозван" }
                    c.p("action") == "pet_rest" -> { pet.active = false; pet.satiation = 100; "${pet.title} отдохнул" }
                    pet.satiation < 10 -> return@route refuse("${pet.title} голоден, дайте ему отдохнуть")
                    else -> { petsOf(h).forEach { it.active = it === pet }; "${pet.title} призван" }
                }
                else -> return@route refuse("Неизвестное действие")
            }
            json(page(h, mode, 0).put("success", done))
        }
    }

    /** One tab of the window, with the balance and the profile that every tab carries. */
    private fun page(h: Hero, mode: String, group: Int): JSONObject {
        val p = profiles.getOrPut(h.id) { Profile() }
        val o = JSONObject().put("ok", true).put("mode", mode).put("balance", heroBalance(h))
            .put("profile", JSONObject().put("name", p.name).put("city", p.city).put("about", p.about))
        when (mode) {
            "skills" -> {
                fun row(title: String, self: Int, art: Int) =
                    JSONObject().put("title", title).put("self", self).put("art", art).put("inj", 0).put("value", self + art)
                fun bonus(vararg bases: String) = worn(h, *bases).sumOf { it.quality }
                o.put("groups", JSONArray()
                    .put(JSONObject().put("title", "Характеристики").put("items", JSONArray()
                        .put(row("Сила", 5 + h.level / 2, bonus("RHAND", "LHAND", "BOW")))
                        .put(row("Ловкость", 5 + h.level / 3, bonus("RING", "AMULET", "GLOVE")))
                        .put(row("Выносливость", 5 + h.level / 2, bonus("HEAD", "BODY", "ARMOR", "LEG", "FOOT", "SHOULDER")))))
                    .put(JSONObject().put("title", "Мастерство").put("items", JSONArray()
                        .put(row("Владение оружием", h.level, 0)))))
                o.put("reputations", JSONArray().put(JSONObject().put("title", "Гильдия охотников").put("value", h.level * 10)))
            }
            "achievement" -> {
                val got = achievements.filter { it.got(h) }
                o.put("total_weight", got.sumOf { it.ball }).put("total_done", got.size)
                o.put("groups", JSONArray().put(group("0", "🏆", "Все")).put(group("1", "⚔", "Бои")).put(group("2", "🎒", "Снаряжение")))
                o.put("achievements", JSONArray(achievements.filter { group == 0 || it.group == group }.map {
                    JSONObject().put("name", it.name).put("about", it.about).put("ball", it.ball.toString())
                        .put("price", it.ball).put("get", if (it in got) 1 else 0).put("pic", "/images/achievements/${it.group}.png")
                }))
            }
            "pets" -> o.put("pets", JSONArray(petsOf(h).map {
                JSONObject().put("id", it.id).put("title", it.title).put("img", "/images/pets/${it.artikulId}.png")
                    .put("color", "#1eff00").put("level", it.level).put("type", it.type)
                    .put("satiation", it.satiation).put("active", it.active)
            }))
            "combo" -> o.put("combos", JSONArray(combosOf(h).map {
                JSONObject().put("a", it.a).put("b", it.b).put("active", if (it.active) 1 else 0).put("time", it.time).put("level", it.level)
            }))
        }
        return o
    }

    private fun group(id: String, icon: String, name: String) = JSONObject().put("id", id).put("icon", icon).put("name", name)
}
