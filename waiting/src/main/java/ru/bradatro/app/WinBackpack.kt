/*
 * Builds an ordered map keyed by slot name from an equipment JSON array, giving each slot a base
 * group and an optional item object. Two lookup tables then serve display. slotShortName matches
 * the exact slot key: numbered variants share one label, and unknown keys are cut to their first
 * five characters. slotPlaceholderIcon matches the digit-free base, so RING1 and RING2 share one
 * icon, and anything unmatched gets the Add icon.
 */
package ru.bradatro.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessibilityNew
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Checkroom
import androidx.compose.material.icons.rounded.Colorize
import androidx.compose.material.icons.rounded.Diamond
import androidx.compose.material.icons.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.GpsFixed
import androidx.compose.material.icons.rounded.HorizontalRule
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Toll
import androidx.compose.material.icons.rounded.Work
import androidx.compose.ui.graphics.vector.ImageVector
import org.json.JSONArray
import org.json.JSONObject

// This file holds part of the backpack window's helpers: parsing the equipment
// map from JSON, and picking short labels and placeholder icons for equipment slots.

/** JSONArray → map slot → данные. */
private fun parseEquipMap(arr: JSONArray?): Map<String, EquipSlotData> {
    // A null array gives an empty map rather than failing.
    if (arr == null) return emptyMap()
    // LinkedHashMap keeps the slots in array order. If a slot repeats, the later entry replaces
    // the value but keeps the first position.
    val m = LinkedHashMap<String, EquipSlotData>()
    for (i in 0 until arr.length()) {
        // Entries that are not JSON objects are skipped.
        val eq = arr.optJSONObject(i) ?: continue
        val slot = str(eq, "slot")
        // Entries with an empty slot name are dropped, since the slot is the map key.
        if (slot.isEmpty()) continue
        // With no base given, trailing digits 1–4 are stripped from the slot, so "BELT2" becomes
        // "BELT" and "ARK3" becomes "ARK". This matches the keys slotPlaceholderIcon expects.
        val base = str(eq, "base").ifBlank { slot.trimEnd('1', '2', '3', '4') }
        // An explicit JSON null or a missing "item" yields null, which marks the slot as empty.
        val item = if (eq.isNull("item")) null else eq.optJSONObject("item")
        // The slot name is passed as the third argument for the label.
        m[slot] = EquipSlotData(slot, base, str(eq, "label", slot), item)
    }
    return m
}

/** Короткая метка слота (по имени слота). */
private fun slotShortName(slot: String): String = when (slot) {
    "HEAD" -> "Шлем"
    "BODY" -> "Кираса"
    "FOOT" -> "Сапоги"
    "ARMOR" -> "Доспех"
    "GLOVE" -> "Перч."
    "SHOULDER" -> "Плечи"
    "BELT1", "BELT2" -> "Пояс"
    "LEG" -> "Поножи"
    "AMULET1", "AMULET2" -> "Амулет"
    "RING1", "RING2" -> "Кольцо"
    "ARK1", "ARK2", "ARK3", "ARK4" -> "Аркат"
    "ACCESSORY1", "ACCESSORY2" -> "Аксесс."
    "RHAND" -> "Оруж."
    "LHAND" -> "Щит"
    "BOW" -> "Лук"
    "BANNER" -> "Знамя"
    "PR_BAG" -> "Профа"
    "QUIVER" -> "Колчан"
    "BANGLE" -> "Брасл."
    else -> slot.take(5)
}

/** Placeholder-иконка для пустого слота (по base). */
private fun slotPlaceholderIcon(base: String): ImageVector = when (base) {
    "HEAD" -> Icons.Rounded.Face
    "BODY", "ARMOR" -> Icons.Rounded.Checkroom
    "FOOT" -> Icons.Rounded.DirectionsRun
    "GLOVE" -> Icons.Rounded.PanTool
    "SHOULDER" -> Icons.Rounded.Security
    "BELT" -> Icons.Rounded.HorizontalRule
    "LEG" -> Icons.Rounded.AccessibilityNew
    "AMULET" -> Icons.Rounded.Diamond
    "RING" -> Icons.Rounded.RadioButtonUnchecked
    "ARK" -> Icons.Rounded.Star
    "ACCESSORY" -> Icons.Rounded.AutoAwesome
    "LHAND" -> Icons.Rounded.Shield
    "RHAND" -> Icons.Rounded.Colorize
    "BOW" -> Icons.Rounded.GpsFixed
    "BANNER" -> Icons.Rounded.Flag
    "PR_BAG" -> Icons.Rounded.Work
    "QUIVER" -> Icons.Rounded.NorthEast
    "BANGLE" -> Icons.Rounded.Toll
    else -> Icons.Rounded.Add
}
