/*
 * Wraps onPage as an (Int) -> Unit page callback over the captured store state.
 */
package ru.bradatro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class StoreScreenPageLambda(
	val bag: MutableState<SBag?>,
	val pick: MutableState<SItem?>,
	val base: String,
	val busy: MutableState<Boolean>,
	val mode: MutableState<String>,
	val cat: MutableState<Int?>,
	val page: MutableIntState,
	val search: MutableState<String>,
	val req: MutableState<String>,
	val tick: MutableIntState,
) : (Int) -> Unit {
	/**
	 * base stays fixed, but bag, pick and the other state holders are shared, so onPage sees
	 * their current values.
	 */
	override fun invoke(index: Int) = onPage(bag, pick, base, busy, mode, cat, page, search, req, tick, index)
}
