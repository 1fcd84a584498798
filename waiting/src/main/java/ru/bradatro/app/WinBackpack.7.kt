/*
 * Draws one backpack grid tile from a JSON item object: a framed column with a square picture area
 * and a one-line caption under it. The picture area carries corner badges and a durability bar.
 * Every field is read once at the top with optInt/optBoolean defaults, so missing keys give 1 for
 * the count and zero or false for the rest instead of throwing. The accent colour from the item's
 * "color" field tints both the border and the caption, and a tap on the tile goes straight to the
 * caller's onClick.
 */
package ru.bradatro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Плитка предмета в сетке рюкзака. */
@Composable
fun BagGridTile(obj: JSONObject, onClick: () -> Unit) {
    val accent = winQColor(str(obj, "color"))
    val img = str(obj, "img")
    // The default of 1 means a missing count shows no badge, because the badge appears only above
    // 1.
    val cnt = obj.optInt("cnt", 1)
    // A zero default for toch and dur_max hides the level badge and the durability bar.
    val toch = obj.optInt("toch")
    val durMax = obj.optInt("dur_max")
    val dur = obj.optInt("dur")
    val putOn = obj.optBoolean("can_puton")
    val use = obj.optBoolean("can_use")
    val shape = RoundedCornerShape(10.dp)
    // The clip comes before background and border so the gradient follows the rounded corners.
    // clickable comes before padding, so the 4dp margin is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Color(0xFF2D2115), Color(0xFF1A120B))))
            .border(1.2f.dp, accent.copy(alpha = 0.72f), shape)
            .clickable(onClick = onClick)
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // aspectRatio(1f) keeps the picture square at any column width. All badges are placed at
        // the corners of this Box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(7.dp))
                .background(Brush.radialGradient(listOf(Color(0xFF422F1C), Color(0xFF140D08)))),
            contentAlignment = Alignment.Center,
        ) {
            // With a blank image path NetImage is skipped and only the radial gradient shows.
            if (img.isNotBlank()) {
                NetImage(img, Modifier.fillMaxSize().padding(3.dp))
            }
            // The top corners share one rule: a positive level badge takes priority, and the
            // can-wear/can-use dot appears only when toch is zero or below. The dot is green if
            // the item can be put on, otherwise gold.
            if (toch > 0) {
                Text(
                    "+$toch",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .clip(RoundedCornerShape(bottomEnd = 5.dp))
                        .background(Color(0xCC120B06))
                        .padding(horizontal = 3.dp),
                    color = WinTheme.GoldTitle,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            } else if (putOn || use) {
                // Маркер: предмет можно надеть или использовать
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .size(6.dp)
                        .clip(CircleShape)
                        .background(if (putOn) WinTheme.OkGreen else WinTheme.GoldTitle),
                )
            }
            // Таймер срока годности (если задан)
            val timer = str(obj, "expire")
            // Only the presence of an expiry value matters; its text is never shown, just a clock
            // icon.
            if (timer.isNotBlank()) {
                Text(
                    "⏱",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .clip(RoundedCornerShape(topEnd = 5.dp))
                        .background(Color(0xCC120B06))
                        .padding(horizontal = 2.5f.dp),
                    color = WinTheme.WarnAmber,
                    fontSize = 8.5.sp,
                )
            }
            // A count of 0 or 1 draws nothing in the bottom-right corner.
            if (cnt > 1) {
                Text(
                    cnt.toString(),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .clip(RoundedCornerShape(topStart = 5.dp))
                        .background(Color(0xD9120B06))
                        .padding(horizontal = 4.dp, vertical = 0.5f.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // The durMax > 0 guard avoids dividing by zero. For example, dur 30 of 100 gives f =
            // 0.3 and an amber bar, dur 130 is clamped to 1 and fills the bar, and a negative dur
            // clamps to 0 and leaves an empty track.
            if (durMax > 0) {
                // Полоска прочности
                val f = (dur.toFloat() / durMax).coerceIn(0f, 1f)
                // Both comparisons are strict, so exactly 0.5 is amber and exactly 0.25 is the
                // danger colour.
                val durColor = when {
                    f > 0.5f -> WinTheme.OkGreen
                    f > 0.25f -> WinTheme.WarnAmber
                    else -> WinTheme.Danger
                }
                // The bar is drawn after the bottom badges, so it paints over their lower edge
                // across the full width. The outer Box is the dark track, and the inner Box fills
                // fraction f of it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(2.5f.dp)
                        .background(Color(0xAA100A05)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(f)
                            .background(durColor),
                    )
                }
            }
        }
        // A blank title falls back to "#" plus artikul_id, which reads "#0" when that key is
        // missing too.
        val title = str(obj, "title")
        // One line with an ellipsis keeps every tile the same height in the grid.
        Text(
            if (title.isNotBlank()) title else "#${obj.optInt("artikul_id")}",
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            color = accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
