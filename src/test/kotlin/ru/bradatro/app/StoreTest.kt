/*
 * Drives the shop screen through its UI against the test stand, checking what the screen shows,
 * which requests reach `/area_store.php` in the stand server's log, and the hero's bag and money
 * in `world`. `enterShop` signs in and makes the game WebView load a shop link. `addToCart` picks
 * a category and an item, sets its amount, adds it and opens the cart. The money checks together
 * imply a starting balance of 1520.5: it is unchanged when a purchase is refused, drops by a 36
 * cart (1484.5), and rises by 1.2 when an item is sold (1521.7).
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StoreTest : AppTest() {
    private fun hero() = world.hero("Ратибор")!!
    /**
     * Kotlin's `last` with a predicate throws `NoSuchElementException` when no logged shop request
     * has this action. So a test fails here if the app never sent it.
     */
    private fun sent(action: String) = stand.server.log.last { it.path == "/area_store.php" && it.p("action") == action }

    /** Taps the last node showing exactly this text (a sheet's button, the cart row's "+"). */
    private fun last(t: String) {
        // Waits up to 10 seconds. `onLast` then takes the latest node with this exact text, which
        // is why a sheet's button wins over the same text underneath it.
        rule.waitUntil(10_000) { shownExactly(t) }
        val node = rule.onAllNodes(hasText(t), true).onLast()
        // Scrolling fails on a node with no scrollable parent, so any failure is swallowed and the
        // click still goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    /** The game page follows a link to the shop (the WebView reports the page's start). */
    private fun enterShop(id: Int = 1) {
        signIn(); waitText("Ратибор")
        rule.runOnUiThread {
            val v = gameView()
            // Robolectric's WebView loads no page, so the page-load client callbacks are run by
            // hand before the shop URL is loaded.
            shadowOf(v).performSuccessfulPageLoadClientCallbacks()
            v.loadUrl(Net.base + "/area_store.php?id=$id")
        }
        waitText("Лавка")
    }

    /** Puts the item into the cart, plus more of it (its stepper's "+"), and opens the cart. */
    private fun addToCart(category: String, title: String, more: Int = 0) {
        tap(category); tap(title)
        // Each extra "+" raises the amount above 1. For example, `more = 1` gives an amount of 2,
        // which `anAddedItemIsInTheCartWithItsTotal` finds in `form[amount]`.
        repeat(more) { last("+") }
        last("В корзину")
        waitText("Добавлено в корзину")
        tap("Корзина (")
        waitText("Итого")
    }

    @Test fun theShopPageOpensTheStoreWithItsCategoriesAndItems() {
        enterShop()
        waitText("Меч ополченца")
        assertTrue(shown("Лавка оружейника") && shown("Доспехи") && shown("Двуручный меч"))
        assertFalse(shown("Шлем стража"))
        val asked = stand.server.log.last { it.path == "/area_store.php" }
        // The shop request carries the id from the link and asks for JSON with `ldjson=1`.
        assertEquals("1", asked.p("id")); assertEquals("1", asked.p("ldjson"))
    }

    @Test fun aCategoryNarrowsTheGrid() {
        enterShop()
        tap("Доспехи")
        waitText("Кожаная куртка")
        gone("Меч ополченца")
        assertEquals("2", stand.server.log.last { it.path == "/area_store.php" }.p("category_id"))
    }

    @Test fun anAddedItemIsInTheCartWithItsTotal() {
        enterShop()
        addToCart("Зелья", "Эликсир силы", more = 1)
        // Two elixirs come to 30, so the stand prices one at 15.
        assertTrue(shown("× 2") && shownExactly(" 30"))
        assertEquals("2", sent("add_cart").p("form[amount]"))
    }

    @Test fun theCartChangesAnAmountAndDeletesARow() {
        enterShop()
        addToCart("Доспехи", "Шлем стража")
        last("+")
        waitText("× 2")
        // Two helmets total 36, so 18 each.
        assertTrue(shownExactly(" 36"))
        assertEquals("2", sent("set_cart_amount").p("form[amount]"))
        tap("Убрать")
        waitText("Корзина пуста")
        // The row is identified by the same `ref` when its amount changes and when it is deleted.
        assertEquals(sent("set_cart_amount").p("ref"), sent("delete_cart").p("ref"))
    }

    @Test fun checkingOutMovesTheItemsToTheBagAndTakesTheMoney() {
        enterShop()
        addToCart("Доспехи", "Шлем стража")
        last("+"); waitText("× 2")
        last("Оплатить")
        waitText("Сделка совершена")
        waitText("Корзина (0)")
        // Three helmets after buying two means the bag already held one. The money is 1520.5 − 36
        // = 1484.5.
        assertEquals(3, hero().bag.count { it.title == "Шлем стража" })
        assertEquals(1484.5, hero().money, 0.001)
    }

    @Test fun checkingOutWithoutEnoughMoneyShowsTheServersError() {
        enterShop()
        addToCart("Оружие", "Двуручный меч")
        last("+"); waitText("× 2")
        last("Оплатить")
        waitText("Недостаточно денег")
        // The refused purchase keeps the cart at one row and leaves the money at 1520.5.
        assertTrue(shown("Корзина (1)"))
        assertTrue(hero().bag.none { it.title == "Двуручный меч" })
        assertEquals(1520.5, hero().money, 0.001)
    }

    @Test fun sellingFromTheBagPaysForTheThings() {
        enterShop()
        // The first "Продать" node is the one that opens selling; the cart's own "Продать" button
        // is later tapped with `last`.
        rule.onAllNodes(hasText("Продать"), true).onFirst().performClick()
        tap("Целебная трава")
        last("Добавить к продаже")
        tap("Корзина (1)")
        last("Продать")
        waitText("Сделка совершена")
        assertTrue(hero().bag.none { it.title == "Целебная трава" })
        // The herb sold for 1521.7 − 1520.5 = 1.2.
        assertEquals(1521.7, hero().money, 0.001)
    }

    @Test fun aClosedShopShowsItsWaresButNoCart() {
        enterShop(2)
        waitText("Магазин закрыт")
        assertTrue(shown("Зелье лечения"))
        tap("Корзина (0)")
        // In a closed shop, tapping the cart does not open the empty-cart view.
        assertFalse(shown("Корзина пуста"))
    }

    @Test fun aSearchShowsOnlyTheMatchingWares() {
        enterShop()
        waitText("Меч ополченца")
        type("Название предмета", "зелье"); tap("Найти")
        waitText("Зелье лечения")
        gone("Меч ополченца")
        assertFalse(shown("Эликсир силы"))
        // The search text is sent as typed, in lower case.
        assertEquals("зелье", stand.server.log.last { it.path == "/area_store.php" }.p("search"))
    }
}
