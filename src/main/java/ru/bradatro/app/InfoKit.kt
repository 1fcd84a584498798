/*
 * Small parts the info windows (creature, effects, fight info) share: a tappable box without a
 * ripple, a meter bar, a stat pill, game HTML as styled text, and the effects window's name, bonus
 * and path lines.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal val BASE_FONT = 13.sp

/** A tappable box that draws no ripple. */
@Composable
internal fun NoRippleBox(onClick: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = onClick)) { content() }
}

/** A horizontal bar filled in proportion of value to max (empty for max 0). */
@Composable
internal fun Meter(value: Int, max: Int, color: Color, modifier: Modifier) {
    val frac = if (max > 0) (value.toFloat() / max).coerceIn(0f, 1f) else 0f
    Box(modifier.height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFF140E08))) {
        Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(color))
    }
}

/** A small pill such as "урон 12". */
@Composable
internal fun StatPill(label: String, value: Int) {
    Text("$label $value", color = WinGold, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.background(WinBorder, RoundedCornerShape(10.dp)).padding(horizontal = 8.dp, vertical = 2.dp))
}

/** Game HTML as styled text with its inline images (parseRich); the raw text when it cannot be read. */
internal class HtmlSpan(val text: AnnotatedString, val inline: Map<String, InlineTextContent>)

internal fun htmlToSpan(html: String): HtmlSpan {
    val rich = runCatching { parseRich(html) {} }.getOrNull() ?: return HtmlSpan(AnnotatedString(html), emptyMap())
    return HtmlSpan(rich.text, rich.imgs.mapValues { (_, img) ->
        val h = if (img.big) 34.sp else 15.sp
        InlineTextContent(Placeholder(h, h, PlaceholderVerticalAlign.TextCenter)) { GameImg(img.url, Modifier.fillMaxSize()) }
    })
}

/** Where the texts with inline images were laid out; nothing reads it yet. */
internal object MediaRegistry {
    fun noteLayout(lr: TextLayoutResult) {}
}

/** The effect's attributes ("attrs": [{title, value}]), one "title: value" line each. */
internal fun attrsList(opt: JSONObject): String {
    val a = opt.optJSONArray("attrs") ?: return ""
    return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.joinToString("\n") { "${it.str("title")}: ${it.str("value")}" }
}

/** The picture of an effect's artifact (artik is its image). */
@Composable
internal fun ArtifactPrew(id: Int, si: Int, art: String, artikul: Int, slu: String) {
    if (art.isNotBlank()) WinIcon(art, size = 40.dp)
}

/** The name, or the last part of the life path when the name is blank. */
internal fun winItemName(name: String, lifePath: String): String = name.ifBlank { lifePath.substringAfterLast('/') }

/** The text with its bonus points and chance, e.g. "Сила · +5 · 30%"; null when all are empty. */
internal fun winEdgeMod(points: Int, chance: Int, text: String): String? =
    listOfNotNull(text.ifBlank { null }, points.takeIf { it != 0 }?.let { "%+d".format(it) }, chance.takeIf { it != 0 }?.let { "$it%" })
        .joinToString(" · ").ifBlank { null }

/** Life path and attribute path joined; null when both are blank. */
internal fun winItemPath(lifePath: String, attribPath: String): String? =
    listOf(lifePath, attribPath).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { null }
