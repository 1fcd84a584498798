/*
 * The one HTTP client of the app. Its cookies live in android.webkit.CookieManager, so the API
 * session and the game WebView's session are the same, and Api.logout ends both. Replies can be
 * kept as JSON files under a key for the ...Saved readers. The server's origin is the "server"
 * setting in the "ld" preferences when one is set (the start and the tests point it at the
 * stand-in), else BuildConfig.BASE_URL.
 */
package ru.bradatro.app

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

object Net {
    lateinit var base: String; private set
    val host: String get() = Uri.parse(base).host ?: ""
    lateinit var http: OkHttpClient; private set
    private lateinit var dir: File

    /** Cookies go to and come from the WebView's CookieManager. */
    private val jar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val cm = CookieManager.getInstance()
            cookies.forEach { cm.setCookie(url.toString(), it.toString()) }
            cm.flush()
        }
        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            CookieManager.getInstance().getCookie(url.toString())?.split(";")
                ?.mapNotNull { Cookie.parse(url, it.trim()) } ?: emptyList()
    }

    fun init(ctx: Context) {
        base = (ctx.getSharedPreferences("ld", Context.MODE_PRIVATE).getString("server", null)
            ?: BuildConfig.BASE_URL).trimEnd('/')
        dir = File(ctx.filesDir, "saved").apply { mkdirs() }
        val b = OkHttpClient.Builder().cookieJar(jar)
        if (BuildConfig.TRUST_SELF_SIGNED) trustAll(b)
        http = b.build()
    }

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    private fun trustAll(b: OkHttpClient.Builder) {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
        b.sslSocketFactory(ssl.socketFactory, tm).hostnameVerifier { _, _ -> true }
    }

    private fun url(path: String) = if (path.startsWith("http")) path else base + path

    /** GET of a JSON object; 401 → ApiException(401), any other failure → ApiException(code, text). */
    suspend fun getJson(path: String, saveKey: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val (code, body) = try {
            http.newCall(Request.Builder().url(url(path)).build()).execute()
                .use { it.code to (it.body?.string() ?: "") }
        } catch (e: java.io.IOException) { throw ApiException(0, "Нет связи с сервером") }
        if (code == 401) throw ApiException(401, "Нужно войти в игру")
        val j = runCatching { JSONObject(body) }.getOrNull()
        if (code !in 200..299) throw ApiException(code, j?.optString("error")?.takeIf { it.isNotBlank() } ?: "Ошибка сервера ($code)")
        j ?: throw ApiException(code, "Неверный ответ сервера")
        if (saveKey != null) save(saveKey, j)
        j
    }

    /** Form POST; gives the status and the raw body whatever the status is, redirects not followed. */
    suspend fun postForm(path: String, form: Map<String, String>): Pair<Int, String> = withContext(Dispatchers.IO) {
        val fb = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        http.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(url(path)).post(fb).build()).execute()
            .use { it.code to (it.body?.string() ?: "") }
    }

    fun saved(key: String): JSONObject? =
        File(dir, "$key.json").takeIf { it.exists() }?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }

    fun save(key: String, json: JSONObject) = File(dir, "$key.json").writeText(json.toString())

    fun clearSaved() { dir.listFiles()?.forEach { it.delete() } }
}
