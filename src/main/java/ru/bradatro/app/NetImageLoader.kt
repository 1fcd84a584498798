/*
 * Downloads one image through the shared Net.http client and decodes it into a Compose
 * ImageBitmap, returning null on any failure.
 */
package ru.bradatro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.nio.ByteBuffer
import okhttp3.Request

/**
 * Скачивает изображение через общий OkHttp-клиент и декодирует в ImageBitmap;
 * при любой ошибке возвращает null.
 */
internal class NetImageLoader(private val rawUrl: String) {
    suspend fun load(): ImageBitmap? {
        var result: ImageBitmap? = null
        try {
            // Spaces are percent-encoded, and a relative path such as "img/a b.png" becomes
            // Net.base + "/img/a%20b.png", while an "http…" URL is used as is.
            var url = rawUrl.replace(" ", "%20")
            if (!url.startsWith("http"))
                url = Net.base + if (url.startsWith("/")) url else "/$url"
            // execute() blocks the calling thread, and use closes the response even when decoding
            // throws.
            Net.http.newCall(
                Request.Builder().url(url).build()
            ).execute().use { resp ->
                val bytes = if (resp.isSuccessful) resp.body?.bytes() else null
                if (bytes != null) {
                    var bmp: Bitmap? =
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bmp == null && Build.VERSION.SDK_INT >= 28) {
                        // Фолбэк через ImageDecoder, если BitmapFactory не смог декодировать.
                        bmp = runCatching {
                            ImageDecoder.decodeBitmap(
                                ImageDecoder.createSource(
                                    ByteBuffer.wrap(bytes)
                                )
                            ) { decoder, _, _ ->
                                decoder.allocator =
                                    ImageDecoder.ALLOCATOR_SOFTWARE
                            }
                        }.getOrNull()
                    }
                    result = bmp?.asImageBitmap()
                }
            }
        } catch (_: Throwable) {
            result = null
        }
        return result
    }
}
