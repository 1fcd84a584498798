/*
 * Because it is an object, one instance serves every caller.
 */
package ru.bradatro.app

// Content type used when none is given: every item gets null.
internal object BagLazyNoContentTypeA : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
