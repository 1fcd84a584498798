/*
 * Tests the bank cell and the crafting window. The bank opens through win("bank", …) on the LDApp
 * page cast to WebBridge. Crafting opens after the LDGame page is given a state and the menu's
 * tile is tapped. button() ties a label to an item's card, and find() scrolls the window's list to
 * the item first, so its card is on screen. posted() reads the form of the newest POST to a path.
 */
package ru.bradatro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BankCraftTest : AppTest() {
    private val hero get() = world.hero("Ратибор")!!
    /** The button with this label on the card of this item. */
    private fun button(item: String, label: String) = hasText(label, substring = true) and
        (hasAnyAncestor(hasText(item, substring = true)) or hasAnySibling(hasText(item, substring = true)))
    private fun shown(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /** Scrolls the window's list (the one beside the window's subtitle) to the item and presses the button. */
    private fun find(item: String, label: String, window: String) {
        // Only the vertically scrolling list beside the window's subtitle matches, so another
        // scroll container with scroll-to-node is not picked.
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and
            hasAnySibling(hasText(window))).performScrollToNode(hasText(item, substring = true))
        // After scrolling, waits up to five seconds for the item's button to appear.
        rule.waitUntil(5_000) { shown(button(item, label)) }
    }
    private fun press(item: String, label: String, window: String) {
        find(item, label, window)
        rule.onAllNodes(button(item, label)).onFirst().performClick(); rule.waitForIdle()
    }
    private fun posted(path: String) = stand.server.log.last { it.method == "POST" && it.path == path }.form

    @Test fun puttingAnItemMovesItToTheCellAndTakingBringsItBack() {
        signIn(); waitText("Ратибор")
        (page("LDApp") as WebBridge).win("bank", """{"in_bank":true}""")
        waitText("В ячейку")
        val ore = hero.bag.single { it.title == "Железная руда" }.id
        press("Железная руда", "В ячейку", "Ячейка и рюкзак")
        waitText("положен в ячейку")
        find("Железная руда", "Забрать", "Ячейка и рюкзак")
        // All six ore go in one request, named by the bag id read before the move.
        assertEquals(mapOf("action" to "put", "artifact_id" to "$ore", "cnt" to "6"), posted("/api/m/bank.php"))
        assertTrue(hero.bag.none { it.title == "Железная руда" })
        press("Железная руда", "Забрать", "Ячейка и рюкзак")
        waitText("забран из ячейки")
        rule.waitUntil(5_000) { !shown(button("Железная руда", "Забрать")) }
        // Taking brings the same 6 back into the bag.
        assertEquals(6, hero.bag.single { it.title == "Железная руда" }.cnt)
    }

    private fun openCraft() {
        signIn(); waitText("Ратибор")
        (page("LDGame") as GameWeb.Page).state("""{"right":[{"id":"9","img":"proff.png","label":"ремесло"}]}""")
        tap("Меню"); tap("Ремесло")
        waitText("Кинжал подмастерья")
    }

    @Test fun craftingTakesTheIngredientsAndAddsTheProduct() {
        openCraft()
        tap("Создать")
        waitText("Создано: Кинжал подмастерья ×1")
        // The recipe line now shows 2 held of 4 needed, which matches the bag count checked next.
        waitText("Железная руда: 2/4")
        assertEquals(2, hero.bag.single { it.title == "Железная руда" }.cnt)
        assertTrue(hero.bag.any { it.title == "Кинжал подмастерья" })
    }

    @Test fun aRecipeWhoseIngredientsRanShortShowsTheServersRefusal() {
        openCraft()
        // The bag is changed while holding the server's lock, the one ChatTest takes when it reads
        // the server log.
        synchronized(stand.server) { hero.bag.removeIf { it.title == "Железная руда" } }
        tap("Создать")
        waitText("Не хватает: Железная руда (0/4)")
        assertTrue(hero.bag.none { it.title == "Кинжал подмастерья" })
    }

    @Test fun theStarAndTheFilterShowOnlyFavouritesAndSeveralAreMadeThroughTheSheet() {
        openCraft()
        tap("Алхимик"); waitText("Эликсир ясности")
        press("Зелье лечения", "☆", "Ремесло")
        rule.waitUntil(5_000) { shown(button("Зелье лечения", "★")) }
        tap("★ Избранные")
        rule.waitUntil(5_000) { !shown(hasText("Эликсир ясности")) }
        assertEquals("favorite", stand.server.log.last { it.path == "/api/m/craft.php" }.query["filter"])
        tap("Создать"); waitText("Создать ×1")
        // The "+" beside "−" raises the count to 2, so the button then reads "Создать ×2".
        rule.onNode(hasText("+") and hasAnySibling(hasText("−"))).performClick(); tap("Создать ×2")
        waitText("Создано: Зелье лечения ×2")
        // Making two potions leaves 2 herbs in the bag.
        assertEquals(2, hero.bag.single { it.title == "Целебная трава" }.cnt)
    }
}
