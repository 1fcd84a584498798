package ru.bradatro.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.Request
import org.json.JSONObject

/** Hot patch fetched from /app/live-dev.json:
 *   css   → injected into a separate <style id="ld-live-css"> (idempotent),
 *   js    → executed ONCE per rev (guard window.__ldLive),
 *   tick  → executed on every evaluation of the script.
 * Evaluation is wrapped in try/catch — a mistake in the patch does not break the page. */
object Live {
    var rev by mutableIntStateOf(0); private set
    var css = ""; private set
    var js = ""; private set
    var tick = ""; private set
    /** Patch notes of a newly received rev to show to the user; a repeated check of the SAME rev is silent. */
    var announce by mutableStateOf<String?>(null)
    private fun apply(o: JSONObject) {
        css = o.optString("css"); js = o.optString("js"); tick = o.optString("tick"); rev = o.optInt("rev")
    }
    fun restore() { Net.saved("live")?.let { runCatching { apply(it) } } }
    suspend fun check() {
        val o = runCatching {
            withContext(Dispatchers.IO) {
                Net.http.newCall(Request.Builder()
                    .url(Net.base + "/app/live-dev.json?t=${System.currentTimeMillis()}")
                    .cacheControl(CacheControl.FORCE_NETWORK).build()
                ).execute().use { r -> if (r.isSuccessful) JSONObject(r.body!!.string()) else null }
            }
        }.getOrNull() ?: return
        val newRev = o.optInt("rev")
        // The first check only records the baseline, without an announcement.
        if (Net.saved("live") == null) { Net.save("live", o); apply(o); return }
        if (newRev == rev) return
        Net.save("live", o); apply(o)
        val notes = o.optString("notes")
        if (newRev > 0 && notes.isNotBlank()) announce = notes
    }
    /** Script to evaluate inside the WebView: injects CSS into a style element (idempotently, by id),
     *  evaluates js once per rev (guard window.__ldLive) and tick every time. Null when there is no patch. */
    fun script(): String? {
        if (rev <= 0 || (css.isEmpty() && js.isEmpty() && tick.isEmpty())) return null
        return ("(function(){try{var LD={rev:$rev," +
            "css:function(doc,id,t){try{var s=doc.getElementById(id);if(!s){s=doc.createElement('style');s.id=id;(doc.head||doc.documentElement).appendChild(s);}if(s.textContent!==t)s.textContent=t;}catch(e){}}};" +
            "if(window.__ldLive!==$rev){window.__ldLive=$rev;LD.css(document,'ld-live-css',${JSONObject.quote(css)});(function(){${js}\n})();}" +
            "(function(){${tick}\n})();}catch(e){}})()")
    }
}
