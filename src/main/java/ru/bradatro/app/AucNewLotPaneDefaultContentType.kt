/*
 * Content-type function that ignores its argument and always returns null.
 */
package ru.bradatro.app

object AucNewLotPaneDefaultContentType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
