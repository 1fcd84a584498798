/*
 * Key function that ignores its argument and always returns null.
 */
package ru.bradatro.app

object AucNewLotPaneDefaultKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
