/*
 * Immutable item value with count, colour, image and ids; artifactId defaults to zero.
 */
package ru.bradatro.app

data class MItem(val title: String, val cnt: Int, val color: String,
                 val img: String, val artikulId: Int, val artifactId: Int = 0)
