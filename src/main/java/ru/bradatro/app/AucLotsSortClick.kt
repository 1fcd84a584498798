/*
 * Click handler for one sort chip that sends its key and the chosen direction to onSort.
 */
package ru.bradatro.app

// Toggles the order for the active sort key, otherwise starts ascending.
internal class AucLotsSortClick(
    internal val onSort: Function2<String, String, Unit>,
    internal val key: String,
    internal val selected: Boolean,
    internal val state: AucState,
) : Function0<Unit> {
    override fun invoke() {
        onSort.invoke(
            key,
            if (selected) {
                // Example: a selected chip with order "desc" sends "asc", and any other order
                // value sends "desc".
                if (state.order == "desc") "asc" else "desc"
            } else {
                "asc"
            }
        )
    }
}
