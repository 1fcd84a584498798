/*
 * Small helpers that every native window uses to read the server's JSON answers: text fields
 * with "" for a missing key or JSON null, an answer's error and success texts, an item's quality
 * colour from its hex string, and the money parts (MPart) that prices and balances are made of.
 */
package ru.bradatro.app

import androidx.compose.ui.graphics.Color
import androidx.core.graphics.ColorUtils
import org.json.JSONArray
import org.json.JSONObject

/** The field as text, or def when the key is missing or JSON null (optString would give "null"). */
fun str(o: JSONObject, key: String, def: String = ""): String =
    if (o.isNull(key)) def else o.optString(key, def)

/** str(o, key) called on the object itself. */
fun JSONObject.str(key: String): String = str(this, key)

/**
 * Returns null when "error" is missing, JSON null or blank. The isNull check keeps a JSON null
 * from being read as text.
 */
fun jsonErr(j: JSONObject): String? =
    j.optString("error").takeIf { !j.isNull("error") && it.isNotBlank() }

/** jsonErr(o) called on the object itself; the JVM name keeps the two apart in bytecode. */
@JvmName("jsonErrOf")
fun JSONObject.jsonErr(): String? = jsonErr(this)

/**
 * The answer's success text ("success", as the auction's answer carries it), under the same
 * missing/null/blank filter as jsonErr.
 */
fun jsonMsg(j: JSONObject): String? =
    j.optString("success").takeIf { !j.isNull("success") && it.isNotBlank() }

/** jsonMsg(o) called on the object itself. */
@JvmName("jsonMsgOf")
fun JSONObject.jsonMsg(): String? = jsonMsg(this)

/** Цвет из hex (с «#» или без; при ошибке — серый). Яркость поднимаем
 * не ниже 0.62, иначе на тёмном фоне не прочесть. */
fun winQColor(hex: String): Color {
    // A missing "#" is prepended, so "ff8800" and "#ff8800" parse the same way; any parse failure
    // falls back to gray.
    val c = try {
        android.graphics.Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
    } catch (_: Throwable) {
        android.graphics.Color.GRAY
    }
    // Fills hue, saturation and lightness in that order; only lightness at index 2 is changed
    // below.
    val a = FloatArray(3)
    ColorUtils.colorToHSL(c, a)
    // Lightness is only raised, never lowered: gray 0xFF888888 has lightness about 0.53 and
    // becomes 0.62 with the same hue and saturation, while already light colours pass unchanged.
    if (a[2] < .62f) a[2] = .62f
    // HSLToColor builds an opaque colour, so any alpha in the input hex is not carried over.
    return Color(ColorUtils.HSLToColor(a))
}

/**
 * A null object gives null; otherwise missing fields take defaults. coins is a list only when
 * the "coins" array is present and is null otherwise, and any entry that is not a number reads
 * as 0.
 */
fun parseMPart(o: JSONObject?): MPart? = o?.let {
    MPart(
        type = it.optString("type"),
        mt = it.optInt("mt"),
        amount = it.optDouble("amount", 0.0),
        coins = it.optJSONArray("coins")?.let { a -> List(a.length()) { i -> a.optInt(i) } },
        img = it.optString("img"),
        title = it.optString("title"),
        text = it.optString("text"),
        cnt = it.optInt("cnt")
    )
}

/**
 * A missing array gives an empty list, and mapNotNull drops entries that are not JSON objects
 * instead of failing.
 */
fun parseMParts(a: JSONArray?): List<MPart> =
    (0 until (a?.length() ?: 0)).mapNotNull { parseMPart(a?.optJSONObject(it)) }
