/*
 * A single activity that sets up global services, then hands the whole UI to App.
 */
package ru.bradatro.app

import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Cookies are enabled first, then sound, network and Live.restore, all before setContent
        // builds App.
        CookieManager.getInstance().setAcceptCookie(true)
        Sfx.init(this)
        Net.init(applicationContext)
        Live.restore()
        setContent { App() }
    }
}
