/*
 * Checks the app's update prompts by setting `world`'s update and live-notes fields and recreating
 * the activity, so the app reads them again on start. A new build's "Обновить" must hand an APK
 * view intent to the system, and notes for a new live revision appear once only. A manual check
 * from the settings must report that the app is up to date.
 */
package ru.bradatro.app

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    @Test fun newVersionIsDownloadedAndHandedToTheInstaller() {
        world.updateCode = 90; world.updateName = "1.2.0"; world.updateNotes = "Новые окна"
        rule.activityRule.scenario.recreate()
        waitText("Доступна версия 1.2.0"); waitText("Новые окна")
        tap("Обновить")
        // `peekNextStartedActivity` waits for the intent without consuming it;
        // `nextStartedActivity` then takes it for the checks.
        rule.waitUntil(10_000) { shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null }
        val i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
    }

    @Test fun liveNotesOfANewRevisionShowOnce() {
        signIn(); waitText("Ратибор")
        world.liveRev = 2; world.liveNotes = "Зимние праздники"
        rule.activityRule.scenario.recreate()
        waitText("Зимние праздники")
        tap("OK")
        // The second start must not show the notes again once they have been acknowledged with OK.
        rule.activityRule.scenario.recreate()
        waitText("Ратибор")
        assertEquals(0, rule.onAllNodes(androidx.compose.ui.test.hasText("Зимние праздники"), true).fetchSemanticsNodes().size)
    }

    @Test fun aManualCheckSaysTheAppIsUpToDate() {
        // Offering the app's own version code means there is nothing newer to install.
        world.updateCode = BuildConfig.VERSION_CODE
        signIn(); waitText("Ратибор")
        tap("Меню"); tap("Настройки")
        // The log size is noted here so that only requests made after the tap count below.
        val before = stand.server.log.size
        tap("Проверить обновления")
        waitText("У вас последняя версия")
        rule.waitUntil(5_000) { stand.server.log.drop(before).any { it.path == "/app/update-dev.json" } }
        // Neither the tap nor the check's answer may leave an available update behind.
        assertEquals(null, UpdateState.available)
    }
}
