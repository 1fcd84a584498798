/*
 * Stand-in for the game's server: the state it keeps for one run (accounts with their heroes,
 * sessions, the live patch and the app's update). Areas add their own state beside it.
 */
package ru.bradatro.stub

import java.security.MessageDigest

/**
 * A thing the hero owns. group is its bag section (2 equipment, 3 elixirs and scrolls, 4
 * resources), slot the base equipment slot it goes to ("" for none, "EFFECT" for a pocket), worn
 * the slot it is worn in (null while in the bag).
 */
class Item(
    val id: Int, var artikulId: Int, var title: String, var cnt: Int = 1, var group: Int = 2,
    var slot: String = "", var quality: Int = 1, var price: Double = 0.0, var dur: Int = 0, var durMax: Int = 0,
    var level: Int = 1, var formUrl: String = "", var worn: String? = null,
) {
    val img: String get() = "/images/items/$artikulId.png"
    val color: String get() = QUALITY_COLORS.getOrElse(quality) { QUALITY_COLORS[1] }
    companion object {
        val QUALITY_COLORS = listOf("#9d9d9d", "#ffffff", "#1eff00", "#0070dd", "#a335ee", "#ff8000")
    }
}

class Hero(
    val id: Int, var nick: String, var level: Int,
    var hp: Int, var hpMax: Int, var mp: Int, var mpMax: Int,
    var money: Double, var silver: Double = 0.0, var gold: Double = 0.0,
    var area: String = "Площадь", var kind: Int = 1,
    var inFight: Boolean = false, var farming: Boolean = false,
    /** The fight the hero is in, else the last one he fought (0: none yet). */
    var fightId: Int = 0,
) {
    val bag = mutableListOf<Item>()
}

class Quest(val id: Int, val title: String, val text: String, val level: Int, val main: Boolean = false,
            var unread: Boolean = false, val goal: String = "")

class Account(val email: String, val password: String, val hero: Hero)

class World {
    val accounts = mutableListOf(
        Account("hero@bradatro.test", "secret", Hero(1, "Ратибор", 12, 340, 400, 120, 150, 1520.5, 35.0, 4.0)),
        Account("mira@bradatro.test", "mira123", Hero(2, "Мирослава", 9, 250, 250, 200, 200, 300.0)),
    )
    val sessions = HashMap<String, Account>()
    private var nextId = 1000
    /** Every thing made here, wherever it lies now (bag, letter, lot, bank cell, loot), by its id. */
    val things = HashMap<Int, Item>()
    /** A new thing with a fresh id. */
    fun item(artikulId: Int, title: String, cnt: Int = 1, group: Int = 2, slot: String = "", quality: Int = 1,
             price: Double = 0.0, dur: Int = 0, level: Int = 1, formUrl: String = "") =
        Item(++nextId, artikulId, title, cnt, group, slot, quality, price, dur, dur, level, formUrl).also { things[it.id] = it }

    init {
        accounts[0].hero.bag += listOf(
            item(501, "Шлем стража", slot = "HEAD", quality = 2, price = 12.0, dur = 40, level = 8),
            item(502, "Кольчуга следопыта", slot = "BODY", quality = 3, price = 30.0, dur = 60, level = 10),
            item(503, "Меч ополченца", slot = "RHAND", quality = 1, price = 8.0, dur = 50, level = 5),
            item(504, "Кольцо ловкости", slot = "RING", quality = 4, price = 55.0, level = 12),
            item(601, "Зелье лечения", cnt = 5, group = 3, slot = "EFFECT", price = 1.5),
            item(602, "Свиток телепорта", group = 3, price = 4.0, formUrl = "/artifact_action.php?artikul_id=602"),
            item(701, "Целебная трава", cnt = 8, group = 4, price = 0.3),
            item(702, "Железная руда", cnt = 6, group = 4, price = 0.5),
        )
        accounts[1].hero.bag += listOf(
            item(503, "Меч ополченца", slot = "RHAND", price = 8.0, dur = 50, level = 5),
            item(601, "Зелье лечения", cnt = 2, group = 3, slot = "EFFECT", price = 1.5),
        )
    }
    fun hero(nick: String): Hero? = accounts.firstOrNull { it.hero.nick.equals(nick, true) }?.hero

    /** The quests each hero has started, by hero id. */
    val questsOf = HashMap<Int, MutableList<Quest>>()
    fun quests(h: Hero) = questsOf.getOrPut(h.id) {
        mutableListOf(Quest(101, "Крысиная напасть", "Старейшина просит избавить торговую улицу от крыс.", 3, goal = "Убить 5 крыс"),
            Quest(102, "Путь героя", "Дойдите до лесной опушки.", 1, main = true))
    }

    /** The hero's mailbox, newest first (the mail area sets it; me.php counts its unread letters). */
    var mailBox: (Hero) -> List<Letter> = { emptyList() }

    /** What the player's card (user_info.php) tells: the questionnaire (the hero area sets it), the clan (the clan area), friendship (the friends area). */
    var profileOf: (Hero) -> HeroArea.Profile? = { null }
    var clanOf: (Hero) -> Clan? = { null }
    var isFriend: (Hero, Hero) -> Boolean = { _, _ -> false }
    /** Players who have no account here, each with whether they are in the game (the friends area sets them). */
    var others: () -> List<Pair<Hero, Boolean>> = { emptyList() }

    /** The gifts each player has received, by user id (the friends area adds each gift sent). */
    val gifts = HashMap<Int, MutableList<Item>>()

    /** The live patch (/app/live-dev.json). */
    var liveRev = 1
    var liveCss = "body{background:#070e16}"
    var liveJs = ""
    var liveTick = ""
    var liveNotes = ""

    /** The newest app version the server offers, and its APK. */
    var updateCode = 89
    var updateName = "1.1.9-test"
    var updateNotes = ""
    var updateForce = false
    val apk: ByteArray get() = "BradaTro APK $updateCode".toByteArray()
    val apkSha256: String get() = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
}
