/*
 * Content-type function that returns null for every item it receives.
 */
package ru.bradatro.app

internal object OfficialNullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
