/*
 * Turns a per-item key function into a lookup by list index.
 */
package ru.bradatro.app

import org.json.JSONObject

internal class MailItemKeyAt(private val key: (JSONObject) -> Any, private val items: List<JSONObject>) : (Int) -> Any {
    /**
     * An idx outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
