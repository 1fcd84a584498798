/*
 * Checks signing in and out: a right password, a wrong one, a remembered login across a restart,
 * and a server that is not yet up. On success the e-mail is kept in the "ld" preferences and the
 * password through Secret. Logging out returns to the sign-in screen and must not sign in again.
 * OfflineTest starts with a reserved port that has no server yet and only starts it after the
 * splash's retry notice.
 */
package ru.bradatro.app

import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun rightPasswordShowsTheHero() {
        signIn()
        waitText("Ратибор")
        // A successful sign-in saves the e-mail under "email".
        assertEquals("hero@bradatro.test", stand.prefs().getString("email", null))
    }

    @Test fun wrongPasswordShowsTheServersError() {
        signIn(pass = "nope")
        waitText("Пароль или e-mail не подходят")
        // The sign-in button is still there, so the screen did not change.
        assertTrue(rule.onAllNodes(hasText("ВОЙТИ В ЛЕГИОН"), true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun rememberedLoginOpensAtNextStartAndLogoutStays() {
        signIn(); waitText("Ратибор")
        // Recreating the activity must sign in again on its own from the saved login.
        rule.activityRule.scenario.recreate()
        waitText("Ратибор")
        tap("Меню"); tap("Настройки"); tap("Выйти из игры")
        waitText("ВОЙТИ В ЛЕГИОН")
        // The clock runs ahead 5 s so any automatic sign-in would have time to happen before the
        // check below.
        rule.mainClock.advanceTimeBy(5_000); rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("Ратибор", substring = true), true).fetchSemanticsNodes().isEmpty())
        // Logging out keeps the saved password, yet the app must not use it by itself.
        assertEquals("secret", Secret.load(stand.prefs()))
    }
}

/**
 * up = false only reserves a free port; nothing listens on it until the test starts the server.
 */
class OfflineTest : AppTest(up = false) {
    @Test fun splashWaitsForTheServerThenSignsIn() {
        waitText("Нет связи с сервером. Пробую снова…")
        // Starting on the port the app already points at lets its retry loop reach the server.
        stand.server.start(stand.port)
        signIn(); waitText("Ратибор")
    }
}
