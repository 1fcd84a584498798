/*
 * Covers the main screen: menu tiles, links followed from the game page, bridge commands, area
 * links, and the saved order of the top bar and menu groups. Several tests feed the app the way
 * the game page would, calling its JavaScript interfaces or its WebViewClient directly. Results
 * are then read from what the game WebView last loaded (through Robolectric's shadow), from the
 * Compose tree, and from the "ld" preferences. Restarts are simulated by recreating the activity.
 */
package ru.bradatro.app

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    /**
     * Every test starts here, so the hero's name is the sign the main screen is ready.
     */
    private fun signedIn() { signIn(); waitText("Ратибор") }
    /**
     * Robolectric records the last URL handed to the game WebView, which is how page commands are
     * observed without a real browser.
     */
    private fun lastUrl() = shadowOf(gameView()).lastLoadedUrl

    @Test fun menuTileOpensItsWindowAndAPageCommandGoesToThePage() {
        signedIn()
        tap("Меню"); tap("Рефералы")
        // The web window's own WebView (beside the game page's) loads the tile's page.
        rule.waitUntil(5_000) { webViews().any { it !== gameView() && shadowOf(it).lastLoadedUrl.orEmpty().endsWith("/recruitment.php?mode=users") } }
        tap("Меню"); tap("Турнир")
        // The "Турнир" tile does not open a window; its command is loaded into the game page
        // itself.
        rule.waitUntil(5_000) { lastUrl().endsWith("/main.php?cmd=b77") }
    }

    /**
     * Builds a main-frame GET request with a user gesture for Net.base plus the path and asks the
     * game page's WebViewClient whether it would override it, as a tapped link would.
     */
    private fun link(url: String) = shadowOf(gameView()).webViewClient.shouldOverrideUrlLoading(gameView(), object : WebResourceRequest {
        override fun getUrl() = Uri.parse(Net.base + url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test fun infoLinkOpensItsWindowAndAnUnknownPageOffersTheWebVersion() {
        signedIn()
        // true means the app took the link over and opened its own window instead of letting the
        // page load it.
        rule.runOnUiThread { assertTrue(link("/rating.php")) }
        waitText("Рейтинг")
        // An unknown page is not taken over, so the game view loads it and the rating window
        // closes.
        rule.runOnUiThread { link("/hunt.php") }
        rule.waitUntil(5_000) { !shown("Рейтинг") && lastUrl().endsWith("/hunt.php") }
        (page("LDApp") as WebBridge).win("url", """{"url":"/tavern.php"}""")
        waitText("Открыть веб-версию")
        tap("Открыть веб-версию")
        rule.waitUntil(5_000) { !shown("Открыть веб-версию") }
        // After the web version is chosen the offer closes and a "Раздел игры" window remains.
        assertTrue(shown("Раздел игры"))
    }

    @Test fun bridgeOpensTheWindowItNamesAndBackClosesItFirst() {
        signedIn()
        (page("LDApp") as WebBridge).win("web", """{"url":"/library.php","title":"Библиотека"}""")
        waitText("Библиотека")
        // The first back press closes the open window rather than leaving the main screen, hence
        // the hero's name is still shown.
        back()
        rule.waitUntil(5_000) { !shown("Библиотека") }
        assertTrue(shown("Ратибор"))
    }

    @Test fun areaLinksFromThePageAppearAndTheGameFollowsOne() {
        // The area state comes in through the "LDGame" interface with one exit (group 0) and one
        // character (group 2), so the "Персонажи" heading proves the groups are split.
        signedIn()
        (page("LDGame") as GameWeb.Page).state("""{"area":{"title":"Площадь","ready":true,"links":[
            {"group":0,"id":"3","href":"/area.php?go=3","title":"Лесная опушка"},
            {"group":2,"id":"n1","href":"/area.php?npc=1","title":"Старейшина"}]}}""")
        tap("Меню"); tap("Переходы")
        waitText("Персонажи"); tap("Лесная опушка")
        // Choosing an exit makes the game page load that link's href.
        rule.waitUntil(5_000) { lastUrl().endsWith("/area.php?go=3") }
    }

    @Test fun topBarOrderIsKeptAcrossStarts() {
        signedIn()
        tap("Панель"); tap("Рейтинг"); tap("Готово")
        // The added button is stored at the end of the "topbar" string.
        assertTrue(stand.prefs().getString("topbar", "")!!.endsWith("m_b19"))
        // Recreating the activity acts as a fresh start, so the bar must be rebuilt from the saved
        // string.
        rule.activityRule.scenario.recreate()
        waitText("Ратибор")
        waitText("Рейтинг")
    }

    @Test fun theResetPutsADraggedMenuGroupBackInItsFirstOrder() {
        signedIn()
        tap("Меню"); waitText("Быстрые действия")
        // The last match is measured because the tile text can appear in more than one node.
        fun centre(t: String) = rule.onAllNodes(hasText(t), true).onLast().fetchSemanticsNode().boundsInRoot.center
        // A long press on "Чат" picks it up, and the drag drops it on "Задания".
        val by = centre("Задания") - centre("Чат")
        rule.onAllNodes(hasText("Чат"), true).onLast().performTouchInput {
            // The 1000 ms hold turns the touch into a long press, and ten equal steps carry "Чат"
            // the whole distance to "Задания".
            down(center); advanceEventTime(1_000); repeat(10) { moveBy(by / 10f) }; up()
        }
        // The drag is saved as "menuOrder.quick"; after this drag its value starts with q_area.
        rule.waitUntil(5_000) { stand.prefs().getString("menuOrder.quick", null)?.startsWith("q_area") == true }
        tap("Сбросить")
        // The reset deletes the key rather than writing a default order.
        rule.waitUntil(5_000) { !stand.prefs().contains("menuOrder.quick") }
        rule.activityRule.scenario.recreate()
        waitText("Ратибор"); tap("Меню"); waitText("Быстрые действия")
        // Sorting the labels by their x position gives the order on screen, which after the reset
        // and a restart must be the first order again.
        assertEquals(listOf("Чат", "Переходы", "Задания"), listOf("Задания", "Переходы", "Чат").sortedBy { centre(it).x })
    }

    @Test fun questsListOpensAQuest() {
        signedIn()
        tap("Меню"); tap("Задания")
        tap("Крысиная напасть")
        waitText("Старейшина просит избавить")
    }
}
