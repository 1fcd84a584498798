package ru.bradatro.app

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.bradatro.stub.GameServer

/** Starts the stand-in and points the app's "server" setting at it before MainActivity starts. */
class Stand(private val up: Boolean = true) : ExternalResource() {
    val server = GameServer()
    val port = if (up) 0 else java.net.ServerSocket(0).use { it.localPort }
    override fun before() {
        val base = if (up) server.start() else "http://localhost:$port"
        prefs().edit().putString("server", base).commit()
        Secret.manualOut = false; UpdateState.dismissedCode = 0
    }
    override fun after() = server.stop()
    fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ld", Context.MODE_PRIVATE)
}

/** Base of the tests that run the app through MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest(up: Boolean = true) {
    val stand = Stand(up)
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(stand).around(rule)
    val world get() = stand.server.world

    fun node(text: String): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text), useUnmergedTree = true).onFirst()

    fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()

    /** A text shown whole (a caption; a notice that only quotes it doesn't count). */
    fun shownExactly(text: String) = rule.onAllNodes(hasText(text), true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until no node shows the text, not even inside a longer one. */
    fun gone(text: String) = rule.waitUntil(10_000) { !shown(text) }

    fun waitText(text: String, ms: Long = 15_000) = rule.waitUntil(ms) {
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String) {
        waitText(text)
        runCatching { node(text).performScrollTo() }
        node(text).performClick(); rule.waitForIdle()
    }

    /** Presses the system back button. */
    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    fun type(label: String, value: String) =
        rule.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextReplacement(value)

    /** Every WebView on screen, the main game page's first. */
    fun webViews(): List<android.webkit.WebView> {
        fun all(v: android.view.View): List<android.webkit.WebView> = (v as? android.webkit.WebView)?.let { listOf(it) }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } }.orEmpty()
        return all(rule.activity.window.decorView)
    }

    /** The main game page's WebView. */
    fun gameView(): android.webkit.WebView = webViews().first()

    /** Calls a JavaScript interface of the game page as its script would. */
    fun page(name: String) = org.robolectric.Shadows.shadowOf(gameView()).getJavascriptInterface(name)

    fun signIn(email: String = "hero@bradatro.test", pass: String = "secret") {
        waitText("ВОЙТИ В ЛЕГИОН", 30_000)
        type("E-mail", email); type("Пароль", pass)
        tap("ВОЙТИ В ЛЕГИОН")
    }
}
