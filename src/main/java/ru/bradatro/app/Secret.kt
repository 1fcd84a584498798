/*
 * The remembered password for automatic sign-in, kept in the private "ld" preferences, and the
 * in-memory flag that a manual logout sets so the login screen does not sign straight back in.
 */
package ru.bradatro.app

import android.content.SharedPreferences

object Secret {
    /** Set by a manual logout; LoginScreen reads and resets it before its automatic sign-in. */
    var manualOut = false

    fun load(prefs: SharedPreferences): String = prefs.getString("pass", null) ?: ""

    fun save(prefs: SharedPreferences, pass: String) = prefs.edit().putString("pass", pass).apply()

    fun clear(prefs: SharedPreferences) = prefs.edit().remove("pass").apply()
}
