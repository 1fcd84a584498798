/*
 * Holds one clickable entry: display fields, selection flag, badge count and an onClick callback.
 */
package ru.bradatro.app

class MEntry(val key: String, val cat: String, val icon: Int?,
             val title: String, val selected: Boolean = false, val badge: Int = 0,
             val onClick: () -> Unit)
