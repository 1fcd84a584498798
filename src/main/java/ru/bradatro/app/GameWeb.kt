/*
 * The main game page: one WebView that MainScreen creates once and shows under the native
 * windows. Links go through the same PageWebViewClient as web windows (main pages stay here, info
 * pages become native windows, other hosts go to the system), and each finished page gets the
 * LDApp hooks, the live patch and a script that reports the page's HUD, transitions, NPC dialog
 * and right column through the LDGame interface into snapshot state. window.open goes through
 * PopupChromeClient, which hands game pages to onWin and other pages to onPopup.
 */
package ru.bradatro.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class GameWeb(ctx: Context, stack: WinStack) {
    /** A market the game shows: kind (auction/store), its base path, the page to leave to, title. */
    data class Market(val kind: String, val url: String, val exit: String, val title: String)

    /** An icon of the page's right column; state > 0 means lit. */
    data class RItem(val id: String, val img: String, val state: Int, val label: String, val title: String)

    /** The page's top HUD. */
    data class Head(
        val level: Int, val nick: String, val hp: Int, val hpMax: Int, val mp: Int, val mpMax: Int,
        val exp: Long, val expMax: Long, val ghost: Boolean, val effects: Int,
        val valor: Int, val valorMax: Int, val energy: Int, val energyMax: Int,
        val gold: Long, val silver: Long, val bronze: Long, val crystal: Double,
    )

    /** A transition of the location: group 0 locations, 1 objects, 2 characters, 3 enemies. */
    data class ALink(val group: Int, val id: String, val href: String, val title: String)

    /** An action of the NPC dialog: kind 0 quests, 1 answers, 2 other characters, 3 buttons, 4 to location, 5 to quests. */
    data class NAct(val kind: Int, val idx: Int, val text: String, val img: String)

    var head by mutableStateOf<Head?>(null); private set
    var areaTitle by mutableStateOf(""); private set
    var areaReady by mutableStateOf(true); private set
    var areaLinks by mutableStateOf<List<ALink>>(emptyList()); private set
    var npcTitle by mutableStateOf(""); private set
    var npcSub by mutableStateOf(""); private set
    var npcActs by mutableStateOf<List<NAct>>(emptyList()); private set
    var rightItems by mutableStateOf<List<RItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set

    /** JS errors and warnings of the page, kept short by PopupChromeClient. */
    val consoleLog = ArrayList<String>()
    var onWin: (String, String) -> Unit = { _, _ -> }
    var onPopup: (WebView) -> Unit = {}
    var onPopupTitle: (String) -> Unit = {}

    private val scope: CoroutineScope = MainScope()

    val view: WebView = WebView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(LD.bg.toArgb())
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            userAgentString = "$userAgentString BradaTroApp/${BuildConfig.VERSION_NAME}"
        }
        addJavascriptInterface(WebBridge(this, stack, this@GameWeb) { stack.pop(this@GameWeb) }, "LDApp")
        addJavascriptInterface(Page(), "LDGame")
        webChromeClient = PopupChromeClient(this@GameWeb)
        webViewClient = object : PageWebViewClient(stack, this@GameWeb, ctx, { loading = it }) {
            override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(v, url, favicon)
                areaLinks = emptyList(); npcActs = emptyList()
                // A shop page (/area_store.php…) opens as the native store; its address, with the
                // shop's own query, is the store's base.
                val path = url.removePrefix(Net.base)
                if (path.substringBefore('?').lowercase().endsWith("/area_store.php")) {
                    val shop = Win.Market(Market("store", path + (if ('?' in path) "&" else "?"), "/area.php?exit=1", "Магазин"))
                    if (stack.top != shop) stack.openRoot(shop)
                }
            }
            override fun onPageFinished(v: WebView, url: String) {
                super.onPageFinished(v, url)
                v.evaluateJavascript(SCRAPE, null)
                Live.script()?.let { v.evaluateJavascript(it, null) }
            }
        }
    }

    /** What the page script reports. */
    inner class Page {
        @JavascriptInterface
        fun state(json: String?) {
            val o = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return
            view.post { take(o) }
        }
    }

    private fun take(o: JSONObject) {
        head = o.optJSONObject("head")?.let { h ->
            Head(h.optInt("level"), h.str("nick"), h.optInt("hp"), h.optInt("hp_max"), h.optInt("mp"), h.optInt("mp_max"),
                h.optLong("exp"), h.optLong("exp_max"), h.optBoolean("ghost"), h.optInt("effects"),
                h.optInt("valor"), h.optInt("valor_max"), h.optInt("energy"), h.optInt("energy_max"),
                h.optLong("gold"), h.optLong("silver"), h.optLong("bronze"), h.optDouble("crystal", 0.0))
        }
        val area = o.optJSONObject("area") ?: JSONObject()
        areaTitle = area.str("title"); areaReady = area.optBoolean("ready", true)
        areaLinks = area.optJSONArray("links").objects().map {
            ALink(it.optInt("group"), it.str("id"), it.str("href"), it.str("title"))
        }
        val npc = o.optJSONObject("npc") ?: JSONObject()
        npcTitle = npc.str("title"); npcSub = npc.str("sub")
        npcActs = npc.optJSONArray("acts").objects().mapIndexed { i, a ->
            NAct(a.optInt("kind"), a.optInt("idx", i), a.str("text"), a.str("img"))
        }
        rightItems = o.optJSONArray("right").objects().map {
            RItem(it.str("id"), it.str("img"), it.optInt("state"), it.str("label"), it.str("title"))
        }
    }

    private fun JSONArray?.objects(): List<JSONObject> = (0 until (this?.length() ?: 0)).mapNotNull { this!!.optJSONObject(it) }

    /** Opens a game path ("/x.php?…") or a full address in the main page. */
    fun openLink(url: String) {
        view.loadUrl(if (url.startsWith("http")) url else Net.base + (if (url.startsWith("/")) url else "/$url"))
    }

    /** Leaves a market window: the page goes to the market's exit. */
    fun dismissMarket(exit: String) { if (exit.isNotBlank()) openLink(exit) }

    /** The game's own top-menu command, as the main page takes it. */
    fun menu(code: String) = openLink("/main.php?cmd=" + android.net.Uri.encode(code))

    /** A right-column icon of the page. */
    fun rmenu(id: String) = openLink("/main.php?rmenu=" + android.net.Uri.encode(id))

    /** The page's fast slots ("Карманы"). */
    fun fastSlots() = openLink("/main.php?cmd=fast_slots")

    /** Follows a transition of the location. */
    fun go(link: ALink) {
        if (link.href.isNotBlank() && !link.href.startsWith("javascript:")) openLink(link.href)
        else js("(function(){var a=document.querySelectorAll('.ld-link');for(var i=0;i<a.length;i++)if(a[i].getAttribute('data-id')==${JSONObject.quote(link.id)}){a[i].click();return;}})()")
    }

    /** Performs an action of the NPC dialog. */
    fun act(a: NAct) = js("(function(){var a=document.querySelectorAll('.ld-act')[${a.idx}];if(a)a.click();})()")

    fun js(code: String) = view.evaluateJavascript(code, null)

    /** A party action (query string of /party.php); cb gets null or the error text. */
    fun party(params: String, cb: (String?) -> Unit) = gameCall("/party.php?$params", cb)

    /**
     * Requests a game address with the session; cb, on the main thread, gets null when the game
     * accepted it, else the error text (its "error" field, or the HTTP status).
     */
    fun gameCall(url: String, cb: (String?) -> Unit) {
        scope.launch {
            val err = runCatching {
                withContext(Dispatchers.IO) {
                    Net.http.newCall(Request.Builder().url(if (url.startsWith("http")) url else Net.base + url).build()).execute().use { r ->
                        val body = r.body?.string().orEmpty()
                        val j = runCatching { JSONObject(body) }.getOrNull()
                        when {
                            !r.isSuccessful -> j?.str("error")?.ifBlank { null } ?: "Ошибка сервера (${r.code})"
                            j != null && (j.has("error") && j.str("error").isNotBlank() || j.has("ok") && !j.optBoolean("ok")) ->
                                j.str("error").ifBlank { "Не удалось выполнить" }
                            else -> null
                        }
                    }
                }
            }.getOrElse { it.message ?: "Нет связи с сервером" }
            cb(err)
        }
    }

    companion object {
        private val TITLES = mapOf(
            "user_info" to "Персонаж", "artifact_info" to "Предмет", "bot_info" to "Существо",
            "effect_info" to "Эффекты", "injury_info" to "Травмы", "punishment_info" to "Наказания",
            "clan_info" to "Клан", "fight_info" to "Бой", "friend_list" to "Друзья", "user_gift" to "Подарки",
            "area_post" to "Почта", "area_banks" to "Банк", "service_craft" to "Ремесло", "rating" to "Рейтинг",
            "party_finder" to "Поиск группы", "adv_daybonus" to "Ежедневный бонус", "user_quest" to "Задания",
            "user_event" to "События", "dungeons" to "Подземелья", "area_auction" to "Аукцион",
            "luck_roulette" to "Колесо фортуны", "npc_urchi" to "Урчи", "navigator" to "Навигатор",
            "library" to "Библиотека", "bestiary" to "Бестиарий", "exchange" to "Обменник",
            "user_guide" to "Справочник", "world_map" to "Карта мира", "instance_map" to "Карта инстансов",
        )

        /** A title for a game address by its page name; "" when unknown. */
        fun popupTitleFromUrl(url: String?): String {
            val page = url?.substringBefore('?')?.substringAfterLast('/')?.removeSuffix(".php")?.lowercase() ?: return ""
            return TITLES[page] ?: ""
        }

        /** Reports the page's HUD, transitions, NPC dialog and right column to LDGame.state. */
        private const val SCRAPE = """(function(){try{
var d=function(e,k){return e?(e.getAttribute('data-'+k)||''):''};var n=function(e,k){return +d(e,k)||0};
var o={},h=document.getElementById('ld-head');
if(h)o.head={level:n(h,'level'),nick:d(h,'nick'),hp:n(h,'hp'),hp_max:n(h,'hp-max'),mp:n(h,'mp'),mp_max:n(h,'mp-max'),exp:n(h,'exp'),exp_max:n(h,'exp-max'),ghost:d(h,'ghost')=='1',effects:n(h,'effects'),valor:n(h,'valor'),valor_max:n(h,'valor-max'),energy:n(h,'energy'),energy_max:n(h,'energy-max'),gold:n(h,'gold'),silver:n(h,'silver'),bronze:n(h,'bronze'),crystal:n(h,'crystal')};
var a=document.getElementById('ld-area');o.area={title:d(a,'title'),ready:d(a,'ready')!='0',links:[]};
document.querySelectorAll('.ld-link').forEach(function(l){o.area.links.push({group:n(l,'group'),id:d(l,'id'),href:l.getAttribute('href')||'',title:(l.textContent||'').trim()})});
var p=document.getElementById('ld-npc');o.npc={title:d(p,'title'),sub:d(p,'sub'),acts:[]};
document.querySelectorAll('.ld-act').forEach(function(l,i){o.npc.acts.push({kind:n(l,'kind'),idx:i,text:(l.textContent||'').trim(),img:d(l,'img')})});
o.right=[];document.querySelectorAll('.ld-ritem').forEach(function(l){o.right.push({id:d(l,'id'),img:d(l,'img'),state:n(l,'state'),label:d(l,'label'),title:l.getAttribute('title')||''})});
LDGame.state(JSON.stringify(o));}catch(e){}})()"""
    }
}
