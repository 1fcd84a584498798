/*
 * Click action that pushes an artifact window built from the item's id and artikul_id; absent keys
 * become 0.
 */
package ru.bradatro.app

import org.json.JSONObject

internal class UserInfoArtifactAction(
  private val stack: WinStack,
  private val item: JSONObject
) : Function0<Unit> {
  override fun invoke() {
    stack.push(Win.Artifact(item.optInt("id"), item.optInt("artikul_id")))
  }
}
