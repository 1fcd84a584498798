/*
 * Tab descriptor with an id and a title; native is true unless set otherwise.
 */
package ru.bradatro.app

data class MTab(val id: String, val title: String, val native: Boolean = true)
