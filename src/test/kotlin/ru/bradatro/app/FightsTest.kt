/*
 * Tests the fights windows: arena lobbies, the battlegrounds penalty, the dungeon queue, fight
 * results and buying passes. open() signs in and presses a menu tile. Results are checked three
 * ways: by the hero in the world, by the game WebView's last loaded URL, and by sent(). sent()
 * gives the form of the newest POST to the fights API with this action, or null. Where a test
 * needs the hero in a fight, its inFight and fightId are set before sign-in.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FightsTest : AppTest() {
    private val hero get() = world.accounts[0].hero
    private fun lastUrl() = shadowOf(gameView()).lastLoadedUrl
    /**
     * lastOrNull turns a missing request into null, so ?.get makes the equality assert fail
     * instead of throwing.
     */
    private fun sent(action: String) = stand.server.log.lastOrNull { it.method == "POST" && it.path == "/api/m/fights.php" && it.form["action"] == action }?.form

    private fun open(tile: String) {
        signIn(); waitText("Ратибор")
        // The menu's tile is the last of that name (the panel above may hold one too).
        tap("Меню"); waitText(tile)
        rule.onAllNodes(hasText(tile), true).onLast().performClick()
    }

    @Test fun theArenaShowsTheOpenLobbies() {
        open("Арена")
        waitText("Открытые лобби (1)")
        assertTrue(shown("Лобби #1 · Эликсир ловкости") && shown("Игроков: 1/6 · Создал: Мирослава"))
        assertTrue(shown("Пропуски на сегодня") && shown("Создать лобби"))
    }

    @Test fun aCreatedLobbyShowsAndLeavingItReturnsToTheList() {
        open("Арена")
        tap("Создать лобби")
        waitText("Выберите раскачку")
        // The last "Создать лобби" is the button on the choice sheet, not the one on the arena
        // card.
        rule.onAllNodes(hasText("Создать лобби"), true).onLast().performClick()
        waitText("Выйти из лобби")
        assertTrue(shown("Лобби #2") && shown("Ратибор [12] (Вы)") && shown("Эликсир силы"))
        // The whole form is compared, so any extra or missing field fails.
        assertEquals(mapOf("action" to "create_room", "el" to "1", "trend" to "1", "tab" to "arena"), sent("create_room"))
        tap("Выйти из лобби")
        waitText("Лобби распущено")
        waitText("Открытые лобби (1)")
        assertFalse(shown("Выйти из лобби"))
    }

    @Test fun removingTheBattlegroundsPenaltyClearsIt() {
        open("Поля битв")
        waitText("Штраф на Поля битв")
        assertTrue(shown("Осталось: 25 мин."))
        tap("Снять штраф")
        waitText("Штраф снят")
        assertFalse(shown("Штраф на Поля битв"))
        assertEquals("bg", sent("remove_penalty")?.get("tab"))
    }

    @Test fun theDungeonQueueCardLeavesTheQueue() {
        open("Инст")
        waitText("Вы в очереди поиска группы в подземелье")
        tap("Выйти из очереди")
        waitText("Вы покинули очередь")
        assertFalse(shown("Вы в очереди поиска группы"))
        assertEquals("dungeons", sent("leave")?.get("tab"))
    }

    @Test fun afterAFightItsResultShowsTheTeamsAndLootAndALootItemOpens() {
        open("Арена")
        tap("Войти")
        waitText("Войти в лобби #1 (раскачка: Сила)?")
        tap("Да")
        // Мирослава's lobby starts when a second player joins: the window closes for the fight page.
        rule.waitUntil(5_000) { lastUrl().endsWith("/fight.php") && !shown("Открытые лобби") }
        // The fight runs through to its result, so the wait is sixty seconds.
        waitText("ПОБЕДА", 60_000)
        assertTrue(shown("Ваша команда") && shown("Противники") && shown("Мирослава") && shown("Арена равных · 1×1"))
        waitText("Знак арены")
        val token = hero.bag.single { it.title == "Знак арены" }
        tap("Знак арены")
        // The item window over the sheet shows the thing's own title beside the sheet's loot row.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Знак арены", substring = true), true).fetchSemanticsNodes().size > 1 }
        assertEquals("${token.id}", stand.server.log.last { it.path == "/api/m/artifact.php" }.query["artifact_id"])
        // The result was requested for the fight id stored on the hero.
        assertEquals("/api/m/fight_result.php?fight_id=${hero.fightId}", stand.server.log.last { it.path == "/api/m/fight_result.php" }.r.path)
    }

    @Test fun aResultThatCannotLoadOffersTheWayToTheLocation() {
        // The hero is in a fight when the app signs in.
        hero.inFight = true; hero.fightId = 999
        signIn(); waitText("Ратибор")
        // inFight is cleared only after the app has fetched me.php, so the app has already seen
        // the fight.
        rule.waitUntil(5_000) { stand.server.log.any { it.path == "/api/m/me.php" } }
        hero.inFight = false
        waitText("Не удалось загрузить итоги боя", 60_000)
        tap("В локацию")
        // "В локацию" loads area.php and the error card goes away.
        rule.waitUntil(5_000) { lastUrl().endsWith("/area.php") && !shown("Не удалось загрузить итоги боя") }
    }

    @Test fun inAFightTheServerRefusesALobbyAndTheCardLeadsBackToTheFight() {
        hero.inFight = true
        open("Арена")
        waitText("Вы сейчас в бою")
        tap("Создать лобби")
        waitText("Выберите раскачку")
        // As above, the last node is the sheet's button.
        rule.onAllNodes(hasText("Создать лобби"), true).onLast().performClick()
        waitText("Вы в бою")
        assertFalse(shown("Выйти из лобби"))
        tap("Вернуться в бой")
        // "Вернуться в бой" loads fight.php and the in-fight card goes away.
        rule.waitUntil(5_000) { lastUrl().endsWith("/fight.php") && !shown("Вы сейчас в бою") }
    }

    @Test fun aTabWithoutNativePiecesOffersTheGamePage() {
        open("Бои")
        waitText("Раздел временно без нативного экрана")
        tap("Открыть веб-версию")
        rule.waitUntil(5_000) { !shown("Раздел временно без нативного экрана") }
        assertTrue(shown("Текущие"))
    }

    @Test fun onceTheDaysPassIsSpentFiveMoreAreBoughtForGold() {
        open("Арена")
        tap("Войти"); tap("Да")
        waitText("ПОБЕДА", 60_000)
        tap("В локацию")
        val money = hero.money
        tap("Меню"); waitText("Арена"); rule.onAllNodes(hasText("Арена"), true).onLast().performClick()
        tap("Купить 5 (3з)"); waitText("Купить 5 пропусков за 3з?")
        tap("Да")
        waitText("Куплено пропусков: 5"); waitText("0 (+5 доп.)")
        assertEquals("1", sent("buy_propusk")?.get("type"))
        // Buying the passes for 3з is expected to take 300 off hero.money.
        assertEquals(money - 300, hero.money, 0.001)
    }
}
