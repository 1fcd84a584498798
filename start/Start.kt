/*
 * The start: runs the app as a person would, under Robolectric. It starts the stand-in game
 * server (stubs/), points the app's "server" setting at it, launches MainActivity and follows the
 * steps given in -Dsteps (a file, or steps separated by ";"), printing the texts on screen after
 * each step. Steps:
 *   tap TEXT            tap the text (or icon description)
 *   last TEXT           tap the last node showing the text (a sheet's button under its title)
 *   type LABEL = VALUE  type into the field with that label, once it shows
 *   back                press back
 *   wait TEXT           wait until the text shows
 *   shot NAME           save a screenshot as target/shots/NAME.png
 *   win TYPE JSON       the game page calls LDApp.win(TYPE, JSON) (what its script would do)
 *   page JSON           the game page reports its state to LDGame.state(JSON)
 *   load PATH           the game page loads PATH (a link in it), reporting the page's start as a WebView does
 */
package ru.bradatro.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.bradatro.stub.GameServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val server = GameServer()
    private val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val base = server.start()
            println("Stand-in game server: $base")
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ld", Context.MODE_PRIVATE)
                .edit().putString("server", base).commit()
        }
        override fun after() = server.stop()
    }).around(rule)

    private fun has(t: String) = hasText(t, substring = true) or hasContentDescription(t)

    private fun waitFor(t: String) = rule.waitUntil(20_000) { rule.onAllNodes(has(t), true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun run() {
        val arg = System.getProperty("steps") ?: ""
        val steps = (if (File(arg).isFile) File(arg).readLines() else arg.split(';')).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        rule.waitForIdle(); println("> start"); screen()
        for (s in steps) {
            println("> $s")
            val cmd = s.substringBefore(' '); val rest = s.substringAfter(' ', "").trim()
            when (cmd) {
                "tap" -> {
                    waitFor(rest)
                    runCatching { rule.onAllNodes(has(rest), true).onFirst().performScrollTo() }
                    rule.onAllNodes(has(rest), true).onFirst().performClick()
                }
                "last" -> {
                    waitFor(rest)
                    runCatching { rule.onAllNodes(has(rest), true).onLast().performScrollTo() }
                    rule.onAllNodes(has(rest), true).onLast().performClick()
                }
                "type" -> {
                    val label = rest.substringBefore('=').trim()
                    waitFor(label)
                    rule.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().performTextReplacement(rest.substringAfter('=').trim())
                }
                "back" -> rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
                "wait" -> waitFor(rest)
                "shot" -> shot(rest)
                "win" -> (js("LDApp") as WebBridge).win(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "page" -> (js("LDGame") as GameWeb.Page).state(rest)
                "load" -> rule.runOnUiThread {
                    val v = view()
                    org.robolectric.Shadows.shadowOf(v).performSuccessfulPageLoadClientCallbacks()
                    v.loadUrl(Net.base + rest)
                }
                else -> error("unknown step: $s")
            }
            rule.waitForIdle(); screen()
        }
    }

    /** The main game page. */
    private fun view(): android.webkit.WebView {
        fun find(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    /** A JavaScript interface of the main game page. */
    private fun js(name: String): Any = org.robolectric.Shadows.shadowOf(view()).getJavascriptInterface(name)

    /** Prints every text and icon description on screen, in tree order. */
    private fun screen() {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "($it)" }
            n.children.forEach { walk(it) }
        }
        rule.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { walk(it) }
        println("  " + out.filter { it.isNotBlank() }.joinToString(" | "))
    }

    private fun shot(name: String) {
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File("target/shots/$name.png").apply { parentFile?.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${f.path}")
    }
}
