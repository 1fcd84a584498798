/*
 * Draws one pet entry of a lazy list as a card whose border is gold when the pet's active flag is
 * true. The shared state holders pass unchanged to HeroPetColumnContent, along with the id and active
 * flag read here.
 */
package ru.bradatro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal class PetItemContent(
    private val pets: JSONArray,
    private val scope: CoroutineScope,
    private val mode: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val data: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val pet = pets.optJSONObject(index)
        // optJSONObject gives null for an index out of range or for a non-object entry, so such a
        // slot draws nothing.
        if (pet != null) {
            val active = pet.optBoolean("active")
            val id = pet.optInt("id")
            WinCard(borderColor = if (active) LD.gold else WinTheme.cardBorder) {
                HeroPetColumnContent(pet, active, scope, mode, id, busy, err, notice, data)
            }
        }
    }
}
