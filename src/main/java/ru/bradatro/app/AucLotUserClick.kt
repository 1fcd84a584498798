/*
 * Click handler that passes lot.who to onUser and does nothing when who is blank.
 */
package ru.bradatro.app

internal class AucLotUserClick(
    internal val lot: ALot,
    internal val onUser: Function1<String, Unit>,
) : Function0<Unit> {
    override fun invoke() {
        if (!lot.who.isBlank()) {
            onUser.invoke(lot.who)
        }
    }
}
