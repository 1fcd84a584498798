/*
 * Renders the native window stack as one full-screen layer. WinHost takes the top entry of
 * WinStack and dispatches on its Win subtype to a screen composable. Each screen gets a back
 * callback that pops one window and a closeAll callback that empties the stack, and
 * private-message callbacks close every window before calling onPrv. StubWin covers sections
 * without a native screen and can push a Win.Web entry. StyledWebWin shows that entry in a WebView
 * whose client, chrome client and JS bridge push further windows onto the same stack.
 */
package ru.bradatro.app

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Container for the native window stack. When [WinStack] is empty this renders
 * nothing. When filled — it renders ONLY the top window
 * (the previous one is in back stack and will be restored after pop).
 */
@Composable
fun WinHost(stack: WinStack, game: GameWeb,
            onPrv: (String) -> Unit, onLink: (String) -> Unit) {
    // An empty stack returns before anything is registered or composed.
    val top = stack.top ?: return
    // Registered disabled (enabled = false); pops the stack when enabled
    BackHandler(false) { stack.pop(game) }
    // The lambda receives the state being drawn. During the cross-fade the new screen fades in
    // over 140 ms and the old one fades out over 110 ms, and the outgoing screen still renders its
    // own w rather than the new top.
    AnimatedContent(
        targetState = top,
        transitionSpec = { fadeIn(tween(140)) togetherWith fadeOut(tween(110)) },
        label = "winHost",
    ) { w ->
        val back: () -> Unit = { stack.pop(game) }
        val closeAll: () -> Unit = { stack.closeAll(game) }
        // UserInfo, Friends and PartyFinder get a nick callback that calls closeAll before onPrv,
        // so the private chat is not left under open windows. Market gets no closeAll; its
        // callbacks push an Artifact window, a UserInfo window, or a Win.Web titled with the
        // market title (or a fixed fallback when that is blank).
        when (w) {
            is Win.Backpack -> BackpackScreen(w, stack, game, back, closeAll)
            is Win.Hero -> HeroScreen(w, stack, game, back, closeAll)
            is Win.Artifact -> ArtifactScreen(w, stack, game, back, closeAll)
            is Win.UserInfo -> UserInfoScreen(w, stack, game, { nick -> closeAll(); onPrv(nick) }, back, closeAll)
            is Win.BotInfo -> BotInfoScreen(w, stack, back, closeAll)
            is Win.Effects -> EffectsScreen(w, stack, back, closeAll)
            is Win.Friends -> FriendsScreen(w, stack, { nick -> closeAll(); onPrv(nick) }, back, closeAll)
            is Win.Quests -> QuestsFullScreen(w, stack, back, closeAll)
            is Win.Events -> EventsScreen(w, stack, back, closeAll)
            is Win.Fights -> FightsScreen(w, stack, game, back, closeAll)
            is Win.FightInfo -> FightInfoScreen(w, stack, back, closeAll)
            is Win.Clan -> ClanScreen(w, stack, back, closeAll)
            is Win.Market -> MarketScreen(game, w.market, back,
                { u -> stack.push(Win.Web(u, w.market.title.ifBlank { "Аукцион" })) },
                { aid, aart -> stack.push(Win.Artifact(aid, aart)) },
                { n -> stack.push(Win.UserInfo(n)) })
            is Win.Stub -> StubWin(w, stack, back, closeAll)
            is Win.Bank -> BankScreen(w, stack, back, closeAll)
            is Win.Craft -> CraftScreen(w, stack, back, closeAll)
            is Win.DayBonus -> DayBonusScreen(stack, back, closeAll)
            is Win.PartyFinder -> PartyFinderScreen(stack, { nick -> closeAll(); onPrv(nick) }, back, closeAll)
            is Win.PartyLoot -> PartyLootScreen(stack, back, closeAll)
            is Win.Rating -> RatingScreen(stack, back, closeAll)
            is Win.Web -> StyledWebWin(w, stack, game, back, closeAll)
            is Win.Mail -> MailScreen(
                game,
                w.composeTo,
                stack.canBack,
                back,
                { nick -> stack.push(Win.UserInfo(nick)) },
                { aid, aart -> stack.push(Win.Artifact(aid, aart)) },
                onLink,
                closeAll,
            )
        }
    }
}

/**
 * Placeholder window that shows the stub text (or a fixed fallback when it is blank), an optional
 * button that opens the web version, and a button that pops this window.
 */
@Composable
private fun StubWin(w: Win.Stub, stack: WinStack, back: () -> Unit, closeAll: () -> Unit) {
    WinScaffold(title = w.title, canBack = stack.canBack, onBack = back, onClose = closeAll) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                w.text.ifBlank { "Раздел временно без нативного экрана" },
                color = LD.dim, fontSize = 15.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The !! below relies on this check, because the button is shown only when webUrl is
            // neither null nor blank.
            if (!w.webUrl.isNullOrBlank()) {
                // The web window is pushed on top rather than replacing the stub, so backing out
                // of it returns here; exitUrl is passed on unchanged.
                GoldButton("Открыть веб-версию",
                    onClick = {
                        stack.push(Win.Web(w.webUrl!!, w.title, w.exitUrl))
                    },
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
            }
            WinOutlined("Закрыть", onClick = back, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Web content window with native header + refresh + JS bridge.
 */
@Composable
private fun StyledWebWin(web: Win.Web, stack: WinStack, game: GameWeb,
                         back: () -> Unit, closeAll: () -> Unit) {
    // These states are keyed on web.url, so a different URL at the same spot restarts with the
    // entry's own title, loading set to true and no WebView reference.
    var title by remember(web.url) { mutableStateOf(web.title) }
    var loading by remember(web.url) { mutableStateOf(true) }
    // Lets back and refresh, which sit outside AndroidView, reach the WebView. It stays null until
    // the factory runs, and until then back just pops the window and refresh does nothing.
    val webRef = remember(web.url) { mutableStateOf<WebView?>(null) }
    // Absolute http URLs are kept as they are. Other values are joined to Net.base with exactly
    // one slash, e.g. "bank.php" and "/bank.php" both become Net.base + "/bank.php".
    val full = remember(web.url) {
        if (web.url.startsWith("http")) web.url else Net.base +
            if (web.url.startsWith("/")) web.url else "/${web.url}"
    }
    // canGoBack only inside this WebView; otherwise WinStack.pop
    val onWinBack: () -> Unit = {
        val v = webRef.value
        if (v != null && v.canGoBack()) v.goBack() else back()
    }

    WinScaffold(
        title = title, canBack = stack.canBack, onBack = onWinBack, onClose = closeAll,
        onRefresh = { webRef.value?.reload() },
        busy = loading,
    ) {
        // factory runs once per view, so key(full) forces a new WebView when the resolved URL
        // changes. onRelease then stops and destroys the old one, ignoring any error.
        key(full) { AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(WinTheme.bgBot.toArgb())
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        // No overview mode for roulette pages
                        val isRoulette = full.contains("npc_urchi") || full.contains("luck_roulette")
                        useWideViewPort = true
                        // Pages whose URL contains npc_urchi or luck_roulette keep 1:1 scale,
                        // matching the separate roulette stylesheet that PageWebViewClient
                        // injects. Other pages are zoomed out to fit the wide viewport.
                        loadWithOverviewMode = !isRoulette
                        builtInZoomControls = true
                        displayZoomControls = false
                        userAgentString = "$userAgentString BradaTroApp/1.1.9-test"
                    }
                    // Visible to page scripts as window.LDApp. The back passed here pops the whole
                    // window rather than WebView history, so LDApp.closeWin closes the window.
                    addJavascriptInterface(WebBridge(this, stack, game, back), "LDApp")
                    webChromeClient = TitleChromeClient { title = it ?: title }
                    webViewClient = PageWebViewClient(stack, game, ctx, onLoading = { loading = it })
                    webRef.value = this
                    loadUrl(full)
                }
            },
            onRelease = {
                try { it.stopLoading(); it.destroy() } catch (_: Throwable) {}
            },
        ) }
    }
}
