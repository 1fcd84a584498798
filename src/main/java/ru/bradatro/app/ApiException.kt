/*
 * Exception carrying an integer code; its text is reachable only through message.
 */
package ru.bradatro.app

class ApiException(val code: Int, msg: String) : Exception(msg)
