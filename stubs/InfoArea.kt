/*
 * Stand-in for the game's server: the info windows. /api/m/artifact.php shows a thing by its id (any
 * thing World keeps; the asking hero's own things carry the actions the backpack does), a kind of
 * thing by artikul_id (its card here, else what a kept thing of that kind says), or a set by set_id;
 * /api/m/bot_info.php a creature by bot_id or artikul_id;
 * /api/m/effects.php a hero's effects, injuries and curses (by nick, else the asking hero's own);
 * /api/m/user_info.php a player's card by nick or user_id, with what the hero, clan and friends
 * areas tell about the player (World.profileOf, clanOf, isFriend, others) and the fight the player
 * is in (Hero.fightId, kept by the fights area).
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject

class InfoArea(s: GameServer) {
    /** A kind of thing: what its card says beside the thing's own title, quality and level. */
    class Art(val artikulId: Int, val title: String, val quality: Int, val kind: String, val level: Int,
              val skills: List<Pair<String, String>> = emptyList(), val setId: Int = 0, val description: String = "",
              val putonConfirm: Boolean = false)
    class ASet(val id: Int, val title: String, val quality: Int, val description: String, val artikuls: List<Int>)
    class Effect(val artikulId: Int, val name: String, val lifePath: String, val points: Int, val chance: Int,
                 val text: String, val attribPath: String = "", val rest: String = "", val afterFight: Boolean = false)
    class Injury(val name: String, val lifePath: String, val points: Int, val action: String, val effect: String, val removable: Boolean)
    class Curse(val name: String, val description: String, val date: String)
    class Skill(val artikulId: Int, val name: String, val img: String, val damage: Int, val hits: Int, val boi: String,
                val attrs: List<Pair<String, String>>)
    class Bot(val id: Int, val artikulId: Int, val nick: String, val level: Int, val strength: Int, val rejim: String,
              val hp: Int, val mp: Int, val timeout: Int, val skills: List<Skill>)

    private val w = s.world
    val arts = listOf(
        Art(501, "Шлем стража", 2, "Шлем", 8, listOf("Броня" to "+6", "Ловкость" to "-1"), setId = 1),
        Art(502, "Кольчуга следопыта", 3, "Кираса", 10, listOf("Броня" to "+12", "Здоровье" to "+20"), setId = 1),
        Art(505, "Поножи стража", 2, "Поножи", 8, listOf("Броня" to "+5"), setId = 1),
        Art(503, "Меч ополченца", 1, "Оружие", 5, listOf("Урон" to "4–9", "Сила" to "+2")),
        Art(504, "Кольцо ловкости", 4, "Кольцо", 12, listOf("Ловкость" to "+5"), putonConfirm = true),
        Art(601, "Зелье лечения", 1, "Эликсир", 1, listOf("Здоровье" to "+50"), description = "Восстанавливает здоровье в бою."),
        Art(602, "Свиток телепорта", 1, "Свиток", 1, description = "Переносит к городским воротам."),
        Art(513, "Кинжал подмастерья", 2, "Оружие", 1), Art(514, "Стальной нагрудник", 3, "Кираса", 1),
        Art(604, "Эликсир ясности", 2, "Эликсир", 1),
        Art(701, "Целебная трава", 1, "Ресурс", 1), Art(702, "Железная руда", 1, "Ресурс", 1),
        Art(9201, "Укус", 1, "Умение", 1, description = "Зверь вцепляется в противника."),
        Art(9202, "Рёв", 2, "Умение", 1, description = "Оглушает всех рядом."),
        Art(9302, "Благословение стража", 3, "Благословение", 1, description = "Броня выше на 5."),
        Art(9301, "Орден доблести", 4, "Награда", 1, description = "За оборону города."),
    )
    val sets = listOf(ASet(1, "Доспехи стража", 3, "Два предмета: броня +10; три предмета: здоровье +40.", listOf(501, 502, 505)))
    val bots = listOf(
        Bot(1, 9101, "Лесной волк", 6, 14, "Нападает первым", 180, 0, 30,
            listOf(Skill(9201, "Укус", "/images/skills/bite.png", 12, 2, "Кровотечение на 3 хода", listOf("Шанс" to "30%")))),
        Bot(2, 9102, "Старый медведь", 10, 25, "", 420, 60, 0,
            listOf(Skill(9201, "Укус", "/images/skills/bite.png", 18, 1, "", emptyList()),
                Skill(9202, "Рёв", "/images/skills/roar.png", 0, 0, "Оглушение на 1 ход", emptyList()))),
    )
    /** By hero id. */
    val effects = hashMapOf(1 to mutableListOf(
        Effect(601, "Зелье лечения", "elixir/heal", 50, 0, "Здоровье", "hp", rest = "2 боя", afterFight = true),
        Effect(9302, "Благословение стража", "bless/guard", 5, 20, "Броня", rest = "3 ч")))
    val injuries = hashMapOf(1 to mutableListOf(Injury("Ушиб плеча", "injury/shoulder", -2, "Ловкость", "Ловкость ниже на 2", false)))
    val curses = hashMapOf(2 to mutableListOf(Curse("Проклятие молчания", "Не может писать в общий чат.", "18.12.2026 12:00")))
    val awards = hashMapOf(1 to listOf(9301))

    private fun art(id: Int) = arts.firstOrNull { it.artikulId == id }
        ?: w.things.values.firstOrNull { it.artikulId == id }?.let { Art(id, it.title, it.quality, "", it.level) }
    /** The player the request names by nick, else by user_id: a hero with an account or one of the others. */
    private fun hero(c: Call): Hero? {
        val all = w.accounts.map { it.hero } + w.others().map { it.first }
        val nick = c.p("nick").orEmpty()
        return all.firstOrNull { if (nick.isNotBlank()) it.nick.equals(nick, true) else it.id == c.p("user_id")?.toIntOrNull() }
    }

    init {
        s.route("/api/m/artifact.php") { c ->
            val setId = c.p("set_id")?.toIntOrNull() ?: 0
            if (setId > 0) return@route sets.firstOrNull { it.id == setId }?.let { json(set(it)) } ?: refuse("Комплект не найден")
            val id = c.p("artifact_id")?.toIntOrNull() ?: 0
            val item = w.things[id]
            val a = art(item?.artikulId ?: c.p("artikul_id")?.toIntOrNull() ?: 0)
            if (item == null && a == null) refuse("Предмет не найден") else json(thing(c.hero, item, a))
        }
        s.route("/api/m/bot_info.php") { c ->
            val b = bots.firstOrNull { it.id == c.p("bot_id")?.toIntOrNull() } ?: bots.firstOrNull { it.artikulId == c.p("artikul_id")?.toIntOrNull() }
                ?: return@route refuse("Существо не найдено")
            json(JSONObject().put("ok", true).put("nick", b.nick).put("level", b.level).put("stats", b.strength).put("rejim", b.rejim)
                .put("hp", b.hp).put("max_hp", b.hp).put("mp", b.mp).put("max_mp", b.mp).put("timeout", b.timeout)
                .put("effects", JSONArray(b.skills.mapIndexed { i, k ->
                    JSONObject().put("id", i + 1).put("artik", k.img).put("artikul_id", k.artikulId).put("name", k.name)
                        .put("opt", JSONObject().put("uron", k.damage).put("kol_vo_der", k.hits).put("boi", k.boi)
                            .put("attrs", JSONArray(k.attrs.map { (t, v) -> JSONObject().put("title", t).put("value", v) })))
                })))
        }
        s.route("/api/m/effects.php") { c ->
            val h = if (c.p("nick").isNullOrBlank()) c.hero else hero(c) ?: return@route refuse("Персонаж не найден")
            json(JSONObject().put("ok", true).put("nick", h.nick).put("level", h.level)
                .put("effects", JSONArray(effects[h.id].orEmpty().map {
                    JSONObject().put("name", it.name).put("life_path", it.lifePath).put("custom_points", it.points)
                        .put("custom_chance", it.chance).put("description", it.text).put("attrib_path", it.attribPath)
                }))
                .put("injuries", JSONArray(injuries[h.id].orEmpty().map {
                    JSONObject().put("name", it.name).put("life_path", it.lifePath).put("custom_points", it.points)
                        .put("action", it.action).put("effect", it.effect).put("removable", it.removable)
                }))
                .put("punishments", JSONArray(curses[h.id].orEmpty().map {
                    JSONObject().put("name", it.name).put("description", it.description).put("date", it.date)
                })))
        }
        s.route("/api/m/user_info.php") { c ->
            val h = hero(c) ?: return@route refuse("Персонаж «${c.p("nick").orEmpty()}» не найден")
            json(card(c.hero, h))
        }
    }

    /** A thing (item, when one is asked by id) or a kind of thing (a). */
    private fun thing(me: Hero, item: Item?, a: Art?): JSONObject {
        val owned = item != null && item in me.bag
        val o = JSONObject().put("ok", true).put("id", item?.id ?: 0).put("artikul_id", item?.artikulId ?: a!!.artikulId)
            .put("title", item?.title ?: a!!.title).put("kind", a?.kind.orEmpty())
            .put("color", Item.QUALITY_COLORS[item?.quality ?: a!!.quality]).put("img", item?.img ?: "/images/items/${a!!.artikulId}.png")
            .put("level", (item?.level ?: a!!.level).toString()).put("cnt", item?.cnt ?: 1)
            .put("skills", JSONArray(a?.skills.orEmpty().map { (t, v) -> JSONObject().put("title", t).put("value", v) }))
            .put("description", a?.description.orEmpty()).put("owned", owned).put("puton_confirm", a?.putonConfirm == true)
            .put("tags", JSONArray(listOfNotNull(if (item?.worn != null) "Надет" else null, if (a?.putonConfirm == true) "Привязывается при надевании" else null)))
        sets.firstOrNull { it.id == a?.setId }?.let { o.put("set", JSONObject().put("id", it.id).put("title", it.title)) }
        if (item != null) {
            o.put("dur", item.dur).put("dur_max", item.durMax)
            if (item.price > 0) o.put("price", JSONObject().put("type", "money").put("amount", item.price).put("img", "/images/money.png"))
        }
        if (owned) o.put("can_equip", item!!.worn == null && item.slot.isNotBlank()).put("can_unequip", item.worn != null)
            .put("can_use", item.slot == "EFFECT" || item.formUrl.isNotBlank()).put("can_drop", item.worn == null)
        return o
    }

    private fun set(t: ASet) = JSONObject().put("ok", true).put("is_set", true).put("title", t.title)
        .put("color", Item.QUALITY_COLORS[t.quality]).put("description", t.description)
        .put("items", JSONArray(t.artikuls.mapNotNull { art(it) }.map {
            JSONObject().put("artikul_id", it.artikulId).put("title", it.title).put("img", "/images/items/${it.artikulId}.png")
                .put("color", Item.QUALITY_COLORS[it.quality]).put("level_min", it.level)
        }))

    /** The card of player h as the hero me sees it. */
    private fun card(me: Hero, h: Hero): JSONObject {
        val p = w.profileOf(h)
        val clan = w.clanOf(h)
        return JSONObject().put("ok", true).put("id", h.id).put("nick", h.nick).put("level", h.level).put("area", h.area)
            .put("hp", h.hp).put("hp_max", h.hpMax).put("mp", h.mp).put("mp_max", h.mpMax)
            .put("online", w.sessions.values.any { it.hero === h } || w.others().any { it.first.id == h.id && it.second })
            .put("is_self", me === h).put("fight_id", if (h.inFight) h.fightId else 0)
            .put("is_friend", w.isFriend(me, h)).put("effects_cnt", effects[h.id].orEmpty().size)
            .put("clan", clan?.let { JSONObject().put("id", it.id).put("title", it.title).put("img", "/images/clans/${it.id}.png")
                .put("grade", if (it.leader === h) "Глава" else "Боец") } ?: JSONObject.NULL)
            .put("profile", JSONObject().put("real_name", p?.name.orEmpty()).put("city", p?.city.orEmpty()).put("about", p?.about.orEmpty()))
            .put("items", JSONArray(h.bag.filter { it.worn != null }.map {
                JSONObject().put("id", it.id).put("artikul_id", it.artikulId).put("img", it.img).put("color", it.color)
            }))
            .put("effects", JSONArray(effects[h.id].orEmpty().map { e ->
                val a = art(e.artikulId)
                JSONObject().put("artikul_id", e.artikulId).put("title", e.name).put("img", "/images/items/${e.artikulId}.png")
                    .put("color", Item.QUALITY_COLORS[a?.quality ?: 1]).put("rest", e.rest).put("del_after_fight", e.afterFight)
                    .put("desc", a?.description.orEmpty())
            }))
            .put("awards", JSONArray(awards[h.id].orEmpty().mapNotNull { art(it) }.map {
                JSONObject().put("artikul_id", it.artikulId).put("title", it.title).put("desc", it.description)
                    .put("img", "/images/items/${it.artikulId}.png").put("color", Item.QUALITY_COLORS[it.quality])
            }))
            .put("gifts", JSONArray(w.gifts[h.id].orEmpty().map {
                JSONObject().put("id", it.id).put("artikul_id", it.artikulId).put("title", it.title).put("img", it.img).put("color", it.color)
            }))
    }
}
