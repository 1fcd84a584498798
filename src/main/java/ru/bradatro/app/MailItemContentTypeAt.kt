/*
 * Turns a per-item content-type function into a lookup by list index, and passes a null result
 * through.
 */
package ru.bradatro.app

import org.json.JSONObject

internal class MailItemContentTypeAt(private val contentType: (JSONObject) -> Any?, private val items: List<JSONObject>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
