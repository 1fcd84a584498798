/*
 * Being an object, a single instance is shared by all callers.
 */
package ru.bradatro.app

// Content type used when none is given: every item gets null.
internal object BagLazyNoContentTypeB : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
