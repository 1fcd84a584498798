/*
 * Maps every label pair to a null content type, whatever its contents.
 */
package ru.bradatro.app

object SortHeaderNullContentType : (Pair<String, String>) -> Any? {
    override fun invoke(pair: Pair<String, String>) = null
}
