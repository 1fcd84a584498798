/*
 * A single activity that sets up global services, then hands the whole UI to App.
 */
package ru.bradatro.app

import android.content.Context
import android.os.Bundle
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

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

/** Корень интерфейса: тема игры и выбор первого экрана. */
@Composable
fun App() = LDTheme { Root() }

/*
 * Picks the app's first screen from a saved login flag and the server's answer, then keeps that
 * choice in sync. A remembered three-way state drives everything: null shows the splash, false
 * shows the login screen and true shows the main screen. One effect writes every known state to
 * shared preferences, while a second one, started once, asks the server and settles the state. The
 * splash also takes an optional note to show under its progress bar.
 */
/** Корень: если вход был сохранён — сразу основной экран, иначе заглушка, пока сервер не ответит. */
@Composable
fun Root() {
    val ctx = LocalContext.current
    val prefs = ctx.getSharedPreferences("ld", Context.MODE_PRIVATE)
    // Null means the login state is still unknown; a saved flag skips straight to true without
    // waiting for the server.
    var logged by remember { mutableStateOf<Boolean?>(if (prefs.getBoolean("wasLogged", false)) true else null) }
    var offline by remember { mutableStateOf(false) }

    // Запоминаем состояние входа — чтобы при следующем запуске сразу открывать основной экран.
    LaunchedEffect(logged) { if (logged != null) prefs.edit().putBoolean("wasLogged", logged == true).apply() }

    LaunchedEffect(Unit) {
        // Only a 401 sends the user to login; any other failure drops back to null, so the loop
        // below takes over with the splash shown.
        if (logged == true) {
            try { Api.me() } catch (e: Throwable) {
                if (e is ApiException && e.code == 401) logged = false else { offline = true; logged = null }
            }
        }
        // Retries every 4000 ms until a call succeeds or returns 401, marking the splash as
        // offline after the first other failure.
        while (logged == null) {
            try { Api.me(); logged = true }
            catch (e: Throwable) {
                if (e is ApiException && e.code == 401) logged = false
                else { offline = true; delay(4000) }
            }
        }
    }
    Crossfade(targetState = logged, animationSpec = tween(200), label = "root") { l ->
        when (l) {
            null -> Splash(if (offline) "Нет связи с сервером. Пробую снова…" else null)
            false -> LoginScreen { Net.clearSaved(); logged = true }
            true -> MainScreen { Api.logout(); logged = false }
        }
    }
    // Outside the Crossfade, so it stays composed whatever the login state is.
    UpdateHost()
}

@Composable
internal fun Splash(note: String? = null, modifier: Modifier = Modifier.fillMaxSize()) {
    LDBackdrop(modifier) {
        Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // LOGO_RATIO is 2.4, so the 240 dp width cap limits the logo to 100 dp tall.
            LDLogo(Modifier.widthIn(max = 240.dp).fillMaxWidth(0.55f).aspectRatio(LOGO_RATIO))
            Spacer(Modifier.height(14.dp))
            LinearProgressIndicator(
                modifier = Modifier.width(170.dp).height(4.dp).clip(RoundedCornerShape(2.dp)),
                color = LD.gold, trackColor = LD.panel2,
            )
            // The spacer and text appear only when a note is passed.
            note?.let { Spacer(Modifier.height(12.dp)); Text(it, color = LD.dim, fontSize = 14.sp, textAlign = TextAlign.Center) }
        }
    }
}
