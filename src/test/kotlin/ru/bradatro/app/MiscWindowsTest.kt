/*
 * Checks the smaller windows (clan, rating, day bonus, events, quest journal) and how a window
 * handles a load that fails. Each test opens a window from the menu, acts on it, and then checks
 * the server: the POST forms it logged, its GET count, and its world's quests and sessions. Some
 * tests change the server's world mid-test to force a refusal or a failed load, then check what
 * the window shows afterwards.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MiscWindowsTest : AppTest() {
    /**
     * The form of every POST to the path, in log order; single later also proves only one was
     * sent.
     */
    private fun posted(path: String) = stand.server.log.filter { it.method == "POST" && it.path == path }.map { it.form }
    /**
     * This helper does not sign in; callers call signIn first.
     */
    private fun open(tile: String) { waitText("Ратибор"); tap("Меню"); tap(tile) }

    @Test fun theHerosClanShowsItsMembersAndNews() {
        signIn(); open("Клан")
        waitText("Стражи Севера"); waitText("Ратибор [12]"); waitText("Мирослава [9]")
        tap("Новости")
        waitText("Сбор у городских ворот в субботу.")
    }

    @Test fun theLeaderSavesNewsAndTheyShowAfterReload() {
        signIn(); open("Клан")
        waitText("Глава: Ратибор")
        assertFalse(shown("Выйти"))
        tap("Новости"); tap("Изменить")
        // The news editor is taken to be the first editable field on screen.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Турнир в воскресенье")
        tap("Сохранить")
        rule.waitUntil(5_000) { posted("/api/m/clan.php").isNotEmpty() }
        // The clan id goes to the server as "0".
        assertEquals(mapOf("action" to "save_news", "news" to "Турнир в воскресенье", "clan_id" to "0"), posted("/api/m/clan.php").single())
        // GET loads are counted before refreshing so the wait below proves a new load happened,
        // not just the first one.
        val loads = stand.server.log.count { it.path == "/api/m/clan.php" && it.method == "GET" }
        tap("Обновить")
        rule.waitUntil(5_000) { stand.server.log.count { it.path == "/api/m/clan.php" && it.method == "GET" } > loads }
        waitText("Турнир в воскресенье")
        assertFalse(shown("Сбор у городских ворот"))
    }

    @Test fun aMemberLeavesTheClanOnlyAfterConfirming() {
        // The second account is a plain member, so the edit button is missing and the leave button
        // is present.
        signIn("mira@bradatro.test", "mira123")
        waitText("Мирослава"); tap("Меню"); tap("Клан")
        tap("Новости"); waitText("Сбор у городских ворот")
        assertFalse(shown("Изменить"))
        tap("Выйти"); tap("Отмена")
        // Cancelling must send no POST at all.
        assertTrue(posted("/api/m/clan.php").isEmpty())
        tap("Выйти"); tap("Покинуть")
        waitText("Вы не состоите в клане")
        assertEquals("leave", posted("/api/m/clan.php").single()["action"])
    }

    @Test fun theRatingListsPlayersAndARowOpensThePlayer() {
        signIn(); open("Рейтинг")
        waitText("#1"); waitText("Ратибор [12]"); waitText("Мирослава [9]")
        tap("Мирослава [9]")
        waitText("Персонаж"); waitText("Игрок не заполнил анкету.")
        tap("Назад")
        waitText("Мирослава [9]")
    }

    @Test fun theDayBonusListsItsDays() {
        signIn(); waitText("Ратибор")
        (page("LDGame") as GameWeb.Page).state("""{"right":[{"id":"5","img":"daybonus.png","state":1,"title":"Бонус"}]}""")
        tap("Меню"); tap("Бонус")
        waitText("День 1"); waitText("✓ Получено"); waitText("Целебная трава")
        waitText("День 3"); waitText("Сегодня!")
        tap("Целебная трава")  // a reward opens the catalogue's item, not one of the hero's
        waitText("Ресурс")
        val q = stand.server.log.last { it.path == "/api/m/artifact.php" }.query
        // The catalogue id 701 is sent with no artifact_id, so no owned item is meant.
        assertEquals(listOf("701", null), listOf(q["artikul_id"], q["artifact_id"]))
    }

    @Test fun anEventsActionChangesWhatTheServerReturns() {
        signIn(); open("События")
        waitText("Нашествие волков"); waitText("Через 1 д 2 ч")
        tap("Следить")
        waitText("★ Слежу"); waitText("Вы следите за событием «Нашествие волков»")
        // The window is closed and reopened so the "★ Слежу" state must come back from the server.
        tap("Закрыть"); tap("Меню"); tap("События")
        waitText("★ Слежу")
        // The track action names the event by artikul_id 9001 in events mode.
        assertEquals(mapOf("action" to "track", "artikul_id" to "9001", "mode" to "events"), posted("/api/m/events.php").single())
    }

    private fun openJournalAndGiveUpTheRatQuest() {
        signIn(); open("Задания"); tap("Открыть журнал в игре")
        tap("Крысиная напасть"); tap("Отказаться от задания")
        waitText("Задание «Крысиная напасть» пропадёт из журнала.")
    }

    @Test fun givingUpAQuestRemovesItFromTheJournal() {
        openJournalAndGiveUpTheRatQuest()
        tap("Отказываюсь")
        rule.waitUntil(5_000) { !shown("Крысиная напасть") }
        assertTrue(shown("Путь героя"))
        // Only quest 102 remains, so 101 was removed.
        assertEquals(listOf(102), world.quests(world.accounts[0].hero).map { it.id })
    }

    @Test fun aRefusedActionShowsTheServersErrorAndKeepsTheList() {
        openJournalAndGiveUpTheRatQuest()
        // Quest 101 is removed on the server after the confirmation opened, so confirming now
        // makes the server refuse.
        world.quests(world.accounts[0].hero).removeAll { it.id == 101 }
        tap("Отказываюсь")
        waitText("Задание не найдено")
        assertTrue(shown("Крысиная напасть"))
    }

    @Test fun aWindowThatCannotLoadShowsWhyAndLoadsAgainOnRetry() {
        signIn(); waitText("Ратибор")
        // The sessions are copied before clearing so the same sign-in can be restored for the
        // retry.
        val sessions = HashMap(world.sessions)
        world.sessions.clear()
        tap("Меню"); tap("Рейтинг")
        // With no session the server refuses, and the window shows its message instead of the
        // list.
        waitText("Нужно войти в игру")
        world.sessions.putAll(sessions)
        tap("Повторить")
        waitText("Мирослава [9]")
    }
}
