/*
 * Gives every request a null content type, ignoring the request itself.
 */
package ru.bradatro.app

object RequestNullContentType : (AReq) -> Any? {
    override fun invoke(request: AReq) = null
}
