/*
 * Shows images from the game server. The bitmap is loaded by NetImageLoader on the IO dispatcher
 * and kept in a small memory cache, so a list that scrolls back does not fetch it again. NetImage
 * keeps the place of the image empty until it has loaded, and when loading fails. CachedImage is
 * the same image at a fixed size with rounded corners; WebImage shows a fallback text in its
 * accent colour instead of the empty place.
 */
package ru.bradatro.app

import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The last decoded images by URL; 64 covers a screen of item icons.
private val bitmaps = LruCache<String, ImageBitmap>(64)

/** The image at url once it has loaded, else null. A blank url loads nothing. */
@Composable
private fun rememberNetBitmap(url: String): ImageBitmap? {
    val bmp by produceState(bitmaps.get(url), url) {
        value = bitmaps.get(url) ?: if (url.isBlank()) null else withContext(Dispatchers.IO) {
            NetImageLoader(url).load()
        }?.also { bitmaps.put(url, it) }
    }
    return bmp
}

@Composable
fun NetImage(url: String, modifier: Modifier = Modifier) {
    val bmp = rememberNetBitmap(url)
    if (bmp != null) Image(bmp, null, modifier, contentScale = ContentScale.Fit) else Box(modifier)
}

/** The image at size × size dp with corner dp rounded corners, cropped to fill them. */
@Composable
fun CachedImage(url: String, contentDescription: String?, size: Int, corner: Int) {
    val bmp = rememberNetBitmap(url)
    val m = Modifier.size(size.dp).clip(RoundedCornerShape(corner.dp))
    if (bmp != null) Image(bmp, contentDescription, m, contentScale = ContentScale.Crop)
    else Box(m.background(LD.panel2))
}

@Composable
fun WebImage(
    url: String,
    modifier: Modifier,
    contentScale: ContentScale,
    fallbackText: String,
    accent: Color,
) {
    val bmp = rememberNetBitmap(url)
    if (bmp != null) Image(bmp, null, modifier, contentScale = contentScale)
    else Box(modifier, contentAlignment = Alignment.Center) {
        Text(fallbackText, color = accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
