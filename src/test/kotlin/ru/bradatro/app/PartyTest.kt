/*
 * Tests the party window: creating a party, inviting, kicking, disbanding, the party finder and
 * handing out loot. Each test signs in, opens "Группа" from the menu and checks the roster on
 * screen, together with the query strings the server logged for /party.php. The log is read while
 * holding the server object's monitor.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PartyTest : AppTest() {
    /**
     * Defaults are the first account; the loot test passes the second.
     */
    private fun openParty(email: String = "hero@bradatro.test", pass: String = "secret", nick: String = "Ратибор") {
        signIn(email, pass); waitText(nick)
        tap("Меню"); tap("Группа")
    }

    /** The query strings of the party actions that reached the server. */
    private fun actions() = synchronized(stand.server) { stand.server.log.filter { it.path == "/party.php" }.map { it.query } }

    /** No node reads exactly t. */
    private fun goneExactly(t: String) = rule.waitUntil(15_000) { !shownExactly(t) }

    private fun createAndInvite(nick: String) {
        openParty()
        tap("Создать группу на 5 воинов")
        waitText("Группа (1/5)")
        // The invite is sent right after the party shows one member.
        type("Ник игрока", nick); tap("Пригласить")
    }

    @Test fun createdPartyShowsTheInvitedPlayer() {
        createAndInvite("Добрава")
        waitText("Группа (2/5)"); waitText("Добрава")
        // The exact list also proves that nothing besides create and invite was sent.
        assertEquals(listOf(mapOf("mode" to "members", "action" to "create", "code" to "pc1"),
            mapOf("mode" to "members", "action" to "invite", "nick" to "Добрава")), actions())
        tap("Добрава"); tap("Сообщение")
        waitText("private [Добрава]")
    }

    @Test fun kickAndDisbandChangeTheRoster() {
        createAndInvite("Добрава")
        waitText("Группа (2/5)")
        tap("Добрава"); tap("Выгнать из группы"); tap("Да")
        // Waiting on the exact name, since a notice that only quotes it can stay on screen.
        waitText("Группа (1/5)"); goneExactly("Добрава")
        tap("Расформировать группу"); tap("Да")
        waitText("Создать группу на 5 воинов")
        assertEquals("disband", actions().last()["action"])
    }

    @Test fun refusedInviteShowsTheServersError() {
        createAndInvite("Велимир")
        waitText("Велимир уже в группе")
        // The name still shows, in the field or the error, but the roster stays at one.
        assertTrue(rule.onAllNodes(hasText("Велимир")).fetchSemanticsNodes().isNotEmpty())
        waitText("Группа (1/5)")
    }

    @Test fun finderListsPartiesAndWritesToTheLeader() {
        signIn(); waitText("Ратибор")
        tap("Меню"); tap("Поиск групп")
        waitText("Велимир [14]"); waitText("Идём на волков к опушке"); waitText("Участников: 2 / 5")
        waitText("Мирослава [9]")
        tap("Написать лидеру")
        waitText("private [Велимир]")
    }

    @Test fun leaderGivesAndDropsTheLoot() {
        openParty("mira@bradatro.test", "mira123", "Мирослава")
        // This account's party window offers "Принять игрока", so she is the leader.
        waitText("Принять игрока")
        type("Ник игрока", "Ратибор"); tap("Пригласить")
        waitText("Группа (2/5)")
        tap("Раздать вещи")
        waitText("ур. 5 · ×3")
        tap("Выбросить")
        // Dropping the wolf hide removes it from the loot list.
        goneExactly("Шкура волка")
        tap("Передать"); waitText("Кому передать?")
        tap("Ратибор [12]")
        // Both the loot row and the dialog say "Передать", so the last match, the dialog's button,
        // is clicked.
        rule.onAllNodes(hasText("Передать"), true).onLast().performClick()
        waitText("Нераспределённых вещей нет")
        assertTrue(world.hero("Ратибор")!!.bag.any { it.title == "Клык кабана" })
        val give = synchronized(stand.server) { stand.server.log.last { it.path == "/api/m/party_loot.php" } }.query
        // The loot goes to Ратибор by user id "1".
        assertEquals("1", give["user_id"])
    }
}
