package ru.bradatro.app

/**
 * Пункт игрового меню, полученный с сервера. items — вложенные пункты
 * (пустой список, если их нет).
 */
data class GMenu(
    val id: Int,
    val title: String,
    val command: String,
    val pict: String,
    val items: List<GMenu>,
)
