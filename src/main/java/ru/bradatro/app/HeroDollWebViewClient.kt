/*
 * Signals completion of a page load to Compose through a shared MutableState flag.
 */
package ru.bradatro.app

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

private class HeroDollWebViewClient(
    private val ready: MutableState<Boolean>
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // The flag is never set back to false here, so it stays true after the first finished
        // page.
        ready.value = true
    }
    // Ошибку сертификата обрабатывает платформа: загрузка отменяется для любого хоста.
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        super.onReceivedSslError(view, handler, error)
    }
}
