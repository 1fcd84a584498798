/*
 * Handles window.open from the game page by creating a child WebView and handing it back through
 * the WebViewTransport. Each child's WebViewClient checks its URLs. The first one on the game
 * host, or a relative path, is sent to gameWeb.onWin, and the child is then destroyed. Any other
 * window is shown with gameWeb.onPopup and gets a title from the page or its URL. The client also
 * keeps a bounded log of JS errors and warnings. All GameWeb callbacks are posted to gameWeb.view.
 */
package ru.bradatro.app

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Клиент всплывающих окон: window.open → дочерний WebView. URL игрового хоста
 * из дочернего окна передаются в onWin, остальные окна показываются как popup.
 */
internal class PopupChromeClient(private val gameWeb: GameWeb) : WebChromeClient() {
    /** Складывает ошибки и предупреждения JS в ограниченный по размеру журнал consoleLog. */
    override fun onConsoleMessage(m: ConsoleMessage): Boolean {
        if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
            m.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            synchronized(gameWeb.consoleLog) {
                // Once the log passes 120 entries, the oldest 60 are dropped. For example, 121
                // entries shrink to 61.
                if (gameWeb.consoleLog.size > 120) gameWeb.consoleLog.subList(0, 60).clear()
            }
            // Each entry holds the level, the source file name, the line and the message, cut to
            // 300 characters.
            gameWeb.consoleLog.add("${m.messageLevel()} ${m.sourceId()?.substringAfterLast('/')}:${m.lineNumber()} ${m.message()}".take(300))
        }
        // Returning true marks the message as handled, including levels that were not logged.
        return true
    }
    override fun onCreateWindow(v: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            val child = WebView(v.context)
            child.apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Настройки дочернего окна; user agent — как у родительского WebView.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.userAgentString = v.settings.userAgentString
        // Заголовок popup обновляется, когда страница сообщает свой title.
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                applyTitle(gameWeb, title, view?.url)
            }
        }
        webViewClient = object : WebViewClient() {
            // Per-window flag. Once a URL has been routed to onWin, this window shows no popup and
            // no title updates.
            var routedNative = false

            override fun shouldOverrideUrlLoading(w: WebView, req: WebResourceRequest) =
                tryRouteWin(req.url.toString())

            override fun onPageStarted(w: WebView, url: String, favicon: Bitmap?) {
                // The same check runs here as in shouldOverrideUrlLoading, so a URL that starts
                // loading without passing through that hook is still routed.
                if (tryRouteWin(url)) return
                // Окно, не переданное в onWin, показываем как popup.
                if (!routedNative) {
                    gameWeb.view.post {
                        gameWeb.onPopupTitle(GameWeb.popupTitleFromUrl(url).ifBlank { "Окно игры" })
                        gameWeb.onPopup(child)
                    }
                }
            }

            override fun onPageFinished(w: WebView, url: String) {
                if (!routedNative) applyTitle(gameWeb, w.title, url)
            }

            /** При ошибке SSL загрузка отменяется (стандартная обработка WebView). */
            override fun onReceivedSslError(w: WebView, h: SslErrorHandler, e: SslError) {
                super.onReceivedSslError(w, h, e)
            }

            fun tryRouteWin(s: String?): Boolean {
                // Передаётся в onWin только первый URL игрового хоста; после этого
                // дальнейшие URL окна не перехватываются.
                if (routedNative || s.isNullOrBlank() || s == "about:blank") return false
                val url = runCatching { Uri.parse(s) }.getOrNull() ?: return false
                if (url.host != Net.host && (url.scheme != null || !s.startsWith("/"))) return false
                routedNative = true
                // Absolute game URLs are reduced to a path relative to Net.base. Relative input
                // passes through unchanged.
                val path = if (s.startsWith(Net.base)) s.removePrefix(Net.base) else s
                val win = JSONObject().put("url", path).put("title", GameWeb.popupTitleFromUrl(s)).toString()
                gameWeb.view.post {
                    gameWeb.onWin("url", win)
                    // The child is stopped and destroyed only after onWin has run on the view's
                    // thread.
                    runCatching { child.stopLoading(); child.destroy() }
                }
                return true
            }
        }
                // Lets the child keep third-party cookies, as the parent session may need them.
                CookieManager.getInstance().setAcceptThirdPartyCookies(child, true)
            }
            (resultMsg.obj as WebView.WebViewTransport).webView = child
            resultMsg.sendToTarget()
            // True tells WebView that a new window was supplied.
            return true
    }

    companion object {
        fun applyTitle(gameWeb: GameWeb, title: String?, url: String?) {
            val raw = title?.trim().orEmpty()
            val byUrl = GameWeb.popupTitleFromUrl(url)
            // A blank or "about:blank" title falls back to the URL-derived title, and then to
            // "Окно игры". For example, a null title and a URL with no derivable title give "Окно
            // игры".
            val result = if (raw.isEmpty() || raw.equals("about:blank", true)) byUrl.ifEmpty { "Окно игры" } else raw
            gameWeb.view.post { gameWeb.onPopupTitle(result) }
        }
    }
}
