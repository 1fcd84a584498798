/*
 * Turns a per-item content type function, such as NullContentType, into an index lookup; an
 * out-of-range index throws.
 */
package ru.bradatro.app

/**
 * Index-based content type provider for a lazy list: applies [contentType] to the
 * item at the index.
 */
internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
