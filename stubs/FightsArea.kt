/*
 * Stand-in for the game's server: the fights. GET /api/m/fights.php?tab= gives a tab's state (every
 * tab says whether the hero is in a fight; arena: passes and their prices, elixirs, builds, my
 * lobby and the open ones; bg: the battlegrounds penalty; dungeons: the group-finder queue), and a
 * POST with action= changes it and answers with the tab's new state and a "success" text:
 * create_room, join_room, dispose, start_fight, buy_propusk (arena), remove_penalty (bg), confirm,
 * leave, remove_ban (dungeons). A reply that leads into a fight carries its page as "url".
 * A lobby's fight puts its heroes in the fight (Hero.inFight, Hero.fightId; it spends a pass each)
 * and ends by itself after FIGHT_MS: the side with more levels wins, and each hero's drop is counted
 * (experience, honour; winners get coins, crystals and a token into the bag). A lobby whose creator
 * is not signed in (a player of the stand-in) starts as soon as a second player joins it.
 * GET /api/m/fight_result.php?fight_id= gives a finished fight as one of its heroes sees it: pending
 * for PENDING_MS after its end, then with the drop still being counted until DROP_MS.
 * GET /api/m/fights.php?tab=fight_info&fight_id= gives any kept fight, running or finished, as the
 * fight's card: its place, outcome and both teams (each fighter's hit points at the start and end,
 * damage, kills). Мирослава's last fight, #500 against a bot, lasted five minutes and ended an hour
 * before the start.
 */
package ru.bradatro.stub

import org.json.JSONArray
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.schedule

/** A lobby of the Arena of equals: its elixir, creator, members with their builds and its fight. */
class Room(val id: Int, val el: Int, val creator: Hero) {
    val members = mutableListOf<Pair<Hero, Int>>()
    var fight: Fight? = null
}

/** A hero in a fight (or a bot, by its artikul), with what he did and got. */
class Fighter(val hero: Hero, val team: Int, val bot: Int = 0) {
    var exp = 0; var dmg = 0; var kills = 0; var honor = 0; var injury = false
    val hpStart = hero.hp; var hpEnd = hero.hp
    var coins: Triple<Int, Int, Int>? = null; var crystals = 0.0; var item: Item? = null
}

class Fight(val id: Int, val title: String, val fighters: List<Fighter>, val startedAt: Long = System.currentTimeMillis()) {
    /** When it ended (ms); 0 while it goes on. */
    var endedAt = 0L
    /** The winning team; 0 for a draw. */
    var winner = 0
}

/** A hero's place in the dungeon group finder: ready to enter from readyAt, or a queue penalty. */
class DQueue(val title: String, val readyAt: Long, var inQueue: Boolean = true, var banUntil: Long = 0)

class FightsArea(private val s: GameServer) {
    private val w = s.world
    private val timer = Timer(true)
    private var nextRoom = 0
    private var nextFight = 500
    val rooms = mutableListOf<Room>()
    val fights = mutableListOf<Fight>()
    /** Today's passes and the bought ones, by hero id. */
    val passes = HashMap<Int, Int>()
    val extra = HashMap<Int, Int>()
    /** Battlegrounds penalties (until, ms) and dungeon queues, by hero id. */
    val penalties = HashMap<Int, Long>()
    val queues = HashMap<Int, DQueue>()

    private class Refused(msg: String) : Exception(msg)
    private fun no(msg: String): Nothing = throw Refused(msg)
    private fun now() = System.currentTimeMillis()

    init {
        val hero = w.accounts[0].hero
        rooms += Room(++nextRoom, 2, w.accounts[1].hero).also { it.members += it.creator to 2 }
        penalties[hero.id] = now() + 25 * 60_000
        queues[hero.id] = DQueue("Пещера троллей", now() + 60_000)
        val mira = w.accounts[1].hero
        val troll = Hero(0, "Лесной тролль", 9, 300, 300, 0, 0, 0.0)
        fights += Fight(500, "Арена равных · 1×1", listOf(Fighter(mira, 1), Fighter(troll, 2, bot = 77)), now() - 3_900_000).also { f ->
            mira.fightId = f.id; f.winner = 1; f.endedAt = now() - 3_600_000
            f.fighters[0].apply { dmg = 300; kills = 1; exp = 90; hpEnd = 120 }
            f.fighters[1].apply { dmg = 130; hpEnd = 0 }
        }

        s.route("/api/m/fights.php") { c ->
            val h = c.hero
            val tab = c.p("tab").orEmpty()
            val action = c.p("action")
            if (tab == "fight_info") return@route json(fights.firstOrNull { it.id == c.p("fight_id")?.toIntOrNull() }?.let { info(it) }
                ?: JSONObject().put("ok", false).put("error", "Бой не найден"))
            if (c.method != "POST" || action == null) return@route json(view(h, tab))
            val (done, url) = try { act(c, h, action) } catch (e: Refused) { return@route refuse(e.message!!) }
            json(view(h, tab).put("success", done).apply { if (url != null) put("url", url) })
        }
        s.route("/api/m/fight_result.php") { c ->
            val f = fights.firstOrNull { it.id == c.p("fight_id")?.toIntOrNull() }
            val me = f?.fighters?.firstOrNull { it.hero === c.hero }
            if (f == null || me == null) return@route json(JSONObject().put("error", "Бой не найден"), 404)
            val since = now() - f.endedAt
            if (f.endedAt == 0L || since < PENDING_MS) json(JSONObject().put("pending", true))
            else json(result(f, me, since >= DROP_MS))
        }
    }

    private fun view(h: Hero, tab: String): JSONObject {
        val o = JSONObject().put("ok", true).put("tab", tab).put("in_fight", h.inFight)
        when (tab) {
            "arena" -> arena(h, o)
            "bg" -> penalties[h.id]?.takeIf { it > now() }?.let {
                o.put("penalty", JSONObject().put("rest", "${(it - now() + 59_999) / 60_000} мин."))
            }
            "dungeons" -> queues[h.id]?.let { q ->
                o.put("queue", JSONObject().put("title", q.title).put("locked", q.banUntil > now())
                    .put("confirm", q.inQueue && now() >= q.readyAt))
            }
        }
        return o
    }

    /** A fight's card, with the key names of both readers of the card (e.g. username and nick). */
    private fun info(f: Fight): JSONObject {
        val done = f.endedAt > 0
        val o = JSONObject().put("ok", true).put("fight_id", f.id).put("running", !done)
            .put("area", f.title.substringBefore(" · ")).put("fight_title", f.title)
            .put("start_time", "${f.startedAt}").put("end_time", "${f.endedAt}")
        if (done) o.put("result_type", if (f.winner == 0) "Ничья" else "Победа команды ${f.winner}")
            .put("winner_team", f.winner).put("win_team", f.winner)
        for (t in 1..2) o.put("team$t", JSONArray(f.fighters.filter { it.team == t }.map { x ->
            val h = x.hero
            JSONObject().put("user_id", if (x.bot > 0) 0 else h.id).put("username", h.nick).put("nick", h.nick)
                .put("class_code", "${h.kind}").put("clan", w.clanOf(h)?.title.orEmpty()).put("level", h.level)
                .put("bot", x.bot > 0).put("bot_artikul_id", x.bot).put("dead", done && x.hpEnd == 0)
                .put("hp_start", x.hpStart).put("hp_end", x.hpEnd).put("hp", x.hpEnd).put("hp_max", h.hpMax)
                .put("dmg", x.dmg).put("kills", x.kills)
        }))
        return o
    }

    private fun arena(h: Hero, o: JSONObject) {
        o.put("signups_open", true).put("level_ok", h.level >= MIN_LEVEL)
            .put("passes", passes.getOrPut(h.id) { DAILY_PASSES }).put("extra_passes", extra[h.id] ?: 0)
            .put("buy_gold", JSONObject().put("type", "money").put("title", "Золото").put("amount", PASS_GOLD)
                .put("coins", JSONArray().put(PASS_GOLD).put(0).put(0)).put("img", "/images/money.png"))
            .put("buy_dmd", JSONObject().put("type", "crystal").put("title", "Бриллианты").put("amount", PASS_CRYSTALS)
                .put("img", "/images/crystal.png"))
            .put("elixirs", titles(ELIXIRS)).put("trends", titles(TRENDS))
        val mine = lobbyOf(h)
        mine?.let { r ->
            o.put("my_lobby", JSONObject().put("room_id", r.id).put("el_title", ELIXIRS[r.el])
                .put("can_start", r.creator === h && r.fight == null && r.members.size >= 2).put("can_dispose", r.fight == null)
                .put("slots", SLOTS).put("filled", r.members.size).put("fmt", fmt(r.members.size)).put("in_fight", r.fight != null)
                .put("members", JSONArray(r.members.map { (m, t) ->
                    JSONObject().put("nick", m.nick).put("user_id", m.id).put("level", m.level)
                        .put("is_creator", m === r.creator).put("is_me", m === h).put("trend_title", TRENDS[t])
                })))
        }
        o.put("rooms", JSONArray(rooms.filter { it.fight == null && it !== mine }.map { r ->
            JSONObject().put("id", r.id).put("el_title", ELIXIRS[r.el]).put("filled", r.members.size).put("slots", SLOTS)
                .put("creator_nick", r.creator.nick).put("full", r.members.size >= SLOTS)
        }))
    }

    private fun titles(m: Map<Int, String>) = JSONArray(m.map { (id, t) -> JSONObject().put("id", id).put("title", t) })
    private fun fmt(n: Int) = if (n >= 2) "${n / 2}×${n / 2}" else ""
    private fun lobbyOf(h: Hero) = rooms.firstOrNull { r -> r.members.any { it.first === h } }

    /** Does an action; gives its success text and the page it leads to, or throws Refused. */
    private fun act(c: Call, h: Hero, action: String): Pair<String, String?> = when (action) {
        "create_room", "join_room" -> {
            if (h.inFight) no("Вы в бою")
            if (lobbyOf(h) != null) no("Вы уже в лобби")
            if (h.level < MIN_LEVEL) no("Арена равных — с $MIN_LEVEL уровня")
            if (passes.getOrPut(h.id) { DAILY_PASSES } + (extra[h.id] ?: 0) <= 0) no("Пропуски на сегодня закончились")
            val trend = c.p("trend")?.toIntOrNull()?.takeIf { it in TRENDS } ?: no("Выберите раскачку")
            if (action == "create_room") {
                val el = c.p("el")?.toIntOrNull()?.takeIf { it in ELIXIRS } ?: no("Выберите эликсир")
                val r = Room(++nextRoom, el, h).also { it.members += h to trend; rooms += it }
                "Лобби #${r.id} создано" to null
            } else {
                val r = rooms.firstOrNull { it.id == c.p("room_id")?.toIntOrNull() && it.fight == null } ?: no("Лобби не найдено")
                if (r.members.size >= SLOTS) no("Лобби заполнено")
                r.members += h to trend
                if (w.sessions.values.none { it.hero === r.creator }) { start(r); "Бой начинается" to "/fight.php" }
                else "Вы вошли в лобби #${r.id}" to null
            }
        }
        "dispose" -> {
            val r = lobbyOf(h) ?: no("Вы не в лобби")
            if (r.fight != null) no("Бой уже идёт")
            if (r.creator === h) { rooms -= r; "Лобби распущено" to null }
            else { r.members.removeAll { it.first === h }; "Вы вышли из лобби" to null }
        }
        "start_fight" -> {
            val r = lobbyOf(h) ?: no("Вы не в лобби")
            if (r.creator !== h) no("Начать бой может только создатель лобби")
            if (r.fight != null) no("Бой уже идёт")
            if (r.members.size < 2) no("Нужно хотя бы два игрока")
            start(r); "Бой начинается" to "/fight.php"
        }
        "buy_propusk" -> {
            when (c.p("type")) {
                "1" -> { if (h.money < PASS_GOLD * 100) no("Недостаточно золота"); h.money -= PASS_GOLD * 100 }
                "3" -> { if (h.gold < PASS_CRYSTALS) no("Недостаточно бриллиантов"); h.gold -= PASS_CRYSTALS }
                else -> no("Неизвестный способ оплаты")
            }
            extra[h.id] = (extra[h.id] ?: 0) + 5
            "Куплено пропусков: 5" to null
        }
        "remove_penalty" -> {
            if ((penalties.remove(h.id) ?: 0) <= now()) no("Штрафа нет")
            "Штраф снят" to null
        }
        "confirm" -> {
            val q = queues[h.id]?.takeIf { it.inQueue && now() >= it.readyAt } ?: no("Группа ещё не собрана")
            queues -= h.id
            "Вход в подземелье «${q.title}»" to "/area.php"
        }
        "leave" -> {
            val q = queues[h.id]?.takeIf { it.inQueue } ?: no("Вы не в очереди")
            if (now() >= q.readyAt) {
                q.inQueue = false; q.banUntil = now() + BAN_MS
                "Вы отказались от собранной группы: штраф очереди" to null
            } else { queues -= h.id; "Вы покинули очередь" to null }
        }
        "remove_ban" -> {
            val q = queues[h.id]?.takeIf { it.banUntil > now() } ?: no("Штрафа нет")
            if (q.inQueue) q.banUntil = 0 else queues -= h.id
            "Штраф снят" to null
        }
        else -> no("Неизвестное действие")
    }

    /** The lobby's fight begins: its heroes alternate between two teams; each spends a pass. */
    private fun start(r: Room) {
        val f = Fight(++nextFight, "Арена равных · ${fmt(r.members.size)}", r.members.mapIndexed { i, (m, _) -> Fighter(m, i % 2 + 1) })
        r.fight = f; fights += f
        for (x in f.fighters) {
            x.hero.inFight = true; x.hero.fightId = f.id
            if ((passes[x.hero.id] ?: DAILY_PASSES) > 0) passes[x.hero.id] = (passes[x.hero.id] ?: DAILY_PASSES) - 1
            else extra[x.hero.id] = (extra[x.hero.id] ?: 0) - 1
        }
        timer.schedule(FIGHT_MS) { synchronized(s) { end(r, f) } }
    }

    private fun end(r: Room, f: Fight) {
        val levels = f.fighters.groupBy { it.team }.mapValues { (_, l) -> l.sumOf { it.hero.level } }
        val (one, two) = (levels[1] ?: 0) to (levels[2] ?: 0)
        f.winner = if (one > two) 1 else if (two > one) 2 else 0
        for (x in f.fighters) {
            val h = x.hero
            val won = x.team == f.winner
            x.dmg = h.level * if (won) 25 else 15
            x.exp = h.level * if (won) 10 else if (f.winner == 0) 5 else 3
            x.hpEnd = if (won) maxOf(1, x.hpStart - h.hpMax / 4) else if (f.winner == 0) x.hpStart / 2 else 0
            if (won) {
                x.kills = 1; x.honor = 5
                x.coins = Triple(0, 35, 20); x.crystals = 0.5
                x.item = w.item(804, "Знак арены", group = 4, quality = 3, price = 2.0).also { h.bag += it }
                h.money += 35.2; h.gold += 0.5
            } else x.injury = f.winner != 0
            h.inFight = false
        }
        f.endedAt = now()
        rooms -= r
    }

    private fun result(f: Fight, me: Fighter, ready: Boolean): JSONObject {
        val drop = JSONObject().put("ready", ready)
        if (ready) {
            drop.put("exp", me.exp).put("honor", me.honor)
            me.coins?.let { (g, sv, c) -> drop.put("coins", JSONObject().put("gold", g).put("silver", sv).put("copper", c)) }
            drop.put("money", JSONArray(listOfNotNull(me.crystals.takeIf { it > 0 }?.let {
                JSONObject().put("title", "Кристаллы").put("amount", it).put("img", "/images/crystal.png")
            })))
            drop.put("items", JSONArray(listOfNotNull(me.item?.let {
                JSONObject().put("id", it.id).put("title", it.title).put("cnt", it.cnt).put("color", it.color).put("img", it.img)
            })))
        }
        return JSONObject().put("title", f.title).put("my_team", me.team)
            .put("result", if (f.winner == 0) "draw" else if (f.winner == me.team) "win" else "lose")
            .put("teams", JSONArray(listOf(1, 2).map { t ->
                JSONObject().put("team", t).put("players", JSONArray(f.fighters.filter { it.team == t }.map { x ->
                    JSONObject().put("id", x.hero.id).put("user_id", if (x.bot > 0) 0 else x.hero.id).put("name", x.hero.nick).put("level", x.hero.level)
                        .put("bot", x.bot > 0).put("bot_artikul_id", x.bot)
                        .put("me", x === me).put("exp", x.exp).put("dmg", x.dmg).put("kills", x.kills).put("honor", x.honor)
                        .put("loot", x.item != null).put("injury", x.injury)
                }))
            }))
            .put("drop", drop)
            .put("actions", JSONArray().put(JSONObject().put("id", "area").put("title", "В локацию").put("url", "/area.php")))
    }

    companion object {
        const val MIN_LEVEL = 5
        const val SLOTS = 6
        const val DAILY_PASSES = 1
        const val PASS_GOLD = 3
        const val PASS_CRYSTALS = 2.5
        const val FIGHT_MS = 3_000L
        const val PENDING_MS = 1_000L
        const val DROP_MS = 2_500L
        const val BAN_MS = 10 * 60_000L
        val ELIXIRS = linkedMapOf(1 to "Эликсир силы", 2 to "Эликсир ловкости", 3 to "Эликсир мудрости")
        val TRENDS = linkedMapOf(1 to "Сила", 2 to "Ловкость", 3 to "Интеллект")
    }
}
