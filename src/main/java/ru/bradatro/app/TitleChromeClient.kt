/*
 * Passes the page title to the callback after trimming it, skipping empty titles and about:blank
 * so the header keeps its earlier text.
 */
package ru.bradatro.app

import android.webkit.WebChromeClient
import android.webkit.WebView

/** Title from page (document.title) — for header. */
class TitleChromeClient(private val onTitle: (String?) -> Unit) : WebChromeClient() {
    override fun onReceivedTitle(view: WebView?, title: String?) {
        val t = title?.trim().orEmpty()
        if (t.isNotEmpty() && !t.equals("about:blank", ignoreCase = true)) onTitle(t)
    }
}
