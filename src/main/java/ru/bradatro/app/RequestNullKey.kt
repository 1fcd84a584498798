/*
 * Gives every request a null key, ignoring the request itself.
 */
package ru.bradatro.app

object RequestNullKey : (AReq) -> Any? {
    override fun invoke(p1: AReq) = null
}
