/*
 * Wraps a request content-type function for lookup by list index.
 */
package ru.bradatro.app

class RequestContentType(
    private val contentType: (AReq) -> Any?,
    private val items: List<AReq>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
