/*
 * Decides where each WebView navigation goes and adapts loaded pages. Links to another host go to
 * the system, the main navigation pages clear the window stack and open in the game screen, known
 * info pages become native windows through WinStack.routeUrl, and everything else loads in place.
 * Page start and finish drive the loading flag. Each finished page receives a script that injects
 * a mobile stylesheet and rewires the site's dialog helpers to the LDApp bridge, which feeds the
 * same stack. Certificate errors always cancel the load.
 */
package ru.bradatro.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * ctx is used only to start activities for external links; stack and game are the same ones the
 * hosting window gives its JS bridge.
 */
open class PageWebViewClient(
    private val stack: WinStack,
    private val game: GameWeb,
    private val ctx: Context,
    private val onLoading: (Boolean) -> Unit,
) : WebViewClient() {

    /**
     * Returning true means the link was handled here and this WebView does not load it; returning
     * false lets it load.
     */
    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        val uri = req.url
        val url = uri.toString()
        // The host is compared ignoring case. A URL without a host, such as about:blank, skips
        // this branch and goes on to the path checks.
        if (!uri.host.orEmpty().equals("", true) && !uri.host.orEmpty().equals(Net.host, true)) {
            // If no app can take the URI the error is swallowed, and true is still returned, so
            // the click does nothing.
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Throwable) {}
            return true
        }
        // Lowercasing makes the endsWith checks case-insensitive, and the path excludes the query,
        // e.g. /User_Info.php?nick=x gives /user_info.php. A listed info page is stopped only when
        // it lacks ldweb=1 and routeUrl returns true when given the full url and an empty second
        // argument. Otherwise the method returns false and the page loads in this WebView.
        val path = uri.path.orEmpty().lowercase()
        // Navigation pages (main, area, hunt, fight) pop the entire stack
        // and open in the main game screen
        if (path.endsWith("/area.php") || path.endsWith("/hunt.php")
            || path.endsWith("/fight.php") || path.endsWith("/main.php")) {
            // Clearing first leaves no native window over the main screen that shows the new page.
            stack.closeAll(game)
            // When url starts with Net.base the prefix is removed, e.g. Net.base + "/hunt.php?x=1"
            // becomes "/hunt.php?x=1"; otherwise the full url is passed.
            game.openLink(url.removePrefix(Net.base))
            return true
        }
        // Intercept game screen transitions → native windows
        val isIntercept = path.endsWith("/artifact_info.php") || path.endsWith("/user_info.php") ||
            path.endsWith("/bot_info.php") || path.endsWith("/clan_info.php") ||
            path.endsWith("/fight_info.php") || path.endsWith("/effect_info.php") ||
            path.endsWith("/injury_info.php") || path.endsWith("/punishment_info.php") ||
            path.endsWith("/area_equal.php") || path.endsWith("/pvp_duel.php") ||
            path.endsWith("/pvp_fight.php") || path.endsWith("/dungeons.php") ||
            path.endsWith("/area_bgs.php") ||
            path.endsWith("/area_fights.php") || path.endsWith("/user_quest.php") ||
            path.endsWith("/user_event.php") || path.endsWith("/friend_list.php") ||
            path.endsWith("/user_gift.php") || path.endsWith("/area_post.php") ||
            path.endsWith("/area_banks.php") || path.endsWith("/service_craft.php") ||
            path.endsWith("/rating.php") || path.endsWith("/party_finder.php") ||
            path.endsWith("/adv_daybonus.php")
        // ldweb=1 exception
        val ldweb = uri.getQueryParameter("ldweb") == "1"
        // Other game URLs (or unrouted ones) load in place
        return isIntercept && !ldweb && stack.routeUrl(url, "", game)
    }
    /**
     * Each page load sets loading to true here and back to false in onPageFinished.
     */
    override fun onPageStarted(v: WebView, url: String, favicon: Bitmap?) { onLoading(true) }
    /**
     * The script guards against running twice on one document: the style element is added only if
     * no element has id ldapp_mob_skin, and the helper overrides only while window.__ldWinHooked
     * is unset. The stylesheet follows the lowercased path. world_map and instance_map get only a
     * dark, non-scrolling, full-size canvas rule. luck_roulette and npc_urchi get a one-column
     * flex layout with 44px touch targets plus the ldapp-urchi and ldapp-adapt classes. Other
     * pages get width caps on tables and inputs, 16px input text, larger buttons and hidden
     * .tbl-sts_left/.tbl-sts_right.
     */
    override fun onPageFinished(v: WebView, url: String) {
        // The loading flag is cleared before the script is sent, so the header indicator stops
        // even if the script itself fails.
        onLoading(false)
        // Mobile CSS skin + JS overrides for known dialog helpers
        val js = """
(function(){
  try {
    var p = (location.pathname || '').toLowerCase();
    var isCanvasMap = /\/(world_map|instance_map)\.php$/.test(p);
    var isRoulette = /\/(luck_roulette|npc_urchi)\.php$/.test(p);
    if (!document.getElementById('ldapp_mob_skin')) {
      var st = document.createElement('style');
      st.id = 'ldapp_mob_skin';
      // Для рулетки/урчи и карт — минимальный скин, иначе ломается вёрстка и canvas-хитбоксы
      if (isCanvasMap) {
        st.textContent = 'html,body{background:#18110a!important;margin:0;padding:0;overflow:hidden!important}'
          + '#instCanvas{width:100%!important;height:100%!important}'
          + 'canvas{touch-action:manipulation}';
      } else if (isRoulette) {
        try { document.documentElement.classList.add('ldapp-urchi'); } catch(e){}
        try { if (document.body) document.body.classList.add('ldapp-adapt'); } catch(e){}
        st.textContent = 'html,body{background:#18110a!important;-webkit-text-size-adjust:100%;height:auto!important;overflow:auto!important;width:100%!important}'
          + 'body#body_content{width:100%!important;max-width:100%!important;height:auto!important;min-height:100%!important;overflow-x:hidden!important;overflow-y:auto!important;-webkit-overflow-scrolling:touch}'
          + '.popup_global_container,.popup_global_content{max-height:none!important;height:auto!important;overflow:visible!important;width:100%!important;margin:0!important}'
          + '#item_list,.day-bonus-block,.luck-block,td.tbl-usi_bg{width:100%!important;max-width:100%!important;display:block!important}'
          + '#item_list>table,.day-bonus-block>table,.luck-block>table,tbody,tr{display:block!important;width:100%!important}'
          + '.tbl-usi_left,.tbl-usi_right,tr[height="22"],tr[height="18"]{display:none!important}'
          + '.day-bonus-days{display:flex!important;flex-wrap:wrap!important;justify-content:center!important;gap:8px 6px!important;width:100%!important;white-space:normal!important}'
          + '.luck-actions{display:flex!important;flex-wrap:wrap!important;gap:8px!important;width:100%!important;justify-content:center!important}'
          + '.luck-spin-btn,.luck-link-btn,input[type=submit],button,.butt1,.butt2{min-height:44px}'
          + '.cs-roll{width:100%!important;max-width:100%!important}'
          + '.som_urchi{display:flex!important;flex-direction:column!important;align-items:center!important;width:100%!important;max-width:520px!important;height:auto!important;position:relative!important;gap:10px!important;margin:10px auto!important}'
          + '.som_urchi .dialog_urchi{order:1!important;position:relative!important;width:100%!important;height:auto!important;padding:12px 14px 16px!important;background:linear-gradient(180deg,#f8eed8,#e6d0a0)!important;border:2px solid #8b5a2b!important;border-radius:14px!important}'
          + '.som_urchi .drgn_urch_pic{order:2!important;position:relative!important;width:110px!important;height:110px!important;margin:4px auto 0!important;left:auto!important;top:auto!important;bottom:auto!important}'
          + '.som_urchi .arts_urchi{order:3!important;position:relative!important;display:flex!important;flex-wrap:wrap!important;justify-content:center!important;gap:6px!important;width:100%!important}'
          + '.som_urchi .cont_text_urch{position:relative!important;margin:0!important;width:auto!important;height:auto!important;max-height:none!important;overflow:visible!important}'
          + '.urchi-btn{display:inline-flex!important;align-items:center;justify-content:center;min-height:44px;min-width:180px;padding:0 22px;border:1px solid #8b5a2b;border-radius:10px;background:linear-gradient(180deg,#f3e6c4,#c9a66b 55%,#b08948);color:#4a2f1a!important;font:bold 14px Tahoma;text-decoration:none!important}'
          + '.luck-spin-btn,.luck-link-btn{min-height:44px!important;height:auto!important;padding:10px 8px!important;border-radius:10px!important;white-space:normal!important}';
      } else {
        st.textContent = 'html,body{background:#18110a!important;-webkit-text-size-adjust:100%;max-width:100vw;overflow:auto!important;height:auto!important}'
          + 'table{max-width:100%!important}'
          + 'input,select,textarea{max-width:100%;font-size:16px!important}'
          + 'input[type=submit],input[type=button],button,.butt1,.butt2{min-height:40px;border-radius:8px;padding:8px 14px}'
          + '.tbl-sts_left,.tbl-sts_right{display:none!important}';
      }
      (document.head || document.documentElement).appendChild(st);
    }
    // Canvas maps: navigateToURL → native win (canvas грузится асинхронно)
    (function hookNav(n){
      try {
        if (window.canvas && canvas.Functions && !canvas.Functions.__ldNavHooked) {
          canvas.Functions.__ldNavHooked = 1;
          var _nav = canvas.Functions.navigateToURL.bind(canvas.Functions);
          canvas.Functions.navigateToURL = function(url, target){
            var u = String(url||'');
            if (/artifact_info\.php|bot_info\.php|user_info\.php|effect_info\.php/i.test(u)) {
              try { LDApp.win('url', JSON.stringify({url: u})); return; } catch(e){}
            }
            return _nav(url, target);
          };
          return;
        }
      } catch(e){}
      if (n < 40) setTimeout(function(){ hookNav(n+1); }, 250);
    })(0);
    if (!window.__ldWinHooked) {
      window.__ldWinHooked = 1;
      var knownFrames = {dungeons:1,pvp_duel:1,pvp_fight:1,adv_daybonus:1,user_gift:1,area_equal:1,npc_urchi:1,luck_roulette:1,exchange:1,bestiary:1,season_fight:1,season_pass:1,user_guide:1};
      window._top = function(){ return window; };
      window.hFrMe = function(){ try { LDApp.closeWin(); } catch(e){} return false; };
      window.closePopupDialog = function(){ try { LDApp.closeWin(); } catch(e){} return false; };
      window.systemConfirm = function(msg, title, opts, cb){
        var fn = typeof cb === 'function' ? cb : (typeof opts === 'function' ? opts : null);
        if (window.confirm(String(msg || 'Подтвердить действие?'))) { if (fn) fn(); }
        return false;
      };
      window.sFrMe = function(name){
        var k = String(name || '').toLowerCase();
        if (knownFrames[k]) { try { LDApp.win('frame', JSON.stringify({name: k})); } catch(e){} return false; }
        return false;
      };
      window.show_need_frame = window.sFrMe;
      window.showGameFrame = function(u){
        if (typeof u === 'string' && u) { try { LDApp.win('url', JSON.stringify({url: u})); } catch(e){} }
        return false;
      };
      window.showMsg = function(u){
        if (typeof u === 'string' && /\.php/i.test(u)) { try { LDApp.win('url', JSON.stringify({url: u})); } catch(e){} return false; }
        if (typeof u === 'string' && u) alert(u.replace(/<[^>]+>/g, ' '));
        return false;
      };
      window.showError = function(msg){
        if (typeof msg === 'string' && msg) alert(msg.replace(/<[^>]+>/g, ' '));
        return false;
      };
      window.showArtifactInfo = function(aid, artId, setId){ try { LDApp.win('artifact', JSON.stringify({artifact_id: aid|0, artikul_id: artId|0, set_id: setId|0})); } catch(e){} return false; };
      window.showUserInfo = function(nick, uid){ try { LDApp.win('user_info', JSON.stringify({nick: (typeof nick==='string'?nick:''), user_id: (uid|0) || (typeof nick==='number'?nick|0:0)})); } catch(e){} return false; };
      window.showBotInfo = function(bid, artId, fid){ try { LDApp.win('bot_info', JSON.stringify({bot_id: bid|0, artikul_id: artId|0, fight_id: fid|0})); } catch(e){} return false; };
      window.showEffectInfo = function(nick){ try { LDApp.win('effects', JSON.stringify({nick: String(nick||''), tab:'effects'})); } catch(e){} return false; };
      window.showInjuryInfo = function(nick){ try { LDApp.win('effects', JSON.stringify({nick: String(nick||''), tab:'injuries'})); } catch(e){} return false; };
      window.showPunishmentInfo = function(nick){ try { LDApp.win('effects', JSON.stringify({nick: String(nick||''), tab:'punishments'})); } catch(e){} return false; };
      window.showClanInfo = function(cid){ try { LDApp.win('clan', JSON.stringify({clan_id: cid|0})); } catch(e){} return false; };
      window.showFightInfo = function(fid){ try { LDApp.win('fight_info', JSON.stringify({fight_id: fid|0})); } catch(e){} return false; };
      window.showFriendsInfo = function(m){ try { LDApp.win('friends', JSON.stringify({mode: String(m||'friend')})); } catch(e){} return false; };
    }
  } catch(e) {}
})();
"""
        // Canvas maps load late, so hookNav tries up to 41 times, 250 ms apart, to wrap
        // canvas.Functions.navigateToURL. The wrapper sends artifact, bot, user and effect info
        // URLs to LDApp.win('url') and falls back to the original if the bridge call throws. The
        // overridden helpers send closes to LDApp.closeWin, and known frame names and .php
        // messages to LDApp.win. Ids go through |0, so missing values become 0, and showUserInfo
        // uses a numeric nick as user_id. systemConfirm runs its callback only after
        // window.confirm returns true. The helpers return false, which stops default link handling
        // when they are used as inline handlers.
        v.evaluateJavascript(js, null)
    }

    /**
     * Cancelling makes the load fail instead of continuing over the invalid certificate.
     */
    override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) {
        // Never accept an invalid certificate
        h.cancel()
    }
}
