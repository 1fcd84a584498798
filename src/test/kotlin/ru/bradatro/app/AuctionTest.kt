/*
 * Drives the auction window through its UI and checks both what it shows and what the stand's
 * server logged. Each test starts with openAuction, which signs in, opens the auction from the
 * menu and waits for a lot. It then presses buttons and fills fields by their visible text. hero()
 * and mira() look the heroes up in the world again on each call, so balances and bags reflect the
 * server's changes. The refused bid leaves 1520.5, and the other balance checks below are read
 * against that figure.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuctionTest : AppTest() {
    private fun hero() = world.hero("Ратибор")!!
    private fun mira() = world.hero("Мирослава")!!
    /**
     * Takes the newest logged /area_auction.php request for this action; last throws when none
     * matches, which fails the test.
     */
    private fun sent(action: String) = stand.server.log.last { it.path == "/area_auction.php" && it.p("action") == action }
    /**
     * i indexes the editable text nodes in tree order, so 0 is the first field on screen.
     */
    private fun field(i: Int, v: String) = rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v)

    /** Taps the first (or last: a sheet's) node showing exactly this text. */
    private fun press(t: String, last: Boolean = false) {
        // The second argument searches the unmerged tree, so text inside merged buttons is found;
        // it waits up to ten seconds.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(t), true).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodes(hasText(t), true).let { if (last) it.onLast() else it.onFirst() }
        // performScrollTo throws when the node has no scrollable ancestor; that failure is ignored
        // and the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    private fun openAuction() {
        signIn(); waitText("Ратибор")
        tap("Меню"); press("Аукцион", last = true)
        waitText("Меч ополченца")
    }

    @Test fun menuOpensTheAuctionWithItsLots() {
        openAuction()
        waitText("Лук охотника")
        assertTrue(shown("Мирослава [9]"))
        // Reads the ldjson value of the newest auction request, whatever its action.
        assertEquals("1", stand.server.log.last { it.path == "/area_auction.php" }.p("ldjson"))
    }

    @Test fun aBidMakesTheHeroTheTopBidderAtThatAmount() {
        openAuction()
        press("Ставка")
        field(0, "10")
        press("Сделать ставку")
        waitText("Ваша ставка лидирует")
        assertEquals("10", sent("bid").p("bid"))
        // A bid of 10 takes 10 from 1520.5, leaving 1510.5.
        assertEquals(1510.5, hero().money, 0.001)
    }

    @Test fun aBidAboveTheBalanceShowsTheServersError() {
        openAuction()
        press("Ставка")
        field(0, "5000")
        press("Сделать ставку")
        waitText("Недостаточно денег")
        assertFalse(shown("Ваша ставка лидирует"))
        assertEquals(1520.5, hero().money, 0.001)
    }

    @Test fun buyingOutRemovesTheLot() {
        openAuction()
        press("Выкупить")
        waitText("Выкупить лот?")
        // The first "Выкупить" was the lot's button; the last is the confirmation's.
        press("Выкупить", last = true)
        gone("Меч ополченца")
        assertEquals(2, hero().bag.count { it.title == "Меч ополченца" })
        // The buyout costs the hero 15 (1520.5 down to 1505.5), and the seller ends with 315.
        assertEquals(1505.5, hero().money, 0.001)
        assertEquals(315.0, mira().money, 0.001)
    }

    @Test fun withdrawingMyLotBringsItBackForTheFee() {
        openAuction()
        tap("Мои лоты")
        waitText("Плащ странника")
        press("Снять")
        press("Снять лот")
        gone("Плащ странника")
        assertTrue(hero().bag.any { it.title == "Плащ странника" })
        // Withdrawing costs a fee of 0.45: 1520.5 falls to 1520.05.
        assertEquals(1520.05, hero().money, 0.001)
    }

    @Test fun sellingToARequestMovesTheThingAndTheMoney() {
        openAuction()
        tap("Заявки")
        waitText("Целебная трава")
        press("Продать")
        press("Продать", last = true)
        waitText("Продано: 1 шт.")
        assertEquals(7, hero().bag.first { it.title == "Целебная трава" }.cnt)
        assertTrue(mira().bag.any { it.title == "Целебная трава" })
        // Selling one herb adds 0.5 to the balance and leaves 7 in the bag.
        assertEquals(1521.0, hero().money, 0.001)
    }

    @Test fun aBlindBidNeedsTheRulesAndIsChargedAtOnce() {
        openAuction()
        tap("Закрытый аукцион")
        waitText("Ларец древних")
        press("Ставка")
        tap("Согласен с правилами")
        press("Сделать ставку")
        waitText("Ваших ставок: 1")
        assertEquals("1", sent("makeblindbid").p("form[agree]"))
        // The blind bid is checked on the hero's gold, not money, and carries agree set to 1 once
        // the rules box is ticked.
        assertEquals(3.0, hero().gold, 0.001)
    }

    @Test fun aNewLotAppearsAmongMyLots() {
        openAuction()
        tap("Выставить лот")
        tap("Шлем стража")
        waitText("Начальная цена")
        field(0, "20")
        press("Выставить лот", last = true)
        waitText("Лот выставлен")
        waitText("Шлем стража")
        assertTrue(shown("Плащ странника"))
        assertTrue(hero().bag.none { it.title == "Шлем стража" })
        // Placing the lot costs 1: 1520.5 falls to 1519.5.
        assertEquals(1519.5, hero().money, 0.001)
    }

    @Test fun aTabWithoutItsOwnPaneOpensThePage() {
        openAuction()
        tap("История")
        gone("Мои лоты")
        rule.waitUntil(5_000) {
            // Robolectric's shadow keeps each WebView's last loaded URL; the history tab has no
            // native pane, so its page is loaded instead.
            webViews().any { shadowOf(it).lastLoadedUrl?.endsWith("/area_auction.php?mode=history") == true }
        }
    }

    @Test fun aNewBuyRequestIsPaidForAndShowsAmongMine() {
        openAuction()
        tap("Новая заявка")
        tap("Железная руда")
        waitText("Цена за штуку")
        field(0, "2")
        press("Разместить заявку", last = true)
        waitText("Заявка размещена")
        waitText("Волчья шкура")
        // pick, n and cost are compared as one list, so a mismatch shows all three; posting one at
        // 2 takes 2.1 from the balance.
        assertEquals(listOf("702", "1", "2"), sent("add_request").let { listOf(it.p("pick"), it.p("n"), it.p("cost")) })
        assertEquals(1518.4, hero().money, 0.001)
    }

    @Test fun cancellingMyBuyRequestGivesItsMoneyBack() {
        openAuction()
        tap("Мои заявки")
        waitText("Волчья шкура")
        press("Отменить заявку")
        press("Отменить", last = true)
        waitText("Заявка отменена")
        gone("Волчья шкура")
        // Cancelling returns 6: 1520.5 rises to 1526.5.
        assertEquals(1526.5, hero().money, 0.001)
    }
}
