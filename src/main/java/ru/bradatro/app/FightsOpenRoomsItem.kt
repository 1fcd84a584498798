/*
 * Draws the open-lobbies section header, with the count taken from the array's length.
 */
package ru.bradatro.app

import androidx.compose.runtime.Composable
import org.json.JSONArray

/**
 * Компонент для отображения заголовка списка открытых лобби
 */
@Composable
internal fun FightsOpenRoomsItem(rooms: JSONArray) {
    WinSectionHeader("Открытые лобби (${rooms.length()})")
}
