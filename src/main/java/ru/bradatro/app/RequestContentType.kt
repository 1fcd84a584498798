/*
 * Wraps a request content-type function for lookup by list index.
 */
package ru.bradatro.app

class RequestContentType(
    private val t: (AReq) -> Any?,
    private val items: List<AReq>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = t(items[p1])
}
