/*
 * Lists every kind of window the app can open as a closed set, so a `when` over Win can cover all
 * cases without an else branch. Each case carries only the parameters it opens with. Data classes
 * compare by value, so two requests with equal arguments are equal.
 */
package ru.bradatro.app

/**
 * Windows the app can show. [exitUrl] is null unless a window carries its own exit page.
 */
sealed interface Win {
    val exitUrl: String? get() = null

    /**
     * Here exitUrl is a computed getter rather than a constructor property, so it takes no part in
     * this class's equals, hashCode or copy.
     */
    data class Market(val market: GameWeb.Market) : Win {
        /** The exit page is taken from the market data. */
        override val exitUrl get() = market.exit
    }

    /**
     * Overriding exitUrl as a constructor parameter that defaults to null puts it into equality
     * and copy for Bank, Web, Fights, Mail and Stub.
     */
    data class Bank(val inBank: Boolean = false, override val exitUrl: String? = null) : Win

    /**
     * Parameterless windows are data objects: one shared instance each, whose toString is the
     * plain name.
     */
    data object Rating : Win

    data class Web(val url: String, val title: String = "Окно игры", override val exitUrl: String? = null) : Win

    data class FightInfo(val fightId: Int, val objStatus: String = "", val fightType: String = "", val dateStart: java.time.Instant = java.time.Instant.EPOCH) : Win

    data class Fights(val initialTab: String = "running", override val exitUrl: String? = null) : Win

    data class UserInfo(val nick: String = "", val userId: Int = 0) : Win

    data class Friends(val initialMode: String = "friend") : Win

    data class Effects(val nick: String = "", val initialTab: String = "effects") : Win

    data class Backpack(val external: Boolean = false, val initialTab: String = "bag") : Win

    data class Hero(val initialTab: String = "skills") : Win

    data object PartyFinder : Win

    data class Craft(val initialMode: Int = 0) : Win

    data class Quests(val initialMode: String = "started") : Win

    data object PartyLoot : Win

    data class Events(val initialMode: String = "events") : Win

    data class Clan(val clanId: Int = 0) : Win

    data class Mail(val composeTo: String? = null, override val exitUrl: String? = null) : Win

    data object DayBonus : Win

    data class Artifact(
        val artifactId: Int = 0,
        val artikulId: Int = 0,
        val setId: Int = 0,
        val userStore: Boolean = false,
    ) : Win

    data class BotInfo(val botId: Int = 0, val artikulId: Int = 0, val fightId: Int = 0) : Win

    /**
     * Only title is required here, so Stub(title) alone is a valid window.
     */
    data class Stub(
        val title: String,
        val text: String = "",
        override val exitUrl: String? = null,
        val webUrl: String? = null,
    ) : Win
}
