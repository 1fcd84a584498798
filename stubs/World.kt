/*
 * Stand-in for the game's server: the state it keeps for one run (accounts with their heroes,
 * sessions, the live patch and the app's update). Areas add their own state beside it.
 */
package ru.bradatro.stub

import java.security.MessageDigest

class Hero(
    val id: Int, var nick: String, var level: Int,
    var hp: Int, var hpMax: Int, var mp: Int, var mpMax: Int,
    var money: Double, var silver: Double = 0.0, var gold: Double = 0.0,
    var area: String = "Площадь", var kind: Int = 1,
    var inFight: Boolean = false, var farming: Boolean = false,
)

class Account(val email: String, val password: String, val hero: Hero)

class World {
    val accounts = mutableListOf(
        Account("hero@bradatro.test", "secret", Hero(1, "Ратибор", 12, 340, 400, 120, 150, 1520.5, 35.0, 4.0)),
        Account("mira@bradatro.test", "mira123", Hero(2, "Мирослава", 9, 250, 250, 200, 200, 300.0)),
    )
    val sessions = HashMap<String, Account>()
    fun hero(nick: String): Hero? = accounts.firstOrNull { it.hero.nick.equals(nick, true) }?.hero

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
