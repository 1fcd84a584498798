/*
 * Maps every label pair to a null key, whatever its contents.
 */
package ru.bradatro.app

object SortHeaderNullKey : (Pair<String, String>) -> Any? {
    override fun invoke(p1: Pair<String, String>) = null
}
