/*
 * Pairs styled AnnotatedString text with RichImg entries looked up by string key, and turns
 * the game's HTML into it: parseRich, RichText with its clickable nick prefix and mobile mark,
 * and GameImg, which shows animated images itself and hands the rest to NetImage.
 */
package ru.bradatro.app

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.widget.ImageView

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

class Rich(val text: AnnotatedString, val imgs: Map<String, RichImg>)

private val QUALITY = intArrayOf()

private val NAMED = mapOf(
    "red" to 0xFF0000, "white" to 0xFFFFFF, "black" to 0x000000, "green" to 0x008000,
    "blue" to 0x0000FF, "yellow" to 0xFFFF00, "orange" to 0xFFA500, "gray" to 0x808080,
    "grey" to 0x808080, "purple" to 0x800080, "brown" to 0xB55E00, "navy" to 0x000080,
    "darkred" to 0x8B0000, "darkgreen" to 0x006400, "darkblue" to 0x00008B,
    "maroon" to 0x800000, "gold" to 0xFFD700,
)

private val CLASSES = mapOf(
    "brown" to 0xB55E00, "red" to 0xFF0000, "redd" to 0xC0392B, "" to 0x339900,
)

private val ATTR = Regex("")
private val STYLE_COLOR = Regex("(?<![-\\w])color\\s*:\\s*([^;]+)", RegexOption.IGNORE_CASE)
private val QCLASS = Regex("macros_artifact_quality(\\d)")
private val TAG = Regex("")
private val ENT = Regex("")
private val ENTS = mapOf(
    "" to "", "" to "&", "" to "<", "" to ">", "quot" to "\"", "apos" to "'",
    "" to "", "" to "", "mdash" to "", "ndash" to "", "hellip" to "",
)

// Цвет с поднятой светлотой: вытягиваем яркость, сохраняя оттенок.
private fun readable(rgb: Int): Color {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(0xFF000000.toInt() or rgb, hsl)
    val minL = if (hsl[1] < 0.15f) 0.72f else 0.64f
    if (hsl[2] < minL) hsl[2] = minL
    return Color(ColorUtils.HSLToColor(hsl))
}

private fun colorValue(v: String): Int? {
    val s0 = v.trim().lowercase().removeSuffix("!important").trim()
    if (s0.startsWith("#")) {
        val hex = s0.drop(1)
        val full = if (hex.length == 3) hex.map { "$it$it" }.joinToString("") else hex
        return if (full.length == 6) full.toIntOrNull(16) else null
    }
    return NAMED[s0]
}

private fun unescape(s: String): String = ENT.replace(s) {
    val e = it.groupValues[1]
    when {
        e.startsWith("") -> e.drop(2).toIntOrNull(16)?.let { c -> String(Character.toChars(c)) }
        e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { c -> String(Character.toChars(c)) }
        else -> ENTS[e]
    } ?: it.value
}

private fun tagColor(attrs: Map<String, String>): Color? {
    attrs["style"]?.let { sm ->
        STYLE_COLOR.find(sm)?.let { m -> colorValue(m.groupValues[1])?.let { return readable(it) } }
    }
    attrs["color"]?.let { colorValue(it)?.let { v -> return readable(v) } }
    attrs["class"]?.let { cl ->
        QCLASS.find(cl)?.let { m -> return readable(QUALITY[m.groupValues[1].toInt()]) }
        for (c in cl.split(*charArrayOf())) CLASSES[c]?.let { v -> return readable(v) }
    }
    return null
}

// HTML → AnnotatedString со стилями (жирный, курсив, цвет, подчёркивание, ссылки)
// и inline-картинками.
fun parseRich(html: String, onLink: (String) -> Unit): Rich {
    val b = AnnotatedString.Builder()
    val imgs = LinkedHashMap<String, RichImg>()
    val styleStack = ArrayList<Pair<String, Int>>() // (тег для pop, сколько pushStyle)
    var trimHead = true

    fun appendText(raw: String) {
        if (raw.isEmpty()) return
        var t = unescape(raw.replace(Regex(""), " "))
        if (trimHead) t = t.trimStart(*charArrayOf())
        if (t.isNotEmpty()) {
            b.append(t)
            trimHead = t.last() == ' '
        }
    }

    var i = 0
    for (m in TAG.findAll(html)) {
        appendText(html.substring(i, m.range.first))
        i = m.range.last + 1
        val close = m.groupValues[1] == "/"
        val tag = m.groupValues[2].lowercase()

        if (close) {
            val pos = styleStack.indexOfLast { it.first == tag }
            if (pos >= 0) {
                while (styleStack.size > pos) {
                    repeat(styleStack.removeAt(styleStack.size - 1).second) { b.pop() }
                }
            }
            continue
        }

        val attrs = HashMap<String, String>()
        for (am in ATTR.findAll(m.groupValues[3])) {
            val v = am.groupValues[2] + am.groupValues[3] + am.groupValues[4]
            attrs[am.groupValues[1].lowercase()] = unescape(v)
        }

        when (tag) {
            "" -> { b.append('\n'); trimHead = true }
            "img" -> {
                val src = attrs["src"].orEmpty()
                if (src.isEmpty()) continue
                if (src.substringBefore('?').endsWith("", true)) continue
                val idx = imgs.size.toString()
                val w = attrs[""]?.toIntOrNull() ?: 0
                imgs[idx] = RichImg(src, w >= 24 || src.contains("/smiles/"))
                b.appendInlineContent(idx, attrs[""].orEmpty().ifEmpty { "" })
                trimHead = false
            }
            else -> {
                val color = tagColor(attrs)
                var pushes = 0

                if (tag == "") {
                    val href = attrs["href"].orEmpty()
                    if (href.isNotEmpty()) {
                        val link = LinkAnnotation.Clickable(
                            href,
                            TextLinkStyles(
                                SpanStyle(
                                    color = color ?: LD.gold,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            ),
                        ) { onLink(href) }
                        b.pushLink(link)
                        pushes = 1
                    } else if (color != null) {
                        b.pushStyle(SpanStyle(color = color)); pushes = 1
                    }
                    if (attrs["class"]?.split(*charArrayOf())?.contains("") == true) {
                        b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); pushes++
                    }
                } else {
                    color?.let { b.pushStyle(SpanStyle(color = it)); pushes++ }

                    when (tag) {
                        "strong", "" -> { b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); pushes++ }
                        "", "" -> { b.pushStyle(SpanStyle(fontStyle = FontStyle.Italic)); pushes++ }
                        "" -> { b.pushStyle(SpanStyle(textDecoration = TextDecoration.Underline)); pushes++ }
                    }

                    if (tag != "" && attrs["class"]?.split(*charArrayOf())?.contains("") == true) {
                        b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); pushes++
                    }
                }

                val selfClose = m.groupValues[3].trimEnd().endsWith("/")
                if (!selfClose) styleStack.add(tag to pushes)
                else repeat(pushes) { b.pop() }
            }
        }
    }
    appendText(html.substring(i))
    while (styleStack.isNotEmpty()) repeat(styleStack.removeAt(styleStack.size - 1).second) { b.pop() }
    return Rich(b.toAnnotatedString(), imgs)
}

@Composable
fun RichText(
    html: String,
    color: Color,
    onLink: (String) -> Unit,
    nick: String = "",
    nickColor: Color = color,
    onNickClick: () -> Unit = {},
    showMark: Boolean = false,
) {
    val currentOnLink by rememberUpdatedState(onLink)
    val currentOnNickClick by rememberUpdatedState(onNickClick)
    val rich = remember(html, nick, nickColor, showMark) {
        runCatching {
            val inner = parseRich(html) { currentOnLink(it) }
            if (nick.isNotEmpty()) {
                val b = buildAnnotatedString {
                    pushLink(
                        LinkAnnotation.Clickable(
                            "nick",
                            TextLinkStyles(SpanStyle(color = nickColor, fontWeight = FontWeight.Bold)),
                        ) { currentOnNickClick() }
                    )
                    append(nick)
                    pop()
                    if (showMark) {
                        append("")
                        appendInlineContent("", "")
                    }
                    append(": ")
                    append(inner.text)
                }
                Rich(b, inner.imgs)
            } else inner
        }.getOrNull()
    }
    if (rich == null) {
        Text(html.replace(Regex(""), ""), color = color, fontSize = 15.sp)
        return
    }
    val inline = remember(rich) {
        val map = mutableMapOf<String, InlineTextContent>()
        rich.imgs.forEach { (k, img) ->
            val h = if (img.big) 34.sp else 15.sp
            map[k] = InlineTextContent(
                Placeholder(h, h, PlaceholderVerticalAlign.TextCenter),
            ) { GameImg(img.url, Modifier.fillMaxSize()) }
        }
        map += "" to InlineTextContent(
            Placeholder(10.sp, 15.sp, PlaceholderVerticalAlign.TextCenter),
        ) { MobileMark(Modifier.fillMaxSize(), nickColor) }
        map
    }
    Text(rich.text, color = color, fontSize = 15.sp, lineHeight = 20.sp, inlineContent = inline)
}

// Байты по URL с общим кэшем в памяти.

private val rawCache = ConcurrentHashMap<String, ByteArray>()

private fun fetchBytes(url: String): ByteArray? {
    rawCache[url]?.let { return it }
    val u = if (url.startsWith("http")) url else Net.base + (if (url.startsWith("/")) url else "/$url")
    val bytes = Net.http.newCall(Request.Builder().url(u).build()).execute().use { r ->
        if (r.isSuccessful) r.body?.bytes() else null
    } ?: return null
    if (bytes.size < 600_000) {
        if (rawCache.size > 200) rawCache.clear()
        rawCache[url] = bytes
    }
    return bytes
}

// Декодирует байты в Drawable (для GIF — анимированный).
private fun decodeAnimated(bytes: ByteArray): Drawable =
    ImageDecoder.decodeDrawable(
        ImageDecoder.createSource(ByteBuffer.wrap(bytes))
    )

@Composable
fun GameImg(url: String, modifier: Modifier = Modifier) {
    val u = url.substringBefore('?')
    val animated = Build.VERSION.SDK_INT >= 28 && (
        u.endsWith(".gif", true) || u.endsWith("", true)
    )
    if (!animated) {
        NetImage(url, modifier)
        return
    }
    // AnimatedImageDrawable показываем через AndroidView.
    var d by remember(url) { mutableStateOf<Drawable?>(null) }
    LaunchedEffect(url) {
        d = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = fetchBytes(url)
                if (bytes != null && Build.VERSION.SDK_INT >= 28) decodeAnimated(bytes) else null
            }.getOrNull()
        }
    }
    val drawable = d
    if (drawable != null) {
        AndroidView(
            factory = { ctx -> ImageView(ctx).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            } },
            update = { iv ->
                iv.setImageDrawable(drawable)
                if (Build.VERSION.SDK_INT >= 28) (drawable as? AnimatedImageDrawable)?.start()
            },
            modifier = modifier,
        )
    }
}

@Composable
fun MobileMark(modifier: Modifier = Modifier, color: Color = LD.dim) {
    Canvas(modifier) {
        val s = size.width * 0.14f
        // корпус
        drawRoundRect(
            color = color,
            topLeft = Offset(s / 2, s / 2),
            size = Size(size.width - s, size.height - s),
            cornerRadius = CornerRadius((size.width - s) * 0.22f),
            style = Stroke(width = s),
        )
        // кнопка-точка
        drawCircle(color, radius = s * 0.75f, center = Offset(size.width / 2, size.height - s * 2.3f))
    }
}
