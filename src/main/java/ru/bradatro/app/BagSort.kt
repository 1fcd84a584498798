/*
 * Lists the bag sort orders, each with a key, a label and its default direction; fromKey turns a
 * stored key back into an entry.
 */
package ru.bradatro.app

internal enum class BagSort(val key: String, val label: String, val defaultAsc: Boolean) {
    ORD("ord", "Пользовательская", true),
    QUALITY("quality", "По цвету", false),
    TTL("ttl", "По времени жизни", true),
    TITLE("title", "По названию", true),
    KIND("kind", "По типу", true),
    NOWEIGHT("noweight", "По весу", true);

    companion object {
        /**
         * A null or unknown key falls back to ORD.
         */
        fun fromKey(k: String?): BagSort = entries.firstOrNull { it.key == k } ?: ORD
    }
}
