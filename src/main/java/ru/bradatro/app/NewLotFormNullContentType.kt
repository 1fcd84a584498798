/*
 * Ignores its argument and always yields null, whatever the input.
 */
package ru.bradatro.app

val NewLotFormNullContentType: (Any?) -> Nothing? = { null }
