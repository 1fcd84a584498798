/*
 * Stand-in for the game's server: the hero's backpack (/api/m/backpack.php). Its sections are the
 * bag's groups (Item.group), the battle bag (external=1) holds the things that go into combat
 * pockets, and the doll's slots and the pockets hold what the hero wears (Item.worn). The actions
 * put on, take off, use, drop and switch the doll's style change that state, and every answer is
 * the whole backpack as it then stands.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

class BackpackArea(s: GameServer) {
    private val w = s.world
    /** Heroes whose doll shows their armour rather than their style (switch_style), by id. */
    private val armourShown = HashSet<Int>()

    init {
        s.route("/api/m/backpack.php") { c ->
            val h = c.hero
            val act = c.p("action").orEmpty()
            val item = c.p("artifact_id")?.toIntOrNull()?.let { id -> h.bag.firstOrNull { it.id == id } }
            if (act == "use" && item != null && item.formUrl.isNotBlank()) return@route json(JSONObject().put("form_url", item.formUrl))
            try {
                val done = act(h, act, item, c.p("slot_num")?.toIntOrNull())
                json(backpack(h, c.p("external") == "1", c.p("group")?.toIntOrNull() ?: 2).put("success", done))
            } catch (e: Refused) { refuse(e.message!!) }
        }
    }

    private class Refused(msg: String) : Exception(msg)
    private fun fail(msg: String): Nothing = throw Refused(msg)

    /** Does the action and gives the text to show after it (null for none); refuses by throwing. */
    private fun act(h: Hero, act: String, item: Item?, slotNum: Int?): String? {
        if (act == "") return null
        if (act == "switch_style") { if (!armourShown.remove(h.id)) armourShown += h.id; return null }
        item ?: fail("Предмет не найден")
        return when (act) {
            "puton" -> putOn(h, item, slotNum)
            "putoff" -> { item.worn ?: fail("Предмет не надет"); item.worn = null; "Вы сняли «${item.title}»" }
            "use" -> {
                if (item.slot != "EFFECT") fail("Этот предмет нельзя использовать")
                if (--item.cnt <= 0) h.bag.remove(item)
                "Вы использовали «${item.title}»"
            }
            "drop" -> { if (item.worn != null) fail("Сначала снимите предмет"); h.bag.remove(item); "Предмет «${item.title}» выброшен" }
            else -> fail("Неизвестное действие")
        }
    }

    /**
     * Puts the item on: into the asked or first free pocket, or into the first free slot of its
     * base (else the first one, whose thing goes back to the bag).
     */
    private fun putOn(h: Hero, item: Item, slotNum: Int?): String {
        val slots = SLOTS.keys.filter { base(it) == item.slot }
        when {
            item.worn != null -> fail("Предмет уже надет")
            item.slot != "EFFECT" && slots.isEmpty() -> fail("Этот предмет нельзя надеть")
            item.level > h.level -> fail("Нужен ${item.level} уровень")
        }
        val worn = h.bag.filter { it.worn != null }.associateBy { it.worn!! }
        val slot = if (item.slot == "EFFECT") "POCKET" + (slotNum?.takeIf { it in 1..POCKETS }
            ?: (1..POCKETS).firstOrNull { "POCKET$it" !in worn } ?: fail("Все карманы заняты"))
        else slots.firstOrNull { it !in worn } ?: slots.first()
        worn[slot]?.worn = null
        item.worn = slot
        return if (item.slot == "EFFECT") "«${item.title}» в кармане #${slot.removePrefix("POCKET")}" else "Вы надели «${item.title}»"
    }

    /** The whole backpack: the asked section (or the battle bag), the doll, the pockets and the hero's figures. */
    private fun backpack(h: Hero, external: Boolean, asked: Int): JSONObject {
        val free = h.bag.filter { it.worn == null }
        val group = GROUPS.keys.firstOrNull { it == (GROUP_ALIAS[asked] ?: asked) } ?: GROUPS.keys.first()
        val shown = if (external) free.filter { it.slot == "EFFECT" } else free.filter { it.group == group }
        val equipped = JSONArray()
        SLOTS.forEach { (slot, label) ->
            val it = h.bag.firstOrNull { it.worn == slot }
            equipped.put(JSONObject().put("slot", slot).put("base", base(slot)).put("label", label).put("item", it?.let { item(h, it) } ?: JSONObject.NULL))
        }
        val pockets = JSONArray()
        h.bag.filter { it.worn?.startsWith("POCKET") == true }
            .forEach { pockets.put(item(h, it).put("slot_num", it.worn!!.removePrefix("POCKET").toInt())) }
        val groups = JSONArray()
        GROUPS.forEach { (id, title) -> groups.put(JSONObject().put("id", id).put("title", title).put("cnt", free.count { it.group == id })) }
        return JSONObject().put("ok", true).put("group", group).put("uid", h.id).put("nick", h.nick).put("level", h.level)
            .put("hp", h.hp).put("hp_max", h.hpMax).put("mp", h.mp).put("mp_max", h.mpMax)
            .put("show_style", h.id !in armourShown).put("doll", JSONObject().put("uid", h.id).put("nick", h.nick))
            .put("bag_used", free.size).put("bag_max", BAG_MAX).put("balance", heroBalance(h))
            .put("groups", groups).put("battle_cnt", free.count { it.slot == "EFFECT" })
            .put("equipped", equipped).put("pockets", pockets).put("pockets_max", POCKETS)
            .put("items", JSONArray(shown.map { item(h, it) }))
    }

    private fun item(h: Hero, it: Item) = JSONObject().put("id", it.id).put("artikul_id", it.artikulId)
        .put("title", it.title).put("img", it.img).put("color", it.color).put("cnt", it.cnt)
        .put("dur", it.dur).put("dur_max", it.durMax).put("equip_slot", it.slot)
        .put("can_puton", it.worn == null && it.slot.isNotBlank()).put("can_use", it.formUrl.isNotBlank() || it.slot == "EFFECT")
        .put("can_drop", it.worn == null).put("ord", h.bag.indexOf(it)).put("quality", it.quality)
        .put("kind", GROUPS[it.group].orEmpty()).put("kind_id", it.group)

    companion object {
        const val BAG_MAX = 60
        const val POCKETS = 4
        val GROUPS = linkedMapOf(2 to "Снаряжение", 3 to "Эликсиры и свитки", 4 to "Ресурсы")
        /** The app looks for pocket things in section 1 (magic); here they lie among the elixirs. */
        val GROUP_ALIAS = mapOf(1 to 3)
        /** The doll's slots and their labels; a slot's base is its name without the number. */
        val SLOTS = linkedMapOf(
            "HEAD" to "Шлем", "SHOULDER" to "Плечи", "BODY" to "Кираса", "ARMOR" to "Доспех", "GLOVE" to "Перчатки",
            "LEG" to "Поножи", "FOOT" to "Сапоги", "RHAND" to "Оружие", "LHAND" to "Щит", "BOW" to "Лук",
            "BANNER" to "Знамя", "RING1" to "Кольцо", "RING2" to "Кольцо", "AMULET1" to "Амулет", "AMULET2" to "Амулет",
            "BELT1" to "Пояс", "BELT2" to "Пояс", "ACCESSORY1" to "Аксессуар", "ACCESSORY2" to "Аксессуар",
            "QUIVER" to "Колчан", "BANGLE" to "Браслет", "PR_BAG" to "Профессия",
        )
        fun base(slot: String) = slot.trimEnd('1', '2', '3', '4')
    }
}

/** The hero's money as the windows' balance bar shows it: coins (gold, silver, bronze) and gold. */
fun heroBalance(h: Hero): JSONArray {
    val c = (h.money * 100).roundToLong()
    return JSONArray().put(JSONObject().put("type", "money").put("amount", h.money)
        .put("coins", JSONArray().put(c / 10000).put(c / 100 % 100).put(c % 100)))
        .put(JSONObject().put("type", "gold").put("amount", h.gold).put("img", "/images/gold.png").put("title", "Золото"))
}
