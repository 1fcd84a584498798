/*
 * Drives the app through its info windows (items, sets, creatures, players, effects and fights)
 * and checks both what they show and what reaches the game server. Each test signs in as the first
 * account, then reaches a window either through the menu or by calling the page's bridge directly.
 * Assertions read the server's request log and its live world, so they prove which request the UI
 * sent, not only what was drawn. The private helpers re-read that world on every call, so changes
 * made before opening a window are what the server answers with.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InfoWindowsTest : AppTest() {
    /**
     * A getter, not a stored value, so each use reads the current first account from the server's
     * world.
     */
    private val hero get() = world.accounts[0].hero
    /**
     * first throws if no bag item has the title, so tests that expect an item to be gone check
     * with none instead.
     */
    private fun item(title: String) = hero.bag.first { it.title == title }
    /**
     * Collects the backpack requests that carried the given action, e.g. "puton", in the order the
     * server logged them.
     */
    private fun acts(a: String) = stand.server.log.filter { it.path == "/api/m/backpack.php" && it.query["action"] == a }
    /**
     * Calls the WebBridge interface the game page registers as "LDApp", just as the page's own
     * script would, so a window opens without any menu taps.
     */
    private fun bridge(type: String, json: String) = (page("LDApp") as WebBridge).win(type, json)

    /** The bag, then the item's sheet, then its window ("Подробнее"). */
    private fun openItem(title: String, tab: String? = null) {
        // Waiting for the hero's name ensures sign-in has finished before the menu is used.
        signIn(); waitText("Ратибор")
        tap("Меню")
        // The last matching node is clicked because "Рюкзак" can match more than one node in the
        // unmerged tree.
        rule.onAllNodes(hasText("Рюкзак"), true).onLast().performClick()
        tab?.let { tap(it) }
        tap(title); tap("Подробнее")
        waitText("Характеристики")
    }

    /** Scrolls the window's list to the text. */
    private fun scrollTo(t: String) =
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Анкета")), true).performScrollToNode(hasText(t))

    /**
     * Opens a player card from the rating list; waiting for "Анкета" also guarantees that the list
     * scrollTo searches is on screen.
     */
    private fun openPlayer(row: String) {
        signIn(); waitText("Ратибор")
        tap("Меню"); tap("Рейтинг"); tap(row)
        waitText("Персонаж"); waitText("Анкета")
    }

    @Test fun anItemFromTheBagShowsItsTitleAndCharacteristics() {
        openItem("Шлем стража")
        waitText("Предмет"); waitText("Шлем стража"); waitText("Шлем · Уровень: 8")
        waitText("Броня"); waitText("+6"); waitText("-1")
        // The whole path is compared, including the trailing ampersand and the order of the
        // parameters, so any change in how the request is built fails this check.
        assertEquals("/api/m/artifact.php?artifact_id=${item("Шлем стража").id}&artikul_id=501&", stand.server.log.last { it.path == "/api/m/artifact.php" }.r.path)
    }

    @Test fun aThingOutsideTheBagOpensAsItself() {
        signIn(); waitText("Ратибор")
        tap("Меню"); tap("Почта"); tap("Награда за задание"); tap("Амулет удачи")
        waitText("Уровень: 1")
        assertTrue(shown("Амулет удачи"))
        // The item id comes from the letter in the mail box, so the window must request that exact
        // thing rather than a bag item.
        val amulet = world.mailBox(hero).first { it.subject == "Награда за задание" }.item!!
        assertEquals("${amulet.id}", stand.server.log.last { it.path == "/api/m/artifact.php" }.query["artifact_id"])
    }

    @Test fun theSetBadgeOpensTheSetAndAMemberOpensItsItem() {
        openItem("Шлем стража")
        tap("Доспехи стража")
        waitText("Комплект"); waitText("Предметы комплекта"); waitText("3 шт.")
        tap("Поножи стража")
        waitText("Характеристики"); waitText("+5")
        assertFalse(shown("Надеть"))  // a kind of thing, not one the hero owns
        // Only the catalogue id is checked; the set member opens as a kind of item, which is why
        // "Надеть" must not appear.
        assertEquals("505", stand.server.log.last { it.path == "/api/m/artifact.php" }.query["artikul_id"])
    }

    @Test fun puttingOnFromTheItemWindowChangesTheBackpack() {
        openItem("Шлем стража")
        tap("Надеть")
        waitText("Вы надели «Шлем стража»"); waitText("Снять")
        // "HEAD" is the slot the server's world records once the helmet is worn.
        assertEquals("HEAD", item("Шлем стража").worn)
    }

    @Test fun aRefusedActionShowsTheServersErrorAndChangesNothing() {
        // Raising the level on the server side before the window opens makes the server refuse the
        // put-on request.
        item("Шлем стража").level = 20
        openItem("Шлем стража")
        tap("Надеть")
        waitText("Нужен 20 уровень")
        assertNull(item("Шлем стража").worn)
        assertTrue(shown("Надеть"))
    }

    @Test fun aBindingPutOnAndADropWaitForTheConfirmation() {
        openItem("Кольцо ловкости")
        tap("Надеть"); waitText("станет непередаваемым")
        tap("Отмена")
        // No puton request exists after "Отмена", so the confirmation dialog is what gates the
        // request.
        assertTrue(acts("puton").isEmpty())
        tap("Надеть"); tap("Подтвердить")
        waitText("Вы надели «Кольцо ловкости»")
        // Exactly one request after confirming shows that the cancelled attempt sent nothing.
        assertEquals(1, acts("puton").size)
        tap("Снять"); waitText("Выбросить")
        tap("Выбросить"); waitText("безвозвратно")
        tap("Подтвердить")
        // After the drop the item's window closes; the bag is below it.
        waitText("Шлем стража")
        assertTrue(hero.bag.none { it.title == "Кольцо ловкости" })
    }

    @Test fun aCreatureShowsWhatTheServerHoldsAndItsSkillOpensAsAnItem() {
        signIn(); waitText("Ратибор")
        // bot_id 1 is passed to the bridge; everything checked below is text the server returns
        // for that creature.
        bridge("bot_info", """{"bot_id":1}""")
        waitText("Лесной волк"); waitText("Уровень 6"); waitText("сила 14"); waitText("180/180")
        waitText("Умения и эффекты"); waitText("урон 12"); waitText("Шанс: 30%")
        tap("Укус")
        waitText("Зверь вцепляется в противника.")
    }

    @Test fun aPlayersEffectsShowByTab() {
        openPlayer("Мирослава [9]")
        tap("Эффекты")
        waitText("Мирослава [9]"); waitText("Эффектов нет ✓")
        tap("Проклятия (1)")
        // The time left is shown as the server's date string.
        waitText("Проклятие молчания"); waitText("осталось 18.12.2026 12:00")
        // The effects request is keyed by nick, not by user id.
        assertEquals("Мирослава", stand.server.log.last { it.path == "/api/m/effects.php" }.query["nick"])
    }

    @Test fun aPlayersCardShowsTheServersPlayer() {
        // Setting an area on an offline player lets the test prove it is hidden behind "Не в
        // сети".
        world.accounts[1].hero.area = "Торговая улица"
        openPlayer("Мирослава [9]")
        waitText("Мирослава [9]"); waitText("Стражи Севера"); waitText("Боец")
        waitText("Личное"); waitText("Почта"); waitText("Убрать из друзей")
        waitText("Игрок не заполнил анкету.")
        assertFalse(shown("Торговая улица"))  // she is not in the game: "Не в сети"
        assertTrue(shown("Не в сети"))
    }

    @Test fun theOwnCardHasNoChipsForOthersAndShowsWhatTheHeroWears() {
        // Wearing the helmet first gives the hero's own card something to list under "Снаряжение".
        item("Шлем стража").worn = "HEAD"
        openPlayer("Ратибор [12]")
        waitText("Снаряжение"); waitText("Эффекты (2)")
        assertFalse(shown("Личное")); assertFalse(shown("+ В друзья"))
        // Both items lie further down the card's list, so they are scrolled into view before being
        // looked for.
        scrollTo("Зелье лечения"); scrollTo("Медовый пряник")
        tap("Орден доблести")
        waitText("Награда · Уровень: 1")
    }

    @Test fun theFriendChipRemovesAndAddsThePlayer() {
        openPlayer("Мирослава [9]")
        tap("Убрать из друзей")
        waitText("Мирослава удалён из списка"); waitText("+ В друзья")
        tap("+ В друзья")
        waitText("Мирослава добавлен в друзья"); waitText("Убрать из друзей")
        val sent = stand.server.log.filter { it.path == "/api/m/friends.php" }.map { it.query }
        // Removal sends the user id ("2") while adding sends the nick with mode friend, so the two
        // chips build different queries.
        assertEquals(listOf(mapOf("action" to "remove", "user_id" to "2"), mapOf("action" to "add", "mode" to "friend", "nick" to "Мирослава")), sent)
    }

    @Test fun aFriendWithoutAnAccountHereOpensFromTheFriendsList() {
        signIn(); waitText("Ратибор")
        // Велимир has no account in the world, so his card must come from the friends list data.
        tap("Меню"); tap("Контакты"); waitText("★ Велимир [14]")
        tap("Профиль")
        waitText("Велимир [14]"); waitText("Площадь"); waitText("Убрать из друзей")
    }

    @Test fun thePrivateChipClosesTheWindowsAndOpensTheChat() {
        openPlayer("Мирослава [9]")
        tap("Личное")
        waitText("private [Мирослава]")
        // Once the private chat opens, the card's "Анкета" text is gone, which proves the windows
        // were closed.
        assertFalse(shown("Анкета"))
    }

    @Test fun aPlayerInAFightOpensTheFightsInfo() {
        // The inFight flag makes the card show the fight line and the "Смотреть бой" chip.
        world.accounts[1].hero.inFight = true
        openPlayer("Мирослава [9]")
        waitText("В бою · Площадь")
        // The chips' row scrolls sideways (the last of the lists that hold "Личное").
        rule.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("Личное")), true).onLast().performScrollToNode(hasText("Смотреть бой"))
        tap("Смотреть бой")
        waitText("Бой #500"); waitText("Исход: Победа команды 1"); waitText("Длительность")
        waitText("Команда 1 — победитель"); waitText("250→120"); waitText("Лесной тролль")
        // The fight window loads through fights.php with tab fight_info.
        assertEquals("fight_info", stand.server.log.last { it.path == "/api/m/fights.php" }.query["tab"])
    }

    @Test fun aFightersEffectsOpenFromTheFightsInfo() {
        signIn(); waitText("Ратибор")
        // fight_id 500 is passed straight to the bridge, matching the "Бой #500" heading in the
        // fight test above.
        bridge("fight_info", """{"fight_id":500}""")
        waitText("Команда 1 — победитель")
        // The tap goes to the first node showing the icon, whose effects turn out to be
        // Мирослава's, as the nick check below confirms.
        tap("🔮")
        waitText("Проклятия (1)")
        assertEquals("Мирослава", stand.server.log.last { it.path == "/api/m/effects.php" }.query["nick"])
    }

    @Test fun aMissingPlayerShowsTheServersError() {
        signIn(); waitText("Ратибор")
        // The unknown nick makes the server answer with an error, which the window shows with a
        // retry button.
        bridge("user_info", """{"nick":"Никто"}""")
        waitText("Персонаж «Никто» не найден"); waitText("Повторить")
    }
}
