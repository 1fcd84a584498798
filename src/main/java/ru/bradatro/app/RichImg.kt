/*
 * Holds an image url and a big flag; as a plain class it compares by reference.
 */
package ru.bradatro.app

class RichImg(val url: String, val big: Boolean)
