/*
 * Wraps a request-to-key function so keys are looked up by index.
 */
package ru.bradatro.app

class RequestKey(
    private val key: (AReq) -> Any,
    private val items: List<AReq>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
