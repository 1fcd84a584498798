/*
 * Ignores the item it is given and always returns null.
 */
package ru.bradatro.app

import org.json.JSONObject

// Default content type for picker items: none.
internal object MailNullContentType : (JSONObject) -> Any? {
    override fun invoke(item: JSONObject): Any? = null
}
