/*
 * Exercises the backpack window: group tabs, putting items on and off the paper doll, dropping,
 * using, search, sort and pockets. openBag signs in and opens the bag from the menu. Each test
 * then taps by visible text and checks two things: the first account's hero in the world, and the
 * backpack requests in the server log, filtered by their action query value.
 */
package ru.bradatro.app

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackpackTest : AppTest() {
    /**
     * A getter, so each read fetches the hero anew from the world's first account.
     */
    private val hero get() = world.accounts[0].hero
    private fun item(title: String) = hero.bag.firstOrNull { it.title == title }
    private fun acts(a: String) = stand.server.log.filter { it.path == "/api/m/backpack.php" && it.query["action"] == a }

    private fun openBag() {
        signIn(); waitText("Ратибор")
        tap("Меню")
        // The menu's tile lies over the panel's entry of the same name.
        rule.onAllNodes(hasText("Рюкзак"), true).onLast().performClick()
        waitText("Шлем стража")
    }

    @Test fun menuOpensTheBagOfTheFirstGroupAndATabSwitchesTheGroup() {
        openBag()
        assertFalse(shownExactly("Зелье лечения"))
        tap("Эликсиры и свитки")
        waitText("Зелье лечения")
        assertFalse(shownExactly("Шлем стража"))
        assertTrue(stand.server.log.any { it.path == "/api/m/backpack.php" && it.query["group"] == "3" })
    }

    @Test fun puttingOnMovesTheItemToItsDollSlotAndTakingOffBringsItBack() {
        openBag()
        // The slot's centre is saved before putting on, because the node described as "Шлем" is
        // gone once the helmet is worn, and the later click must still hit that spot.
        val head = rule.onAllNodes(hasContentDescription("Шлем"), true).onFirst().fetchSemanticsNode().boundsInRoot.center
        tap("Шлем стража"); tap("Надеть")
        rule.waitUntil(5_000) { !shownExactly("Шлем стража") }
        assertEquals("HEAD", item("Шлем стража")!!.worn)
        assertTrue(rule.onAllNodes(hasContentDescription("Шлем"), true).fetchSemanticsNodes().isEmpty())
        tap("Вы надели «Шлем стража»")  // the notice goes, and the doll is back where it was
        // Clicks the saved point on the root, since the slot can no longer be found by its
        // description.
        rule.onRoot().performTouchInput { click(head) }
        waitText("ШЛЕМ")
        tap("Снять в рюкзак")
        waitText("Шлем стража")
        assertNull(item("Шлем стража")!!.worn)
    }

    @Test fun droppingAnItemWaitsForTheConfirmation() {
        openBag()
        tap("Меч ополченца"); tap("Выбросить")
        waitText("безвозвратно")
        // OK closes the warning without confirming, so no drop request is sent.
        tap("OK")
        assertTrue(acts("drop").isEmpty())
        tap("Меч ополченца"); tap("Выбросить")
        waitText("безвозвратно")
        // Waits until only one "Выбросить" is left, the confirmation's, so the next tap cannot hit
        // the item sheet's button.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Выбросить"), true).fetchSemanticsNodes().size == 1 }
        tap("Выбросить")
        rule.waitUntil(5_000) { !shownExactly("Меч ополченца") }
        assertNull(item("Меч ополченца"))
    }

    @Test fun anItemWithAFormOpensItsWebWindow() {
        openBag()
        tap("Эликсиры и свитки"); tap("Свиток телепорта"); tap("Использовать")
        waitText("Применение предмета")
        assertEquals(1, acts("use").size)
        // After one use request the stack still counts 1.
        assertEquals(1, item("Свиток телепорта")!!.cnt)
    }

    @Test fun searchNarrowsAndSortReordersTheBag() {
        openBag()
        fun left(t: String) = rule.onAllNodes(hasText(t), true).onFirst().fetchSemanticsNode().boundsInRoot.left
        assertTrue(left("Кольчуга следопыта") < left("Кольцо ловкости"))
        type("Поиск предмета…", "коль")
        rule.waitUntil(5_000) { !shownExactly("Шлем стража") }
        assertTrue(shownExactly("Кольчуга следопыта") && shownExactly("Кольцо ловкости"))
        tap("Сортировка"); tap("По названию")
        // By title, "Кольцо" sorts before "Кольчуга" (ц precedes ч), which reverses their default
        // left-to-right order.
        rule.waitUntil(5_000) { left("Кольцо ловкости") < left("Кольчуга следопыта") }
        // The chosen sort persists in preferences under bagSort.
        assertEquals("title", stand.prefs().getString("bagSort", ""))
    }

    @Test fun anItemAboveTheHerosLevelIsRefused() {
        // Added before sign-in so the first bag load includes it; its level 20 is the one the
        // refusal names.
        hero.bag += world.item(515, "Шлем воеводы", slot = "HEAD", level = 20)
        openBag()
        tap("Шлем воеводы"); tap("Надеть")
        waitText("Нужен 20 уровень")
        assertNull(item("Шлем воеводы")!!.worn)
    }

    @Test fun anEmptyPocketPicksThePocketAnElixirGoesInto() {
        openBag()
        // Matches the pocket labelled 3 by a text node inside a clickable parent; the first match
        // is taken.
        rule.onAllNodes(hasText("3") and hasParent(hasClickAction()), true).onFirst().performClick()
        waitText("Карман #3")
        waitText("Зелье лечения")
        assertFalse(shownExactly("Свиток телепорта"))
        tap("Зелье лечения"); tap("В карман #3")
        rule.waitUntil(5_000) { item("Зелье лечения")!!.worn != null }
        assertEquals("POCKET3", item("Зелье лечения")!!.worn)
        // single() also proves exactly one puton request was sent.
        assertEquals("3", acts("puton").single().query["slot_num"])
    }
}
