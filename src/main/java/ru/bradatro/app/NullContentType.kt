/*
 * Every item gets null, so all items share one reuse group.
 */
package ru.bradatro.app

/**
 * Content type provider that gives every item the same (null) content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
