/*
 * Tests the contacts and gifts windows. Each row's actions sit in a horizontal strip of chips, and
 * the same labels repeat on every row. press() therefore scrolls the vertical list to the player,
 * then uses bounds to pick the strip and chip nearest below that player's name. posted() gives the
 * newest POST form sent to the friends API. openGifts gives the game page a state before the gifts
 * tile is tapped.
 */
package ru.bradatro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FriendsTest : AppTest() {
    private val hero get() = world.hero("Ратибор")!!
    /**
     * Top edge, in root coordinates, of the node that node(t) finds.
     */
    private fun top(t: String) = node(t).fetchSemanticsNode().boundsInRoot.top
    private fun posted() = stand.server.log.last { it.method == "POST" && it.path == "/api/m/friends.php" }.form

    /** The index of the node nearest below the player's name (on that player's row). */
    private fun below(name: String, nodes: SemanticsNodeInteractionCollection) =
        nodes.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top > top(name) }.minBy { it.value.boundsInRoot.top }.index

    /** The window's list (beside the tabs), scrolled to the player's row. */
    private fun scrollTo(name: String) = rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        and hasAnySibling(hasAnyDescendant(hasText("Чёрный список")))).performScrollToNode(hasText(name, substring = true))

    /** Scrolls to the player's row, scrolls its chips to the one with this label and presses it. */
    private fun press(name: String, label: String) {
        scrollTo(name)
        val rows = rule.onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
        // The strip is scrolled first, so the chip is in view before it is clicked.
        rows[below(name, rows)].performScrollToNode(hasText(label))
        val chips = rule.onAllNodes(hasText(label), true)
        // below() returns an index into the full chips collection and throws if no chip lies below
        // the name; chips are fetched after scrolling, so their bounds are current.
        chips[below(name, chips)].performClick(); rule.waitForIdle()
    }

    private fun openFriends() {
        signIn(); waitText("Ратибор")
        tap("Меню"); tap("Контакты")
        waitText("Мирослава [9]")
    }

    private fun openGifts() {
        signIn(); waitText("Ратибор")
        (page("LDGame") as GameWeb.Page).state("""{"right":[{"id":"5","img":"friends.png","label":"друзья"}]}""")
        tap("Меню"); tap("Подарки")
        waitText("Роза")
    }

    @Test fun theFriendsListShowsTheServersFriends() {
        openFriends()
        assertTrue(shown("★ Велимир [14]") && shown("«Соседка по ремеслу»") && shown("Не в сети") && shown("Лесная опушка"))
        assertTrue(stand.server.log.any { it.path == "/api/m/friends.php" && it.query["mode"] == "friend" })
        tap("Чёрный список")
        waitText("Ярополк [20]")
        // The black list shows Ярополк and no longer the friends.
        assertTrue(shown("В бою") && !shown("Мирослава [9]"))
    }

    @Test fun removingAFriendDropsThemFromTheList() {
        openFriends()
        press("Добрава [7]", "Удалить")
        waitText("Добрава удалён из списка")
        assertFalse(shown("Добрава [7]"))
        // Добрава is sent as user 4 in the friend mode.
        assertEquals(mapOf("action" to "remove", "user_id" to "4", "mode" to "friend"), posted())
    }

    @Test fun markingAFriendAsTopMovesThemUp() {
        openFriends()
        // Before marking, Добрава sits lower than Мирослава, with a larger top.
        assertTrue(top("Добрава [7]") > top("Мирослава [9]"))
        press("Добрава [7]", "В топ ★")
        waitText("★ Добрава [7]")
        // The row has moved, so it is scrolled back into view before its position is read.
        scrollTo("Добрава [7]")
        assertTrue(top("Добрава [7]") < top("Мирослава [9]"))
        assertEquals(mapOf("action" to "toggle_top", "user_id" to "4", "mode" to "friend"), posted())
    }

    @Test fun aSavedNoteShowsUnderTheFriend() {
        openFriends()
        press("Мирослава [9]", "Заметка")
        waitText("Заметка: Мирослава")
        type("Соседка по ремеслу", "Должна пять золотых")
        tap("Сохранить")
        waitText("«Должна пять золотых»")
        assertEquals("Должна пять золотых", posted()["note"])
    }

    @Test fun privateMessageFromARowOpensThePrivateChat() {
        openFriends()
        press("Мирослава [9]", "Личное")
        waitText("private [Мирослава]")
        assertFalse(shown("Чёрный список"))
    }

    @Test fun mailFromARowOpensTheFormAddressed() {
        openFriends()
        press("Мирослава [9]", "Почта")
        waitText("НОВОЕ ПИСЬМО")
        assertTrue(shown("Мирослава"))
        // System back steps back from the form to the mail, as the arrow does, then to the friends.
        back()
        waitText("Писем: 3 из 100"); assertFalse(shown("НОВОЕ ПИСЬМО"))
        back()
        waitText("Мирослава [9]")
    }

    @Test fun aGiftSentToAFriendIsRecordedForThem() {
        openGifts()
        tap("Роза")
        press("Мирослава [9]", "Подарить")
        waitText("Подарок «Роза» для Мирослава отправлен")
        // The gift is recorded under user 2, the same id sent in the form.
        assertEquals(listOf("Роза"), world.gifts[2]!!.map { it.title })
        assertEquals(mapOf("action" to "send_gift", "user_id" to "2", "gift_id" to "1", "mode" to "gift"), posted())
        assertTrue(shown("Подарок сегодня отправлен"))
    }

    @Test fun aLockedGiftShowsWhyAndOffersNoSending() {
        openGifts()
        tap("Кубок героя")
        waitText("Подарок доступен с 15 уровня")
        assertFalse(shown("Подарить"))
    }

    @Test fun takingTheGiftsFromFriendsPutsThemIntoTheBag() {
        openGifts()
        tap("Забрать все подарки")
        waitText("Подарки получены: 1")
        assertTrue(hero.bag.any { it.title == "Медовый пряник" })
        assertFalse(shown("Подарки от друзей готовы!"))
    }
}
