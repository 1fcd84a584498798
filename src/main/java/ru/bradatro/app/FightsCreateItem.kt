/*
 * Shows a full-width outlined button that opens the lobby creation form, with its loading state
 * driven by busy.
 */
package ru.bradatro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.json.JSONArray

/**
 * Компонент для кнопки создания лобби
 */
@Composable
internal fun FightsCreateItem(
    elixirs: JSONArray,
    trends: JSONArray,
    elId: Int,
    trendId: Int,
    onElChange: (Int) -> Unit,
    onTrendChange: (Int) -> Unit,
    onShowCreate: (Boolean) -> Unit,
    busy: Boolean,
) {
    // A selection of 0 counts as unset and is replaced with the first element's id before the form
    // opens. Empty arrays leave it at 0, and a first element that is not an object or has no id
    // also gives 0.
    WinOutlined(
        label = "Создать лобби",
        busy = busy,
        onClick = {
            if (elId == 0 && elixirs.length() > 0) onElChange(elixirs.optJSONObject(0)?.optInt("id") ?: 0)
            if (trendId == 0 && trends.length() > 0) onTrendChange(trends.optJSONObject(0)?.optInt("id") ?: 0)
            onShowCreate(true)
        },
        modifier = Modifier.fillMaxWidth(),
    )
}
