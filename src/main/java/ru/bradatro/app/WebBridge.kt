/*
 * Exposes window.LDApp to page scripts. Calls arrive on a WebView background thread, so win and
 * closeWin post to the view's UI thread before touching WinStack, and win drops blank types there.
 */
package ru.bradatro.app

import android.webkit.JavascriptInterface
import android.webkit.WebView

/** Bridge from page JS to native windows. */
class WebBridge(
    private val view: WebView,
    private val stack: WinStack,
    private val game: GameWeb,
    private val onBack: () -> Unit,
) {
    @JavascriptInterface
    fun win(type: String?, json: String?) {
        // Route from JS bridge thread to main thread
        view.post {
            if (type.isNullOrBlank()) return@post
            stack.routeBridge(type, json ?: "", game)
        }
    }

    @JavascriptInterface
    fun closeWin() { view.post { onBack() } }

    @JavascriptInterface
    fun isApp(): Boolean = true
}
